/*
 * Defines the file name, version and schema of the app's SQLite database, which each *DB class
 * opens through this helper. SQLiteOpenHelper calls onCreate only when the database file does not
 * yet exist, so the tables and seed rows below are built once per install.
 */
package com.example.tangela.m006_android_project.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "M006.db";
    private static final int DATABASE_VERSION = 1;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        //这里创建表的sql
        db.execSQL("CREATE TABLE device (mac VARCHAR , name VARCHAR );");

        // These alarms columns must match the column lists used by AlarmDB's insert and update
        // statements.
        db.execSQL("CREATE TABLE alarms (_id INTEGER PRIMARY KEY,hour INTEGER, minutes INTEGER, daysofweek INTEGER, alarm_check INTEGER, ring_style INTEGER, alarm_ring INTEGER, alarm_vol INTEGER, alarm_list INTEGER, alarm_repeat INTEGER,alarm_name VARCHAR);");

        db.execSQL("CREATE TABLE songs (song_id INTEGER PRIMARY KEY , song_name VARCHAR );");

        db.execSQL("CREATE TABLE lovesongs (song_id INTEGER PRIMARY KEY , song_name VARCHAR );");

        db.execSQL("CREATE TABLE morningsongs (song_id INTEGER PRIMARY KEY , song_name VARCHAR );");

        db.execSQL("CREATE TABLE nightsongs ( song_id INTEGER PRIMARY KEY , song_name VARCHAR );");

        db.execSQL("CREATE TABLE timers ( timer_id INTEGER PRIMARY KEY ,timer_time VARCHAR,manage_style VARCHAR);");

        //默认的三个计时器
        db.execSQL("insert into timers (timer_id, timer_time ,manage_style) values (1,'10','看电视');");
        db.execSQL("insert into timers (timer_id, timer_time ,manage_style) values (2,'20','运动');");
        db.execSQL("insert into timers (timer_id, timer_time ,manage_style) values (3,'30','写作业');");

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

}
