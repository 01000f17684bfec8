/*
 * Keeps pairs of a device mac and a display name in the device table, and shares one static
 * database handle across instances the same way the other *DB classes do. Lookups and changes are
 * keyed by mac, which is bound through ? placeholders.
 */
package com.example.tangela.m006_android_project.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class DeviceDB {
    private DatabaseHelper helper;
    static SQLiteDatabase db = null;

    public DeviceDB(Context context) {
        helper = new DatabaseHelper(context);
        if (db == null) {
            db = helper.getWritableDatabase();
        }
    }

    public void AddDevice(Context context, String mac, String name) {
        Object arg[] = new Object[2];
        arg[0] = mac;
        arg[1] = name;
        // The device table has no primary key, so adding a mac that is already present creates a
        // second row rather than failing.
        db.execSQL("insert into device(mac,name) values(?,?)", arg);
    }

    public void UpdateDevice(Context context, String mac, String name) {
        Object arg[] = new Object[2];
        arg[0] = mac;
        arg[1] = name;
        // Upsert by mac: with no matching row a new one is inserted, otherwise the name of every
        // row with that mac is replaced.
        Cursor checkcursor = db.rawQuery("SELECT * FROM device where mac=?", new String[]{String.valueOf(mac)});
        if (checkcursor.getCount() == 0) {
            db.execSQL("insert into device(mac,name) values(?,?)", arg);
        } else {
            db.execSQL("update device set name = ? where mac = ?;", new Object[]{name, mac});
        }
        checkcursor.close();
    }

    public void UpdateDeviceNamebyMac(Context context, String mac, String name) {
        // Unlike UpdateDevice, this leaves the table unchanged when the mac is unknown.
        db.execSQL("update device set name = ? where mac = ?;", new Object[]{name, mac});
    }

    public Cursor QueryAllDevice(Context context) {
        Cursor devicecursor = db.rawQuery("SELECT * FROM device", null);
        return devicecursor;
    }

    public Cursor QuerybyMac(Context context, String mac) {
        String arg[] = new String[1];
        arg[0] = mac;
        Cursor devicecursor = db.rawQuery("SELECT name FROM device where mac=?", arg);
        return devicecursor;
    }

    public void DeleteDevice(Context context, String mac) {
        Object arg[] = new Object[1];
        arg[0] = mac;
        db.execSQL("delete from device where mac=?", arg);
    }

}
