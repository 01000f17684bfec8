/*
 * Stores and reads alarm rows in the alarms table of the app's SQLite database. The constructor
 * opens the database once through DatabaseHelper and keeps it in a static field, so later AlarmDB
 * instances reuse that handle. AddAlarm inserts a row outright, while the Update methods first
 * count rows with the given _id and then insert or update. The query methods hand back open
 * cursors that the caller must close.
 */
package com.example.tangela.m006_android_project.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class AlarmDB {
    private DatabaseHelper helper;
    /**
     * Shared by all AlarmDB instances. It is set by the first constructor call and is not reset
     * anywhere in this class.
     */
    static SQLiteDatabase db = null;

    public AlarmDB(Context context) {
        helper = new DatabaseHelper(context);
        if (db == null) {
            db = helper.getWritableDatabase();
        }
    }

    //    _id INTEGER PRIMARY KEY,hour INTEGER, minutes INTEGER, daysofweek INTEGER, alarm_check INTEGER, ring_style INTEGER, alarm_ring INTEGER, alarm_vol INTEGER, alarm_list INTEGER, alarm_repeat INTEGER,alarm_name VARCHAR
    public void AddAlarm(Context context, int _id, int hour, int minutes, int daysofweek, int alarm_check, int ring_style, int alarm_ring, int alarm_vol, int alarm_list, int alarm_repeat, String alarm_name) {
        // The argument order must match the column list in the insert below. Because _id is the
        // primary key, inserting an _id that already exists makes execSQL throw instead of
        // overwriting the row.
        Object arg[] = new Object[11];
        arg[0] = _id;
        arg[1] = hour;
        arg[2] = minutes;
        arg[3] = daysofweek;
        arg[4] = alarm_check;
        arg[5] = ring_style;
        arg[6] = alarm_ring;
        arg[7] = alarm_vol;
        arg[8] = alarm_list;
        arg[9] = alarm_repeat;
        arg[10] = alarm_name;
        db.execSQL("insert into alarms(_id ,hour,minutes,daysofweek,alarm_check,ring_style,alarm_ring,alarm_vol,alarm_list,alarm_repeat,alarm_name) values(?,?,?,?,?,?,?,?,?,?,?)", arg);
    }

    public void UpdateAlarm(Context context, int _id, int hour, int minutes, int daysofweek, int alarm_check, int ring_style, int alarm_ring, int alarm_vol, int alarm_list, int alarm_repeat, String alarm_name) {
        Object arg[] = new Object[11];
        arg[0] = _id;
        arg[1] = hour;
        arg[2] = minutes;
        arg[3] = daysofweek;
        arg[4] = alarm_check;
        arg[5] = ring_style;
        arg[6] = alarm_ring;
        arg[7] = alarm_vol;
        arg[8] = alarm_list;
        arg[9] = alarm_repeat;
        arg[10] = alarm_name;
        // Upsert by _id: with no existing row (count 0) the full row is inserted, otherwise every
        // column except _id is overwritten. For example, calling this twice with _id 5 inserts on
        // the first call and updates on the second.
        Cursor checkcursor = db.rawQuery("SELECT * FROM alarms where _id=" + _id, null);
        if (checkcursor.getCount() == 0) {
            db.execSQL("insert into alarms(_id ,hour,minutes,daysofweek,alarm_check,ring_style,alarm_ring,alarm_vol,alarm_list,alarm_repeat,alarm_name) values(?,?,?,?,?,?,?,?,?,?,?)", arg);
        } else {
            // Only alarm_name is bound through the ? placeholder, so a name containing quotes
            // needs no escaping; the integer values are written into the statement text.
            db.execSQL("update alarms set hour = " + hour + ",minutes = " + minutes + ",daysofweek = " + daysofweek + ",alarm_check=" + alarm_check + ",ring_style=" + ring_style + ",alarm_ring=" + alarm_ring + ",alarm_vol=" + alarm_vol + ",alarm_list=" + alarm_list + ",alarm_repeat=" + alarm_repeat + ",alarm_name = ?" + " where _id = " + _id + ";", new Object[]{alarm_name});
        }
        checkcursor.close();
    }

    public void UpdateAlarmbyCheck(Context context, int _id, int alarm_check) {
        Object arg[] = new Object[2];
        arg[0] = _id;
        arg[1] = alarm_check;
        // Changes only alarm_check, and only when a row with this _id exists; for an unknown _id
        // nothing is written.
        Cursor checkcursor = db.rawQuery("SELECT * FROM alarms where _id=" + _id, null);
        Log.e("tag", "==修改闹钟=只改check==" + checkcursor.getCount());
        if (checkcursor.getCount() != 0) {
            db.execSQL("update alarms set alarm_check=" + alarm_check + " where _id = " + _id + ";");
        }
        checkcursor.close();
    }

    //修改时不改名字
    public void UpdateAlarmnoName(Context context, int _id, int hour, int minutes, int daysofweek, int alarm_check, int ring_style, int alarm_ring, int alarm_vol, int alarm_list, int alarm_repeat) {
        Object arg[] = new Object[10];
        arg[0] = _id;
        arg[1] = hour;
        arg[2] = minutes;
        arg[3] = daysofweek;
        arg[4] = alarm_check;
        arg[5] = ring_style;
        arg[6] = alarm_ring;
        arg[7] = alarm_vol;
        arg[8] = alarm_list;
        arg[9] = alarm_repeat;
        // Same upsert as UpdateAlarm but without alarm_name. A new row gets a null name because
        // that column is left out of the insert, and an existing row keeps its stored name.
        Cursor checkcursor = db.rawQuery("SELECT * FROM alarms where _id='" + _id + "'", null);
        if (checkcursor.getCount() == 0) {
            db.execSQL("insert into alarms(_id ,hour,minutes,daysofweek,alarm_check,ring_style,alarm_ring,alarm_vol,alarm_list,alarm_repeat) values(?,?,?,?,?,?,?,?,?,?)", arg);
        } else {
            db.execSQL("update alarms set hour = " + hour + ",minutes = " + minutes + ",daysofweek = " + daysofweek + ",alarm_check=" + alarm_check + ",ring_style=" + ring_style + ",alarm_ring=" + alarm_ring + ",alarm_vol=" + alarm_vol + ",alarm_list=" + alarm_list + ",alarm_repeat=" + alarm_repeat + " where _id = " + _id + ";");
        }
        checkcursor.close();
    }

    /**
     * Returns every alarm row with all columns in table order, and the cursor stays open until the
     * caller closes it.
     */
    public Cursor QueryAllAlarm(Context context) {
        Cursor alarmcursor = db.rawQuery("SELECT * FROM alarms", null);
        return alarmcursor;
    }

    public Cursor QueryAllAlarmbyId(Context context, int _id) {
        // Returns at most one row, since _id is the primary key.
        Cursor alarmcursor = db.rawQuery("SELECT * FROM alarms where _id=" + _id, null);
        return alarmcursor;
    }

    public void DeleteAlarmbyId(Context context, int _id) {
        Object arg[] = new Object[1];
        arg[0] = _id;
        db.execSQL("delete from alarms where _id=?", arg);
    }

    public void DeleteAllAlarm(Context context) {
        db.execSQL("delete from alarms ");
    }
}
