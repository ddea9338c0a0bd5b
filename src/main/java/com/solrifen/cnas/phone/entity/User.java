/*
 * Holds the signed-in user's id, name and head image as public fields, set by the constructor;
 * toPrint renders them as one line for logging.
 */
package com.solrifen.cnas.phone.entity;

/**
 * 登录用户
 */
public class User {
    public long userId;
    public String userName;
    public String userHeadImg;

    public User(long userId, String userName, String userHeadImg) {
        this.userId = userId;
        this.userName = userName;
        this.userHeadImg = userHeadImg;
    }

    public String toPrint() {
        return "userId= " + userId + ", userName= " + userName + ", userHeadImg= " + userHeadImg + "; ";
    }
}
