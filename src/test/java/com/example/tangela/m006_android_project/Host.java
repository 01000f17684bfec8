package com.example.tangela.m006_android_project;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Looper;

import com.example.tangela.m006_android_project.application.MyApplication;
import com.example.tangela.m006_android_project.db.AlarmDB;
import com.example.tangela.m006_android_project.db.DeviceDB;
import com.example.tangela.m006_android_project.db.LoveSongsDB;
import com.example.tangela.m006_android_project.db.MorningSongsDB;
import com.example.tangela.m006_android_project.db.NightSongsDB;
import com.example.tangela.m006_android_project.db.SongsDB;
import com.example.tangela.m006_android_project.db.TimerDB;
import com.example.tangela.m006_android_project.util.SPUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import m006.host.M006Device;

/** The phone's part in the tests: a new app state, the BLE feature, the stand-in device in range. */
public final class Host {

    public static M006Device start() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // The app keeps its link, sync state and database connections in static fields, which
        // would outlive a test: each test starts as a new install.
        MyApplication.right_ble = null;
        MyApplication.IsUnbind = false;
        MyApplication.GetAllSongItem = 1;
        MyApplication.IsGetAllSong = true;
        MyApplication.CurrentGridViewItem = -1;
        MyApplication.CurrentTfSongItem = -1;
        MyApplication.PlayTfSongItem = -1;
        MyApplication.IsAnimationPlay = false;
        try {
            for (Class<?> table : new Class<?>[]{AlarmDB.class, DeviceDB.class, SongsDB.class, LoveSongsDB.class,
                    MorningSongsDB.class, NightSongsDB.class, TimerDB.class}) {
                Field db = table.getDeclaredField("db");
                db.setAccessible(true);
                db.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return M006Device.install();
    }

    /** The main screen, linked to the saved stand-in device, after its first full sync. */
    public static MainActivity syncedMain() {
        Application app = RuntimeEnvironment.getApplication();
        SPUtils.put(app, "device_address", M006Device.ADDRESS);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> SPUtils.get(app, "DeviceSaveAddress", "").equals(M006Device.ADDRESS));
        idle(100);
        return main;
    }

    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper (and lets the app's worker threads run) until done, 20 s at most. */
    public static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            idle(100);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Runs the main looper (and lets the app's worker threads run) for ms of real time. */
    public static void runFor(long ms) {
        long end = System.currentTimeMillis() + ms;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /** The latest showing dialog that holds the view, or null: another dialog may be the latest. */
    public static Dialog dialogWith(int id) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing() && shown.get(i).findViewById(id) != null) return shown.get(i);
        }
        return null;
    }

    public static int count(Cursor c) {
        int n = c.getCount();
        c.close();
        return n;
    }
}
