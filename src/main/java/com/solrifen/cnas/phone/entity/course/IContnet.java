/*
 * Lets chapter, lecture and test entries report which kind they are through getType.
 */
package com.solrifen.cnas.phone.entity.course;

public interface IContnet {
    public static final int TYPE_CHAPTER = 0;
    public static final int TYPE_LECTURE = 1;
    public static final int TYPE_TEST = 2;

    public int getType();
}
