/*
 * Holds one user review of a course. userId is a boxed Long, so it can be null, and toPrint then
 * prints null.
 */
package com.solrifen.cnas.phone.entity.course;

public class Comment {
    public Long userId; //评论用户ID
    public String userName; //评论用户名称
    public String headUrl; //评论用户头像URL
    public int commStar;
    public String timeStr;
    public String content; //评论内容

    public String toPrint() {
        return "userId= " + userId + ", userName= " + userName + ", content= " + content + "; ";
    }
}
