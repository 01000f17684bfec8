/*
 * Reads and edits the timers table that DatabaseHelper seeds with three rows, each holding a time
 * string and a manage_style label. The first instance opens the shared static database handle, and
 * UpdateSong changes an existing timer by timer_id.
 */
package com.example.tangela.m006_android_project.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class TimerDB {
    private DatabaseHelper helper;
    static SQLiteDatabase db = null;

    public TimerDB(Context context) {
        helper = new DatabaseHelper(context);
        if (db == null) {
            db = helper.getWritableDatabase();
        }
    }

    public void AddSong(Context context, int timer_id, String timer_time, String manage_style) {
        Object arg[] = new Object[3];
        arg[0] = timer_id;
        arg[1] = timer_time;
        arg[2] = manage_style;
        // timer_id is the primary key, so adding ids 1 to 3 while the seed rows exist makes
        // execSQL throw.
        db.execSQL("insert into timers(timer_id,timer_time,manage_style) values(?,?,?)", arg);
    }

    public void UpdateSong(Context context, int timer_id, String timer_time, String manage_style) {
        Object arg[] = new Object[3];
        arg[0] = timer_id;
        arg[1] = timer_time;
        arg[2] = manage_style;
        Cursor checkcursor = db.rawQuery("SELECT * FROM timers where timer_id=" + timer_id, null);
        {
            // This only updates: for a timer_id with no row nothing is written, so new timers have
            // to go through AddSong.
            db.execSQL("update timers set timer_time = ?,manage_style = ? where timer_id = " + timer_id + ";", new Object[]{timer_time, manage_style});
        }
        checkcursor.close();
    }

    public Cursor QueryAllTimer(Context context) {
        Cursor cursor = db.rawQuery("SELECT * FROM timers", null);
        return cursor;
    }

    public Cursor QuerybyId(Context context, int timer_id) {
        Cursor cursor = db.rawQuery("SELECT * FROM timers where timer_id=" + timer_id, null);
        return cursor;
    }

    public void DeleteSong(Context context, int timer_id) {
        db.execSQL("delete from timers where timer_id= " + timer_id);
    }

    public void DeleteAllSong(Context context) {
        // This also removes the three seeded timers, and they are not recreated because onCreate
        // runs only for a new database file.
        db.execSQL("delete from timers");
    }

}
