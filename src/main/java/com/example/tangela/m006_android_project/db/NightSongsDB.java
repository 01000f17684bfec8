/*
 * Keeps the nightsongs list of song ids and names, with a static database handle shared by every
 * instance and opened by the first one. The methods mirror MorningSongsDB and LoveSongsDB on their
 * own table.
 */
package com.example.tangela.m006_android_project.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class NightSongsDB {
    private DatabaseHelper helper;
    static SQLiteDatabase db = null;

    public NightSongsDB(Context context) {
        helper = new DatabaseHelper(context);
        if (db == null) {
            db = helper.getWritableDatabase();
        }
    }

    public void AddSong(Context context, int song_id, String song_name) {
        Object arg[] = new Object[2];
        arg[0] = song_id;
        arg[1] = song_name;
        // A song_id already in the table makes this insert fail on the primary key.
        db.execSQL("insert into nightsongs(song_id,song_name) values(?,?)", arg);
    }

    public void UpdateSong(Context context, int song_id, String song_name) {
        Object arg[] = new Object[2];
        arg[0] = song_id;
        arg[1] = song_name;
        // Inserts when no row has this song_id, otherwise overwrites only song_name. The check
        // cursor is closed after either branch has run.
        Cursor checkcursor = db.rawQuery("SELECT * FROM nightsongs where song_id=" + song_id, null);
        if (checkcursor.getCount() == 0) {
            db.execSQL("insert into nightsongs(song_id,song_name) values(?,?)", arg);
        } else {
            db.execSQL("update nightsongs set song_name = ? where song_id = " + song_id + ";", new Object[]{song_name});
        }
        checkcursor.close();
    }

    public void UpdateSongNamebyMac(Context context, int song_id, String song_name) {
        db.execSQL("update nightsongs set song_name = ? where song_id = " + song_id + ";", new Object[]{song_name});
    }

    public Cursor QueryAllSong(Context context) {
        Cursor cursor = db.rawQuery("SELECT * FROM nightsongs", null);
        return cursor;
    }

    public Cursor QuerybyId(Context context, int song_id) {
        // Returns at most one row holding just song_name, since song_id is the primary key.
        Cursor cursor = db.rawQuery("SELECT song_name FROM nightsongs where song_id=" + song_id, null);
        return cursor;
    }

    public void DeleteSong(Context context, int song_id) {
        db.execSQL("delete from nightsongs where song_id= " + song_id);
    }

    public void DeleteAllNightSong(Context context) {
        // Removes every row at once while the table itself stays.
        db.execSQL("delete from nightsongs ");
    }

}
