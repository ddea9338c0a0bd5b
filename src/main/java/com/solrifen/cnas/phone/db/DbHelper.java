/*
 * Opens the app's SQLite database and makes sure its three tables exist: enrolled courses, their
 * chapters, and their lectures. The constructor does the schema work itself. createTable gets the
 * writable database, which lets SQLiteOpenHelper run onCreate or onUpgrade first. It then issues
 * CREATE TABLE IF NOT EXISTS for each table in one transaction and closes the database. The tables
 * are linked only by shared user_id, course_id and chapter_id columns. There are no keys or
 * constraints, so duplicate rows are stored as given.
 */
package com.solrifen.cnas.phone.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.solrifen.cnas.phone.util.LogUtil;

public class DbHelper extends SQLiteOpenHelper {
    private static final String TAG = "DbHelper";
    private static final String DATABASE_NAME = "zhituphone.db";
    /**
     * Raising this value makes the next construction run onUpgrade, which drops all three tables.
     * createTable then rebuilds them empty, so stored course, chapter and lecture rows are
     * discarded.
     */
    private static final int DATABASE_VERSION = 2;

    //table name
    public static final String Table_My_Course = "my_course";
    public static final String Table_Chapter = "chapter";
    public static final String Table_Lecture = "lecture";

    //column my course
    public static final String User_Id = "user_id";
    /**
     * These strings are the real column names. Tables are only created when absent, so renaming
     * one here does not change an existing table unless DATABASE_VERSION is also raised to force
     * the drop and rebuild.
     */
    public static final String Course_Id = "course_id";
    public static final String Course_Name = "course_name";
    public static final String Course_CoverUrl = "course_coverurl";
    public static final String Course_TeacherName = "course_tname";
    public static final String Course_TeacherHeadUrl = "course_theadurl";
    public static final String Course_End_Date = "course_end_date";
    public static final String Course_StudentNums = "course_snums";
    public static final String Course_CourseStar = "course_cstar";
    public static final String Course_CommentNums = "course_commnums";
    public static final String Course_CourseScore = "course_score";
    public static final String Course_CourseProgress = "course_sprogress";
    public static final String Course_Last_LectureId = "last_lecture_id";
    public static final String Course_Last_Position = "last_position";
    public static final String Course_Select_Date = "select_date";
    public static final String Course_Status = "course_status";
    public static final String Course_Page = "course_page";

    //chapter
    public static final String Chapter_ID = "chapter_id";
    public static final String Chapter_NO = "chapter_no";
    public static final String Chapter_Name = "chapter_name";
    public static final String Chapter_Size = "chapter_size";
    public static final String Chapter_Score = "chapter_score";

    //lecture
    public static final String Lecture_Id = "lecture_id";
    public static final String Lecture_No = "lecture_no";
    public static final String Lecture_Sort_Id = "sort_id";
    public static final String Lecture_Name = "lecture_name";
    public static final String Lecture_Content_Type = "content_type";
    public static final String Lecture_Node_Id = "nodeId";
    public static final String Lecture_Duration = "duration";
    public static final String Lecture_My_Duration = "my_duration";
    public static final String Lecture_Max_Duration = "max_duration";
    public static final String Lecture_Is_Over = "is_over";
    public static final String Lecture_Is_Update = "is_update";
    public static final String Lecture_Status = "status";
    public static final String Lecture_Introduction = "introduction";
    public static final String Lecture_Uid = "uid";
    public static final String Lecture_Vid = "vid";
    public static final String Lecture_Url = "url";
    public static final String Lecture_Down_Status = "down_tatus";
    public static final String Lecture_Start = "start";
    public static final String Lecture_End = "end";
    public static final String Lecture_File_Path = "file_path";
    public static final String Lecture_Cache_Down_Status = "cache_down_status";
    public static final String Lecture_Cache_Start = "cache_start";
    public static final String Lecture_Cache_End = "cache_end";
    public static final String Lecture_Cache_File_Path = "cache_file_path";

    /**
     * Each construction opens and closes the database once to make sure the tables exist. A
     * failure inside createTable is logged rather than thrown, so the object is still returned
     * even if no table was made.
     */
    public DbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        createTable();
    }

    /**
     * Left empty because, on a new database file, this runs inside getWritableDatabase in
     * createTable, and the CREATE statements that follow it make the tables.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {}

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only drops; nothing is recreated here. The tables come back because createTable goes on
        // to its CREATE statements after getWritableDatabase returns. For example, a stored
        // version 1 opened as version 2 loses every row in all three tables.
        db.execSQL("DROP TABLE IF EXISTS " + Table_My_Course);
        db.execSQL("DROP TABLE IF EXISTS " + Table_Chapter);
        db.execSQL("DROP TABLE IF EXISTS " + Table_Lecture);
    }

    private void createTable() {
        // Opening here triggers onCreate or onUpgrade before any CREATE statement runs. That order
        // is what lets onUpgrade's drops be followed by a rebuild.
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Declared types follow SQLite affinity rules: Text gives TEXT, Integer gives INTEGER
            // and Float gives REAL. Long matches none of the rule substrings, so it gives NUMERIC.
            String sql_my_course = "CREATE TABLE IF NOT EXISTS " + Table_My_Course + "(" +
                    User_Id + " Long," +
                    Course_Id + " Text," +
                    Course_Name + " Text," +
                    Course_CoverUrl + " Text," +
                    Course_TeacherName + " Text," +
                    Course_TeacherHeadUrl + " Text," +
                    Course_End_Date + " Text," +
                    Course_StudentNums + " Integer," +
                    Course_CourseStar + " Float," +
                    Course_CommentNums + " Integer," +
                    Course_CourseScore + " Float," +
                    Course_CourseProgress + " Integer," +
                    Course_Last_LectureId + " Long," +
                    Course_Last_Position + " Text," +
                    Course_Select_Date + " Long," +
                    Course_Status + " Integer," +
                    Course_Page + " Integer)";
            db.execSQL(sql_my_course);

            String sql_chapter = "CREATE TABLE IF NOT EXISTS " + Table_Chapter + "(" +
                    User_Id + " Long," +
                    Course_Id + " Text," +
                    Chapter_ID + " Long," +
                    Chapter_NO + " Text," +
                    Chapter_Name + " Text," +
                    Chapter_Size + " Integer," +
                    Chapter_Score + " Integer)";
            db.execSQL(sql_chapter);

            String sql_lecture = "CREATE TABLE IF NOT EXISTS " + Table_Lecture + "(" +
                    User_Id + " Long," +
                    Course_Id + " Text," +
                    Chapter_ID + " Long," +
                    Lecture_Id + " Long," +
                    Lecture_No + " Text," +
                    Lecture_Sort_Id + " Integer," +
                    Lecture_Name + " Text," +
                    Lecture_Content_Type + " Integer," +
                    Lecture_Node_Id + " Text," +
                    Lecture_Duration + " Integer," +
                    Lecture_My_Duration + " Integer," +
                    Lecture_Max_Duration + " Integer," +
                    Lecture_Is_Over + " Integer," +
                    Lecture_Is_Update + " Integer," +
                    Lecture_Status + " Integer," +
                    Lecture_Introduction + " Text," +
                    Lecture_Uid + " Text," +
                    Lecture_Vid + " Text," +
                    Lecture_Url + " Text," +
                    Lecture_Down_Status + " Integer," +
                    Lecture_Start + " Integer," +
                    Lecture_End + " Integer," +
                    Lecture_File_Path + " Text," +
                    Lecture_Cache_Down_Status + " Integer," +
                    Lecture_Cache_Start + " Integer," +
                    Lecture_Cache_End + " Integer," +
                    Lecture_Cache_File_Path + " Text)";
            db.execSQL(sql_lecture);

            // Marked successful only after all three statements. If any one throws, endTransaction
            // rolls back, so the tables from this call are created together or not at all.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.i(TAG, "create setting table fail");
        } finally {
            db.endTransaction();
            // The helper's database is closed here, so callers must open it again through the
            // helper before querying.
            db.close();
        }
    }
}
