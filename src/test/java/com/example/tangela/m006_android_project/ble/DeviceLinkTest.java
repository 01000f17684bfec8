/*
 * Links the app to the M006Device brought up by Host.start() and checks finding, binding,
 * reconnecting, syncing and unbinding through the real screens, waiting out the work the app does
 * on timers. The last three tests bypass the device. linkedService() connects an
 * R_BluetoothLeService to an address nothing answers at, and answer() hands byte frames straight
 * to that GATT's callback. The results are then read from the alarm and song tables, shared
 * preferences, MyApplication statics and the last broadcast the service sent.
 */
package com.example.tangela.m006_android_project.ble;

import static com.example.tangela.m006_android_project.Host.count;
import static com.example.tangela.m006_android_project.Host.dialogWith;
import static com.example.tangela.m006_android_project.Host.idle;
import static com.example.tangela.m006_android_project.Host.runFor;
import static com.example.tangela.m006_android_project.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.Cursor;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.example.tangela.m006_android_project.MainActivity;
import com.example.tangela.m006_android_project.Host;
import com.example.tangela.m006_android_project.R;
import com.example.tangela.m006_android_project.activity.BlueActivity;
import com.example.tangela.m006_android_project.activity.DeviceActivity;
import com.example.tangela.m006_android_project.application.MyApplication;
import com.example.tangela.m006_android_project.db.AlarmDB;
import com.example.tangela.m006_android_project.db.DeviceDB;
import com.example.tangela.m006_android_project.db.SongsDB;
import com.example.tangela.m006_android_project.util.SPUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import m006.host.M006Device;

/** Finding, binding, reconnecting, syncing and unbinding the M006 stand-in device, and the answer-frame rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class DeviceLinkTest {
    private Application app;
    private M006Device device;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        device = Host.start();
    }

    @Test
    public void findListsTheDeviceOnceAndATapBindsIt() {
        // The main screen is built first so that its Bluetooth icon can be checked after the bind.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        BlueActivity blue = Robolectric.buildActivity(BlueActivity.class).setup().get();
        // Three seconds of scanning are enough to find the device, which must show as exactly one
        // row.
        idle(3000);
        ListView list = blue.findViewById(R.id.list_device);
        assertEquals(1, list.getAdapter().getCount());

        shadowOf(list).performItemClick(0);
        waitFor(blue::isFinishing);
        // The screen's own waiting dialog is closed (the main screen's may show by now).
        List<Dialog> waiting = new ArrayList<>();
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            // A dialog wraps the context it was created with, so the base context shows which
            // activity owns it.
            if (((ContextWrapper) shown.getContext()).getBaseContext() == blue) waiting.add(shown);
        }
        assertEquals(1, waiting.size());
        assertFalse(waiting.get(0).isShowing());
        assertEquals(M006Device.ADDRESS, SPUtils.get(app, "device_address", ""));
        assertEquals(M006Device.NAME, SPUtils.get(app, "device_name", ""));
        // The bind also stores one DeviceDB row for the address.
        assertEquals(1, count(new DeviceDB(app).QuerybyMac(app, M006Device.ADDRESS)));
        assertEquals(R.mipmap.blue_connect,
                shadowOf(((ImageView) main.findViewById(R.id.main_blue)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aNewSearchEmptiesTheListAndScansItsFullTenSeconds() {
        BluetoothAdapter.getDefaultAdapter().enable();
        BlueActivity blue = Robolectric.buildActivity(BlueActivity.class).setup().get();
        // Six seconds into the first search, the device is listed.
        idle(6000);
        ListView list = blue.findViewById(R.id.list_device);
        assertEquals(1, list.getCount());

        blue.findViewById(R.id.rl_search).performClick();
        // Tapping search empties the list at once.
        assertEquals(0, list.getCount());
        // The first search's 10 s end is past; the new search still scans and says so.
        idle(5000);
        // A registered LE scan callback means a scan is still running, 11 s after the first search
        // began.
        assertFalse(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        assertEquals(app.getString(R.string.searching), ((TextView) blue.findViewById(R.id.tv_blue_searching)).getText().toString());
        assertEquals(1, list.getCount());
        // Eleven seconds into the second search its 10 s are over, so the callback is gone and the
        // label reads searched.
        idle(6000);
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        assertEquals(app.getString(R.string.searched), ((TextView) blue.findViewById(R.id.tv_blue_searching)).getText().toString());
    }

    @Test
    public void mainReconnectsOnStartAndAfterTheLinkDrops() {
        // With a saved address, MainActivity links during setup.
        SPUtils.put(app, "device_address", M006Device.ADDRESS);
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(device::isLinked);
        assertTrue(device.isLinked());

        // A link that the device drops is taken up again without building a new screen.
        device.dropLink();
        waitFor(device::isLinked);
        assertTrue(device.isLinked());

        // Bluetooth off: each drop rescans every 5 s until the device is found, and then no more.
        BluetoothAdapter.getDefaultAdapter().disable();
        app.sendBroadcast(new Intent("com.M006.ACTION_GATT_DISCONNECTED_A"));
        app.sendBroadcast(new Intent("com.M006.ACTION_GATT_DISCONNECTED_A"));
        idle(100);
        assertFalse(device.isLinked());
        BluetoothAdapter.getDefaultAdapter().enable();
        waitFor(device::isLinked);
        // The GATT count taken once relinked must not grow over the next 6 s, which is longer than
        // one 5 s rescan period.
        int links = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(M006Device.ADDRESS)).getBluetoothGatts().size();
        runFor(6000);
        assertEquals(links, shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(M006Device.ADDRESS)).getBluetoothGatts().size());
        assertTrue(device.isLinked());
    }

    /**
     * A full sync ends with the sycn_all_song_success dialog; by then the firmware version, the
     * alarms and the song names are all stored.
     */
    @Test
    public void syncReadsFirmwareAlarmsAndEverySongName() {
        SPUtils.put(app, "device_address", M006Device.ADDRESS);
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> app.getString(R.string.sycn_all_song_success).equals(dialogText()));

        assertEquals(8, SPUtils.get(app, "SoftwareVer", 0));
        int[] alarm = alarmRow(0);
        // Alarm slot 0 as the device reports it, column by column in the order AlarmDB stores it.
        assertEquals(Arrays.toString(new int[]{0, 7, 30, 0x3E, 1, 1, 2, 15, 1, 1}), Arrays.toString(alarm));
        // With slot 0 in use, ids 1 to 5 are listed as free.
        assertEquals(Arrays.asList(1, 2, 3, 4, 5), MyApplication.AlarmIdnoUse);
        assertEquals("Quiet Night", songName(3));
        assertEquals(app.getString(R.string.sycn_all_song_success), dialogText());
    }

    @Test
    public void syncStopsAtOldFirmwareOrAnEmptyCard() {
        // Version 7 makes the main screen show the upgrade dialog instead of going on with the
        // sync.
        device.setFirmware(7);
        SPUtils.put(app, "device_address", M006Device.ADDRESS);
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> dialogWith(R.id.tv_fimware_warm) != null);
        assertEquals(app.getString(R.string.fimware_text_yes),
                ((TextView) dialogWith(R.id.tv_fimware_warm).findViewById(R.id.tv_fimware_warm)).getText().toString());

        // With the card emptied and the write of 171 sent, the app shows the tf_no_song toast and
        // stores no song.
        device.setEmptyCard(6);
        MyApplication.Write_ble(171, 0);
        waitFor(() -> app.getString(R.string.tf_no_song).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, count(new SongsDB(app).QueryAllSong(app)));
    }

    @Test
    public void deviceScreenShowsTheNameAndUnbindForgetsTheDevice() {
        // A saved address, a saved name and a DeviceDB row make this a bound device without going
        // through the search screen.
        SPUtils.put(app, "device_address", M006Device.ADDRESS);
        SPUtils.put(app, "device_name", M006Device.NAME);
        new DeviceDB(app).UpdateDevice(app, M006Device.ADDRESS, M006Device.NAME);
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(device::isLinked);
        DeviceActivity screen = Robolectric.buildActivity(DeviceActivity.class).setup().get();
        // The device screen shows the saved name in its tv_mac view.
        assertEquals(M006Device.NAME, ((TextView) screen.findViewById(R.id.tv_mac)).getText().toString());

        screen.findViewById(R.id.tv_unbind).performClick();
        // The latest dialog is the unbind confirmation that the tap opened.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_unbind_sure).performClick();
        idle(100);
        assertTrue(screen.isFinishing());
        assertEquals("", SPUtils.get(app, "device_address", ""));
        assertEquals(0, count(new DeviceDB(app).QuerybyMac(app, M006Device.ADDRESS)));
        assertEquals(null, MyApplication.right_ble);
        // The unbind drops the link: no GATT of the app is left connected.
        for (BluetoothGatt gatt : shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(M006Device.ADDRESS)).getBluetoothGatts()) {
            assertFalse(shadowOf(gatt).isConnected());
        }
        assertFalse(device.isLinked());

        // No reconnect: after an unbind a dropped link is not taken up again.
        device.dropLink();
        idle(6000);
        assertFalse(device.isLinked());
    }

    // The answer-frame rules, on R_BluetoothLeService's own GATT callback.

    @Test
    public void alarmSlotAnswersFillAlarmDbAndTheFreeIds() {
        // Slots 2 and 3 start out free.
        MyApplication.AlarmIdnoUse = new ArrayList<Integer>(Arrays.asList(2, 3));
        R_BluetoothLeService service = linkedService();

        // Slot 2 arrives in use, so it leaves the free list. Its row expects song 261, which is
        // 0x0105, so of the byte 0x81 only 0x01 counts there.
        answer(service, 0xA3, 0x0B, 2, 1, 1, 6, 45, 0x81, 0x05, 20, 2, 1, 0x41);
        answer(service, 0xA3, 0x0B, 4, 1, 0, 22, 0, 0x00, 0x07, 9, 0, 0, 0x00);
        // Slot 5 arrives empty and is sent twice, yet joins the free list only once, giving [3,
        // 5]. Slot 3 was never answered and stays free.
        answer(service, 0xA3, 0x0B, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        answer(service, 0xA3, 0x0B, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);

        assertEquals(Arrays.toString(new int[]{2, 6, 45, 0x41, 1, 1, 261, 20, 2, 1}), Arrays.toString(alarmRow(2)));
        assertEquals(Arrays.toString(new int[]{4, 22, 0, 0, 0, 0, 7, 9, 0, 0}), Arrays.toString(alarmRow(4)));
        assertEquals(Arrays.asList(3, 5), MyApplication.AlarmIdnoUse);
        // After the alarm answers, the service's last broadcast is M006AlarmUpdate.
        assertEquals("M006AlarmUpdate", lastBroadcast());
    }

    @Test
    public void songNameAndErrorAnswers() {
        R_BluetoothLeService service = linkedService();
        // The name answer is stored under the id the app last asked for, here 4.
        MyApplication.SongId = 4;
        MyApplication.IsGetAllSong = false;

        // The length byte 5 covers the 0x09 byte and the four characters.
        answer(service, 0xE0, 5, 0x09, 'S', 'o', 'n', 'g');
        assertEquals("Song", songName(4));
        // Once the name is handled, GetAllSongItem is 2 and IsGetAllSong is set again.
        assertEquals(2, MyApplication.GetAllSongItem);
        assertTrue(MyApplication.IsGetAllSong);
        assertEquals("GetAllSong", lastBroadcast());

        // An 0xEE frame carries an error code, which is stored as SongWrong and broadcast.
        answer(service, 0xEE, 1, 5);
        assertEquals(5, SPUtils.get(app, "SongWrong", 0));
        assertEquals("SongWrong", lastBroadcast());
    }

    @Test
    public void idListAnswersBecomeDashStringsAndUnknownFramesChangeNothing() {
        R_BluetoothLeService service = linkedService();

        // The ids come as byte pairs, high byte first: 0,3 gives 3 and 1,44 gives 256 + 44 = 300.
        // Each id is followed by a dash.
        answer(service, 0xAC, 4, 0, 3, 1, 44);
        assertEquals("3-300-", SPUtils.get(app, "NightSongSycn", ""));
        // The default of x shows that the key was really written, with an empty string.
        answer(service, 0xAD, 0);
        assertEquals("", SPUtils.get(app, "MorningSongSycn", "x"));

        // The unknown command 0x7A and an 0xE0 frame with the byte 0x7F must add no preference
        // key, though the service still broadcasts ACTION_DATA_AVAILABLE.
        int prefs = app.getSharedPreferences(SPUtils.FILE_NAME, 0).getAll().size();
        answer(service, 0x7A, 1, 5);
        answer(service, 0xE0, 2, 0x7F, 1);
        assertEquals(prefs, app.getSharedPreferences(SPUtils.FILE_NAME, 0).getAll().size());
        assertEquals(R_BluetoothLeService.ACTION_DATA_AVAILABLE, lastBroadcast());
    }

    /** A service linked to an address no device answers at, so frames come only from the test. */
    private R_BluetoothLeService linkedService() {
        R_BluetoothLeService service = Robolectric.buildService(R_BluetoothLeService.class).create().get();
        service.initialize();
        service.setbroadcast("right");
        service.connect("F0:06:00:00:00:99");
        return service;
    }

    private void answer(R_BluetoothLeService service, int... frame) {
        // The first GATT the service opened for that address receives every frame.
        BluetoothGatt gatt = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("F0:06:00:00:00:99")).getBluetoothGatts().get(0);
        byte[] bytes = new byte[frame.length];
        // Each int is cut to a byte, so values above 127 are written as in the frames, 0xA3
        // becoming -93.
        for (int i = 0; i < frame.length; i++) bytes[i] = (byte) frame[i];
        // The characteristic gets a random UUID and no properties; only its value is set.
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.randomUUID(), 0, 0);
        characteristic.setValue(bytes);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
    }

    private String lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Fails with an index error if nothing has been broadcast.
        return sent.get(sent.size() - 1).getAction();
    }

    private int[] alarmRow(int id) {
        // Precondition: a row with this id exists. moveToFirst is not checked, so a missing row
        // makes getInt throw.
        Cursor c = new AlarmDB(app).QueryAllAlarmbyId(app, id);
        int[] row = new int[10];
        c.moveToFirst();
        for (int i = 0; i < 10; i++) row[i] = c.getInt(i);
        c.close();
        return row;
    }

    private String songName(int id) {
        Cursor c = new SongsDB(app).QuerybyId(app, id);
        c.moveToFirst();
        // Column 0 of the QuerybyId result is taken as the name.
        String name = c.getString(0);
        c.close();
        return name;
    }

    private static String dialogText() {
        // Returns an empty string when no dialog has been shown or the latest one has no textView,
        // so waitFor can poll it before the dialog appears.
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView text = dialog == null ? null : dialog.findViewById(R.id.textView);
        return text == null ? "" : text.getText().toString();
    }

}
