/*
 * Drives the settings, help and firmware-upgrade screens against the M006Device that Host.start()
 * brings up before each test, and checks the rules under them: when an upgrade is offered, which
 * address the upgrade targets and gets back, and what a restore leaves in the tables. Most tests
 * link first through connect(), which builds MainActivity and waits until the app has stored the
 * device's firmware version. Later steps read shared preferences, toasts, dialogs and started
 * intents. The app works on timers and background threads, so steps are paced with Host.idle and
 * Host.waitFor rather than asserted at once. run() plays the system's part by starting the upgrade
 * service with the intent the app asked for.
 */
package com.example.tangela.m006_android_project.activity;

import static com.example.tangela.m006_android_project.Host.count;
import static com.example.tangela.m006_android_project.Host.dialogWith;
import static com.example.tangela.m006_android_project.Host.idle;
import static com.example.tangela.m006_android_project.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.database.Cursor;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.example.tangela.m006_android_project.Host;
import com.example.tangela.m006_android_project.MainActivity;
import com.example.tangela.m006_android_project.R;
import com.example.tangela.m006_android_project.application.MyApplication;
import com.example.tangela.m006_android_project.db.AlarmDB;
import com.example.tangela.m006_android_project.db.LoveSongsDB;
import com.example.tangela.m006_android_project.db.MorningSongsDB;
import com.example.tangela.m006_android_project.db.NightSongsDB;
import com.example.tangela.m006_android_project.db.SongsDB;
import com.example.tangela.m006_android_project.db.TimerDB;
import com.example.tangela.m006_android_project.dfu.AirUpgradeReceiver;
import com.example.tangela.m006_android_project.dfu.DfuActivity_one;
import com.example.tangela.m006_android_project.util.SPUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import m006.host.M006Device;
import no.nordicsemi.android.dfu.DfuBaseService;

/** The settings screen and the firmware upgrade with the M006 stand-in device and the DFU library, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class SettingsAndUpgradeTest {
    private Application app;
    private M006Device device;
    /**
     * Set only by connect(), and destroyed after the test; a test that never links leaves it null.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        device = Host.start();
    }

    /** Its timers would otherwise go on rescanning and relinking into the next test. */
    @After
    public void tearDown() {
        if (main != null) main.destroy();
    }

    /**
     * Walks the settings screen twice. Unbound, restore only toasts and unbind opens the search
     * screen. Bound, help shows the versions, a confirmed restore empties the main alarm list and
     * a confirmed unbind forgets the device.
     */
    @Test
    public void settingsBindAboutHelpRestoreAndUnbind() {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // With no saved device the bind row shows the R.string.blue text; once linked it shows
        // R.string.unbind.
        assertEquals(app.getString(R.string.blue), text(settings, R.id.tv_setting_bind));
        settings.findViewById(R.id.ly_setting_recovery).performClick();
        assertEquals(app.getString(R.string.blue_unconnect), ShadowToast.getTextOfLatestToast());
        settings.findViewById(R.id.ly_setting_unbind).performClick();
        assertEquals(BlueActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        connect();
        // For this test the link is complete once the address is saved under DeviceSaveAddress, a
        // different key from the device_address key that connect() writes.
        waitFor(() -> M006Device.ADDRESS.equals(SPUtils.get(app, "DeviceSaveAddress", "")));
        idle(100);
        ListView alarms = main.get().findViewById(R.id.list_alarm);
        // The sync after linking brings one alarm from the device into the main list; the same
        // adapter is checked again after the restore.
        assertEquals(1, alarms.getAdapter().getCount());
        // A new settings screen is built because the first one read the bind state before the link
        // existed.
        settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals(app.getString(R.string.unbind), text(settings, R.id.tv_setting_bind));
        settings.findViewById(R.id.ly_setting_help).performClick();
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        assertEquals("V1.0", text(help, R.id.tv_app_ver));
        // The device reports firmware 8, which the help screen shows as V0.08.
        assertEquals("V0.08", text(help, R.id.tv_fimware_ver));
        help.findViewById(R.id.tv_help_center).performClick();
        assertEquals(app.getString(R.string.function_no), ShadowToast.getTextOfLatestToast());

        settings.findViewById(R.id.ly_setting_recovery).performClick();
        // RestoreDialog and DialogRestoreSuccess are fields of the screen, read only after the tap
        // that opens each dialog.
        settings.RestoreDialog.findViewById(R.id.tv_restore_sure).performClick();
        idle(100);
        assertEquals(app.getString(R.string.setting_recovery_success), text(settings.DialogRestoreSuccess, R.id.textView));
        settings.DialogRestoreSuccess.findViewById(R.id.tv_restore_sure).performClick();
        idle(100);
        assertTrue(settings.isFinishing());
        // The main screen lists no alarm after the restore.
        assertEquals(0, alarms.getAdapter().getCount());

        settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.ly_setting_unbind).performClick();
        settings.UnbindDialog.findViewById(R.id.tv_unbind_sure).performClick();
        idle(100);
        // Unbinding clears the saved address and sets MyApplication.right_ble to null.
        assertEquals("", SPUtils.get(app, "device_address", ""));
        assertNull(MyApplication.right_ble);
    }

    /**
     * Firmware 7 makes the main screen offer the upgrade. The device fails its first update, so
     * the retry path runs, and the second attempt must leave version 8 and a fresh link.
     */
    @Test
    public void upgradeFailsOnceThenRetryTakesTheImage() throws InterruptedException {
        device.setFirmware(7);
        device.failNextUpdate();
        MainActivity home = connect();
        waitFor(() -> dialogWith(R.id.tv_fimware_sure) != null);
        dialogWith(R.id.tv_fimware_sure).findViewById(R.id.tv_fimware_sure).performClick();
        DfuActivity_one dfu = Robolectric.buildActivity(DfuActivity_one.class, shadowOf(home).getNextStartedActivity()).setup().get();
        idle(100);
        // The screen writes the image into the app's files directory and shows its name and size:
        // 710 bytes, both on screen and on disk.
        assertEquals("M006_APP_V008_05071758.zip", text(dfu, R.id.fileName));
        assertEquals("710", text(dfu, R.id.fileSize));
        assertEquals(710, new File(app.getFilesDir(), "M006_APP_V008_05071758.zip").length());

        // The upgrade service is not started at once; these 3 s cover the delay before its start
        // intent appears.
        idle(3000);
        Intent start = upgradeStarted();
        // The start intent carries the address and name that the DFU service is to look for.
        assertEquals("F0:06:00:00:00:02", start.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        assertEquals("DfuTarg", start.getStringExtra(DfuBaseService.EXTRA_DEVICE_NAME));
        // The first run fails because of failNextUpdate, so the screen must show its retry view.
        run(start);
        View retry = dfu.findViewById(R.id.airUp);
        waitFor(() -> retry.getVisibility() == View.VISIBLE);
        assertEquals("升级失败", text(dfu, R.id.airUpgradeTv));

        // Cleared so that the wait below can only pass once the retry writes the address again.
        SPUtils.put(app, "DfuSaveMac", "");
        retry.performClick();
        // The retry first turns Bluetooth off.
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
        // Bluetooth takes a moment to come back on; then the retry starts the upgrade again
        // (which first notes the address to hand back).
        idle(0);
        // The retry's timer runs on a real thread, so real time must pass before the looper is
        // idled again.
        Thread.sleep(300);
        idle(100);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        waitFor(() -> M006Device.ADDRESS.equals(SPUtils.get(app, "DfuSaveMac", "")));
        assertEquals(M006Device.ADDRESS, SPUtils.get(app, "DfuSaveMac", ""));
        run(upgradeStarted());
        waitFor(() -> "升级成功".equals(text(dfu, R.id.airUpgradeTv)));
        assertEquals("100%", text(dfu, R.id.tv_update_precent));
        // A finished upgrade hands the device address back under device_address.
        assertEquals(M006Device.ADDRESS, SPUtils.get(app, "device_address", ""));
        // The screen closes itself within about 2 s of success; the main screen then relinks and
        // reads the new version 8.
        idle(2000);
        assertTrue(dfu.isFinishing());
        waitFor(() -> (Integer) SPUtils.get(app, "SoftwareVer", 0) == 8);
        assertTrue(device.isLinked());

        // Built without an intent, so no upgrade runs. The first back press only shows the
        // R.string.exit_dfu toast and keeps the screen; the second press closes it.
        DfuActivity_one again = Robolectric.buildActivity(DfuActivity_one.class).setup().get();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        again.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(app.getString(R.string.exit_dfu), ShadowToast.getTextOfLatestToast());
        assertFalse(again.isFinishing());
        again.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(again.isFinishing());
    }

    // The rules the jobs rest on.

    @Test
    public void firmwareCheckOffersTheUpgradeBelowVersion8Only() {
        // Version 7 is below 8, so the dialog shows the yes text and its confirm button opens the
        // upgrade screen.
        device.setFirmware(7);
        connect();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.ly_setting_firmware_up).performClick();
        assertEquals(app.getString(R.string.fimware_text_yes), text(settings.FimwareDialog, R.id.tv_fimware_warm));
        settings.FimwareDialog.findViewById(R.id.tv_fimware_sure).performClick();
        assertEquals(DfuActivity_one.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        // Updated, the same screen asks again: the dialog shows and acts on the new version.
        device.setFirmware(8);
        // After this write and an idle, the next tap on the same screen finds version 8. The
        // dialog then shows the no text, and its confirm button starts nothing.
        MyApplication.Write_ble(0xB4, 0);
        idle(100);
        settings.findViewById(R.id.ly_setting_firmware_up).performClick();
        assertEquals(app.getString(R.string.fimware_text_no), text(settings.FimwareDialog, R.id.tv_fimware_warm));
        settings.FimwareDialog.findViewById(R.id.tv_fimware_sure).performClick();
        assertNull(shadowOf(settings).getNextStartedActivity());
    }

    @Test
    public void upgradeTargetsTheLastOctetPlusOneAndHandsBackTheAddress() {
        // Both screens are built so that the receivers for AirUpdate and for the DFU progress
        // broadcast are registered, whichever screen holds them.
        Robolectric.buildActivity(MainActivity.class).setup();
        Robolectric.buildActivity(DfuActivity_one.class).setup();
        // Each pair is a saved address and the address the upgrade must target. The last octet is
        // read as hex and raised by one, so 09 becomes 0A, and AF becomes B0 with the carry into
        // the high digit.
        String[][] pairs = {{"F0:06:00:00:00:09", "F0:06:00:00:00:0A"}, {"F0:06:00:00:00:AF", "F0:06:00:00:00:B0"}};
        for (String[] pair : pairs) {
            SPUtils.put(app, "device_address", pair[0]);
            // The AirUpdate flag is set to 1 before the broadcast of the same name is sent.
            SPUtils.put(app, "AirUpdate", 1);
            app.sendBroadcast(new Intent("AirUpdate"));
            idle(3000);
            assertEquals(pair[1], upgradeStarted().getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));

            // An aborted-progress report from the target address must put the original address
            // back as right_mDeviceAddress.
            LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(DfuBaseService.BROADCAST_PROGRESS)
                    .putExtra(DfuBaseService.EXTRA_DATA, DfuBaseService.PROGRESS_ABORTED)
                    .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, pair[1]));
            idle(100);
            assertEquals(pair[0], ((MyApplication) app).right_mDeviceAddress);
        }
    }

    @Test
    public void restoreClearsEveryTableButPutsBackTheDefaultTimers() {
        // One alarm, one song in each of the four song tables and one timer row give every table
        // something for the restore to act on.
        new AlarmDB(app).UpdateAlarm(app, 1, 7, 30, 0x3E, 1, 0, 1, 15, 1, 1, "Wake");
        new SongsDB(app).UpdateSong(app, 1, "Song");
        new LoveSongsDB(app).UpdateSong(app, 1, "Song");
        new MorningSongsDB(app).UpdateSong(app, 1, "Song");
        new NightSongsDB(app).UpdateSong(app, 1, "Song");
        new TimerDB(app).UpdateSong(app, 1, "15", "Read");
        Robolectric.buildActivity(SettingActivity.class).setup();

        // The device's restore answer arrives as the RestoreM006 value; 0 leaves the tables as
        // they were.
        restoreAnswer(0);
        assertEquals(1, count(new AlarmDB(app).QueryAllAlarm(app)));
        // An answer of 1 empties the alarm table and all four song tables.
        restoreAnswer(1);
        assertEquals(0, count(new AlarmDB(app).QueryAllAlarm(app)));
        assertEquals(0, count(new SongsDB(app).QueryAllSong(app)));
        assertEquals(0, count(new LoveSongsDB(app).QueryAllSong(app)));
        assertEquals(0, count(new MorningSongsDB(app).QueryAllSong(app)));
        assertEquals(0, count(new NightSongsDB(app).QueryAllSong(app)));
        // The timer table is rebuilt with three default rows, each an id, a number and a label: 10
        // with watch_tv, 20 with sport and 30 with homework. The Read row added above is gone.
        Cursor c = new TimerDB(app).QueryAllTimer(app);
        String timers = "";
        while (c.moveToNext()) timers += c.getInt(0) + " " + c.getString(1) + " " + c.getString(2) + ", ";
        c.close();
        assertEquals("1 10 " + app.getString(R.string.watch_tv) + ", 2 20 " + app.getString(R.string.sport)
                + ", 3 30 " + app.getString(R.string.homework) + ", ", timers);
    }

    /** The main screen links to the saved device and reads its firmware version. */
    private MainActivity connect() {
        // Saving the address first makes MainActivity link to this device during setup.
        SPUtils.put(app, "device_address", M006Device.ADDRESS);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // SoftwareVer stays at its default of 0 until the device's version is stored, so a
        // positive value marks a finished link.
        waitFor(() -> (Integer) SPUtils.get(app, "SoftwareVer", 0) > 0);
        return main.get();
    }

    /** The host's part: the system runs the service the app started, on the service's own thread. */
    private static void run(Intent start) {
        // The service is only created; onStartCommand is then called directly with the same intent
        // and start id 1.
        Robolectric.buildIntentService(AirUpgradeReceiver.class, start).create().get().onStartCommand(start, 0, 1);
    }

    private void restoreAnswer(int ok) {
        // The value is stored before the broadcast of the same name is sent, and 100 ms are then
        // given for it to be handled.
        SPUtils.put(app, "RestoreM006", ok);
        app.sendBroadcast(new Intent("RestoreM006"));
        idle(100);
    }

    /** The next start of the upgrade service (the Bluetooth retry starts it from a timer thread). */
    private Intent upgradeStarted() {
        // A one-element array holds the match, because the lambda can only capture effectively
        // final locals.
        Intent[] start = new Intent[1];
        waitFor(() -> {
            // getNextStartedService removes each intent it returns, so other services started in
            // the meantime are passed over and each upgrade start is read only once.
            Intent next = shadowOf(app).getNextStartedService();
            if (next != null && next.getComponent().getClassName().equals(AirUpgradeReceiver.class.getName())) start[0] = next;
            return start[0] != null;
        });
        return start[0];
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * An overload for dialogs, because Dialog and Activity share no type that declares
     * findViewById.
     */
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
