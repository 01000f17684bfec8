/*
 * Drives the alarm screens under Robolectric against an M006Device that Host.start installs anew
 * for each test, and checks both what the screens show and the values left in the device's alarm
 * slots. A flow starts each screen from the intent its tap queued, passes results back by hand
 * with back, and runs the main looper with idle or waitFor so the device's replies arrive. The
 * last tests check the rules beneath those flows: the weekday bit mask, the frame bytes Write_ble
 * builds, the AlarmDB upsert, and the check on the after-alarm song list.
 */
package com.example.tangela.m006_android_project.activity;

import static com.example.tangela.m006_android_project.Host.count;
import static com.example.tangela.m006_android_project.Host.idle;
import static com.example.tangela.m006_android_project.Host.syncedMain;
import static com.example.tangela.m006_android_project.Host.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.example.tangela.m006_android_project.MainActivity;
import com.example.tangela.m006_android_project.Host;
import com.example.tangela.m006_android_project.R;
import com.example.tangela.m006_android_project.adapter.AlarmListAdapter;
import com.example.tangela.m006_android_project.application.MyApplication;
import com.example.tangela.m006_android_project.ble.R_Setble;
import com.example.tangela.m006_android_project.ble.Write_ble;
import com.example.tangela.m006_android_project.db.AlarmDB;
import com.example.tangela.m006_android_project.db.SongsDB;
import com.example.tangela.m006_android_project.util.DateUtil;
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
import java.util.HashMap;

import m006.host.M006Device;

/** The alarm list, adding or editing an alarm and choosing its ring, with the M006 stand-in device, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class AlarmJobsTest {
    /**
     * Sunday to Saturday, the order selected() writes its seven digits in, so "0100001" means
     * Monday and Saturday.
     */
    private static final int[] DAYS = {R.id.cb_sun, R.id.cb_mon, R.id.cb_tu, R.id.cb_wen, R.id.cb_thu, R.id.cb_fir, R.id.cb_sta};
    private Application app;
    private M006Device device;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Clearing the app's static link, sync flags and database handles here keeps one test's
        // alarms from showing up in the next.
        device = Host.start();
    }

    @Test
    public void alarmListFollowsTheDeviceTogglesDeletesAndRefuses() {
        // A row left from an earlier session; on the device all six slots are set.
        new AlarmDB(app).UpdateAlarm(app, 3, 9, 0, 0, 1, 0, 1, 20, 4, 1, "Old");
        // Slots 1 to 5 each get hour 6 and a minute equal to the slot id; slot 5 gets mask 0,
        // which the list shows as the ring-once text, and the others get 0x80.
        for (int id = 1; id < 6; id++) device.setAlarmSlot(id, 1, 1, 6, id, 0, id, 20, 4, 1, id == 5 ? 0 : 0x80);
        SPUtils.put(app, "device_address", M006Device.ADDRESS);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(R.id.list_alarm);
        View add = main.findViewById(R.id.alarm_iv_add);

        // Not connected yet: add and the switch say so.
        add.performClick();
        // Before the link is up, the add tap and the switch tap each give the unconnected toast,
        // two toasts in all.
        row(list, 0).findViewById(R.id.alarm_check_one).performClick();
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(app.getString(R.string.blue_unconnect), ShadowToast.getTextOfLatestToast());

        // The saved device address appears once the first sync is done; syncedMain waits on the
        // same sign.
        waitFor(() -> SPUtils.get(app, "DeviceSaveAddress", "").equals(M006Device.ADDRESS));
        idle(100);
        // After the sync the list has six rows, one for each of the device's six set slots.
        assertEquals(6, list.getAdapter().getCount());
        View first = row(list, 0);
        assertEquals("07:30 Mon Tue Wed Thu Fri Alarm", rowText(first));
        // Row 0 shows no delete icon, while row 5's icon is tapped further down.
        assertEquals(View.INVISIBLE, first.findViewById(R.id.iv_item_delete).getVisibility());
        assertEquals("06:05 " + app.getString(R.string.ring_once) + "Alarm", rowText(row(list, 5)));
        // The clock is read every 10 s, so just after a minute turns it may show the last one.
        waitFor(() -> DateUtil.getCurrentDatehm().equals(text(main.findViewById(R.id.tv_current_time), 0)));
        assertEquals(DateUtil.getCurrentDatehm(), text(main.findViewById(R.id.tv_current_time), 0));
        // With all six slots in use, add now gives the alarm_warm toast.
        add.performClick();
        assertEquals(app.getString(R.string.alarm_warm), ShadowToast.getTextOfLatestToast());

        // The switch tap writes the alarm as off: byte 2 of slot 0 becomes 0, and a newly built
        // row shows the switch unselected.
        first.findViewById(R.id.alarm_check_one).performClick();
        idle(100);
        assertEquals(0, device.alarmSlot(0)[2]);
        assertFalse(row(list, 0).findViewById(R.id.alarm_check_one).isSelected());

        // Delete asks for confirmation first; once confirmed, byte 1 of slot 5 is 0, the list
        // drops to five rows, and add opens the editor with id 5, the slot just freed.
        row(list, 5).findViewById(R.id.iv_item_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_delete_alarm_sure).performClick();
        idle(100);
        assertEquals(0, device.alarmSlot(5)[1]);
        assertEquals(5, list.getAdapter().getCount());
        add.performClick();
        assertEquals(5, shadowOf(main).getNextStartedActivity().getIntExtra("id", 0));
    }

    @Test
    public void addAlarmIsSavedOnTheDeviceStoredAndListed() {
        MainActivity main = syncedMain();
        AddAlarmActivity add = open(main, R.id.alarm_iv_add, AddAlarmActivity.class);
        // The editor opened from add gets id 1, the lowest id the synced device leaves free.
        assertEquals(1, add.getIntent().getIntExtra("id", 0));
        ((android.widget.NumberPicker) add.findViewById(R.id.num_hour)).setValue(6);
        ((android.widget.NumberPicker) add.findViewById(R.id.num_min)).setValue(5);
        // pickerText reads the platform picker's own text field, so this checks that 6 and 5 are
        // shown with two digits.
        assertEquals("06:05", pickerText(add, R.id.num_hour) + ":" + pickerText(add, R.id.num_min));
        add.findViewById(R.id.cb_mon).performClick();
        add.findViewById(R.id.cb_sta).performClick();
        // Monday and Saturday reach the device as mask 0x42, bits 1 and 6.
        assertEquals("0100001", selected(add));
        Dialog repeat = dialog(add, R.id.ly_repeat);
        repeat.findViewById(R.id.rl_repeat_five).performClick();
        repeat.findViewById(R.id.btn_save_repeat).performClick();
        Dialog name = dialog(add, R.id.ly_alarm_name);
        ((EditText) name.findViewById(R.id.ed_alarm_name)).setText("Wake up, it is time");
        name.findViewById(R.id.tv_alarm_name_sure).performClick();
        Dialog after = dialog(add, R.id.ly_after_alarm_music);
        after.findViewById(R.id.rl_repeat_all_music_list).performClick();
        after.findViewById(R.id.btn_save_music_list).performClick();
        ((SeekBar) add.findViewById(R.id.alarm_vol_seekbar)).setProgress(30);

        add.findViewById(R.id.add_alarm_save).performClick();
        // Save shows a waiting dialog and writes the device slot before the click returns; the
        // dialog only closes once the looper has run for the reply.
        Dialog waiting = ShadowDialog.getLatestDialog();
        assertTrue(waiting.isShowing());
        // As this test reads the slot: id 1, hour 6 and minute 5 sit at indices 0, 3 and 4,
        // built-in style 0 and ring 1 at 5 and 6, volume 30 at 7, and weekday mask 0x42 at 10.
        assertEquals(Arrays.toString(new int[]{1, 1, 1, 6, 5, 0, 1, 30, 0, 5, 0x42}), Arrays.toString(device.alarmSlot(1)));
        idle(100);
        assertFalse(waiting.isShowing());
        back(add, main);
        // The list row for slot 1 shows the name cut to its first 16 characters.
        assertEquals("06:05 Mon Sat Wake up, it is t", rowText(row(main.findViewById(R.id.list_alarm), 1)));
        // AlarmIdnoUse holds the slot ids still free after slot 1 was taken.
        assertEquals(Arrays.asList(2, 3, 4, 5), MyApplication.AlarmIdnoUse);

        // The device has no seventh slot and refuses it: the failure toast, nothing stored.
        AddAlarmActivity refused = Robolectric.buildActivity(AddAlarmActivity.class,
                new Intent(app, AddAlarmActivity.class).putExtra("stype", "add").putExtra("id", 6)).setup().get();
        // Building the editor directly with id 6 skips the list's free-id check, so the device's
        // refusal is what gets tested.
        refused.findViewById(R.id.add_alarm_save).performClick();
        idle(100);
        assertEquals(app.getString(R.string.add_alarm_fail), ShadowToast.getTextOfLatestToast());
        assertFalse(refused.isFinishing());
        assertEquals(0, count(new AlarmDB(app).QueryAllAlarmbyId(app, 6)));
    }

    @Test
    public void ringFromTheCardOrBuiltInIsSentWithTheAlarm() {
        MainActivity main = syncedMain();
        ListView list = main.findViewById(R.id.list_alarm);
        // The item click only queues the editor's intent; open with id 0 taps nothing and takes
        // that intent.
        list.performItemClick(null, 0, 0);
        AddAlarmActivity edit = open(main, 0, AddAlarmActivity.class);
        assertEquals("07:30", pickerText(edit, R.id.num_hour) + ":" + pickerText(edit, R.id.num_min));
        assertEquals("0111110", selected(edit));
        assertEquals(15, ((SeekBar) edit.findViewById(R.id.alarm_vol_seekbar)).getProgress());
        // Slot 0 holds a card song, which the editor shows by its name.
        assertEquals("River Song", text(edit, R.id.tv_add_alarm_ring));
        // OK on the ring screen without a new pick keeps the alarm's own card song.
        SettingRingActivity ring = open(edit, R.id.ly_add_alarm_ring, SettingRingActivity.class);
        ring.findViewById(R.id.iv_setting_ring_hook).performClick();
        back(ring, edit);
        edit.findViewById(R.id.add_alarm_save).performClick();
        // Bytes 5 and 6 hold the ring style and number: the card flag 0x80 and song 2 stay as they
        // were.
        assertEquals(Arrays.toString(new int[]{0x80, 2}), Arrays.toString(Arrays.copyOfRange(device.alarmSlot(0), 5, 7)));
        idle(100);
        back(edit, main);

        list.performItemClick(null, 0, 0);
        edit = open(main, 0, AddAlarmActivity.class);
        ring = open(edit, R.id.ly_add_alarm_ring, SettingRingActivity.class);
        assertEquals("River Song", text(ring, R.id.tv_ring_tf));
        TfSongActivity card = open(ring, R.id.rl_song_user, TfSongActivity.class);
        // Card list position 2 reaches the device as ring 3, and its name comes back through the
        // chain of results from card list to ring screen to editor.
        shadowOf((ListView) card.findViewById(R.id.list_tf_song)).performItemClick(2);
        card.findViewById(R.id.iv_tf_ring_hook).performClick();
        back(card, ring);
        ring.findViewById(R.id.iv_setting_ring_hook).performClick();
        back(ring, edit);
        assertEquals("Quiet Night", text(edit, R.id.tv_add_alarm_ring));
        edit.findViewById(R.id.add_alarm_save).performClick();
        assertEquals(Arrays.toString(new int[]{0x80, 3}), Arrays.toString(Arrays.copyOfRange(device.alarmSlot(0), 5, 7)));
        idle(100);
        back(edit, main);

        list.performItemClick(null, 0, 0);
        edit = open(main, 0, AddAlarmActivity.class);
        ring = open(edit, R.id.ly_add_alarm_ring, SettingRingActivity.class);
        assertEquals("Quiet Night", text(ring, R.id.tv_ring_tf));
        // Choosing built-in song 4 clears the card flag, so bytes 5 and 6 become 0 and 4, and
        // reopening the ring screen shows song 4 selected.
        ring.findViewById(R.id.rl_song4).performClick();
        ring.findViewById(R.id.iv_setting_ring_hook).performClick();
        back(ring, edit);
        assertTrue(open(edit, R.id.ly_add_alarm_ring, SettingRingActivity.class).findViewById(R.id.iv_song4).isSelected());
        edit.findViewById(R.id.add_alarm_save).performClick();
        assertEquals(Arrays.toString(new int[]{0, 4}), Arrays.toString(Arrays.copyOfRange(device.alarmSlot(0), 5, 7)));
    }

    // The rules these jobs rest on.

    @Test
    public void weekdayMaskGoesBothWays() {
        // Mask 0xAA has bits 1, 3, 5 and 7 set, which the editor reads as Monday, Wednesday,
        // Friday and Sunday, "1101010" in DAYS order.
        new AlarmDB(app).UpdateAlarm(app, 2, 8, 0, 0xAA, 1, 0, 1, 20, 4, 1, "Gym");
        Intent intent = new Intent(app, AddAlarmActivity.class).putExtra("stype", "update").putExtra("uplistid", 2);
        AddAlarmActivity edit = Robolectric.buildActivity(AddAlarmActivity.class, intent).setup().get();
        // Not connected: save says so and sends nothing.
        edit.findViewById(R.id.add_alarm_save).performClick();
        assertEquals(app.getString(R.string.blue_unconnect), ShadowToast.getTextOfLatestToast());
        // No waiting dialog was ever shown, so no frame was sent.
        assertEquals(null, ShadowDialog.getLatestDialog());

        // The link is made by creating the link object directly rather than through the main
        // screen; the connected status text saved in SPUtils shows when it is up.
        MyApplication.right_ble = new R_Setble(app, null, M006Device.ADDRESS, "right");
        waitFor(() -> app.getString(R.string.tv_contected).equals(SPUtils.get(app, "M006_tv_contect", "")));
        assertEquals("1101010", selected(edit));
        // Tapping every day inverts the selection to "0010101", Tuesday, Thursday and Saturday,
        // which is mask 0x54, bits 2, 4 and 6, in byte 10 of slot 2.
        for (int day : DAYS) edit.findViewById(day).performClick();
        edit.findViewById(R.id.add_alarm_save).performClick();
        assertEquals(0x54, device.alarmSlot(2)[10]);
        idle(100);
        // A new editor built from the same intent reads the stored row, so this shows that the
        // mask was saved as well as sent.
        edit = Robolectric.buildActivity(AddAlarmActivity.class, intent).setup().get();
        assertEquals("0010101", selected(edit));

        // The list adapter decodes the same bits into day names, with a space around each.
        assertEquals(" Mon Wed Fri Sun ", weekText(0xAA));
        assertEquals(" Tue Thu Sat ", weekText(0x54));
    }

    @Test
    public void alarmAndDeleteFramesCarryRingStyleAndRingBytes() {
        Write_ble frames = new Write_ble();
        // A card song (style 1) sets 0x80 in the high ring byte; a built-in one (style 0) leaves it 0.
        assertArrayEquals(bytes(0xA2, 0x0B, 2, 1, 1, 6, 45, 0x81, 0x2C, 20, 1, 3, 0x22), frames.SetAlarm(0xA2, 2, 1, 6, 45, 1, 300, 20, 1, 3, 0x22));
        // With style 0, ring 5 stays as bytes 0 and 5, and 0xFF passes through unchanged.
        assertArrayEquals(bytes(0xA2, 0x0B, 0, 1, 0, 23, 59, 0, 5, 0, 4, 0xFF, 0), frames.SetAlarm(0xA2, 0, 0, 23, 59, 0, 5, 0, 4, 0xFF, 0));
        // A delete frame keeps only the slot id, 4, and the last argument, 2, which lands in byte
        // 10; every other field is 0.
        assertArrayEquals(bytes(0xA2, 0x0B, 4, 0, 0, 0, 0, 0, 0, 0, 2, 0, 0), frames.DeleteAlarm(0xA2, 4, 2));
    }

    @Test
    public void alarmDbUpsertsAndUpdatesOnlyTheCheckOfAnExistingAlarm() {
        AlarmDB db = new AlarmDB(app);
        // The second UpdateAlarm on id 3 replaces the first row instead of adding one.
        db.UpdateAlarm(app, 3, 6, 30, 0x3E, 1, 1, 2, 15, 1, 1, "Work");
        db.UpdateAlarm(app, 3, 7, 0, 0x40, 1, 0, 4, 9, 4, 3, "Weekend");
        // UpdateAlarmbyCheck changes only the check column of an existing row; for id 4, which has
        // no row, it adds nothing, so one row remains.
        db.UpdateAlarmbyCheck(app, 3, 0);
        db.UpdateAlarmbyCheck(app, 4, 1);
        assertEquals(1, count(db.QueryAllAlarm(app)));
        Cursor c = db.QueryAllAlarmbyId(app, 3);
        c.moveToFirst();
        String row = "";
        for (int i = 0; i < 11; i++) row += c.getString(i) + " ";
        c.close();
        // The columns in cursor order: the second call's values, with mask 0x40 shown as 64 and
        // the check now 0.
        assertEquals("3 7 0 64 0 0 4 9 4 3 Weekend ", row);
    }

    @Test
    public void afterAlarmListRefusesAnEmptyList() {
        AddAlarmActivity add = Robolectric.buildActivity(AddAlarmActivity.class,
                new Intent(app, AddAlarmActivity.class).putExtra("stype", "add").putExtra("id", 1)).setup().get();
        Dialog after = dialog(add, R.id.ly_after_alarm_music);
        // The love list is empty, so saving gives the toast, keeps the dialog open and leaves the
        // label at "nothing".
        after.findViewById(R.id.rl_repeat_love_music_list).performClick();
        after.findViewById(R.id.btn_save_music_list).performClick();
        assertEquals(app.getString(R.string.love_music_null), ShadowToast.getTextOfLatestToast());
        assertTrue(after.isShowing());
        assertEquals(app.getString(R.string.nothing), text(add, R.id.tv_add_alarm_after_list));

        // One song in SongsDB is enough for the all-music list to be accepted.
        new SongsDB(app).UpdateSong(app, 1, "Song");
        after.findViewById(R.id.rl_repeat_all_music_list).performClick();
        after.findViewById(R.id.btn_save_music_list).performClick();
        assertFalse(after.isShowing());
        assertEquals(app.getString(R.string.all_music_list), text(add, R.id.tv_add_alarm_after_list));
    }

    /** Taps the view (0: none) and opens the screen the tap started. */
    private static <T extends Activity> T open(Activity from, int id, Class<T> type) {
        // getNextStartedActivity removes the intent it returns, so each call takes the next start;
        // the screen is built from that same intent, so its extras carry over.
        if (id != 0) from.findViewById(id).performClick();
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(type, started).setup().get();
    }

    /** The finished screen's result goes back to the one that started it. */
    private static void back(Activity done, Activity to) {
        assertTrue(done.isFinishing());
        // Delivers the finished screen's result code and data to the earlier screen as an activity
        // result; idle(0) then runs whatever that posted.
        shadowOf(to).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        idle(0);
    }

    private static Dialog dialog(Activity on, int id) {
        // Takes the latest dialog, so it needs the tap to show a new one; otherwise it returns an
        // older dialog or null.
        on.findViewById(id).performClick();
        return ShadowDialog.getLatestDialog();
    }

    private static String selected(Activity add) {
        String days = "";
        for (int day : DAYS) days += add.findViewById(day).isSelected() ? 1 : 0;
        return days;
    }

    private String weekText(int mask) {
        HashMap<String, Object> alarm = new HashMap<>();
        // Every other key the adapter reads is set to 1 so the row can bind; only the weekday text
        // is read back.
        for (String key : new String[]{"AlarmHour", "AlarmMin", "AlarmCheck", "AlarmName"}) alarm.put(key, 1);
        alarm.put("Alarmforweek", mask);
        return text(new AlarmListAdapter(app, (MyApplication) app, new ArrayList<>(Arrays.asList(alarm)), null).getView(0, null, null), R.id.alarm_forweek);
    }

    private static View row(ListView list, int position) {
        // Builds a new row view on each call, so it shows the adapter's current data rather than
        // an older view.
        return list.getAdapter().getView(position, null, list);
    }

    private static String rowText(View row) {
        return text(row, R.id.alarm_time) + text(row, R.id.alarm_forweek) + text(row, R.id.alarm_name);
    }

    private static String pickerText(Activity on, int id) {
        // Finds the platform picker's inner EditText by the android id that the platform's picker
        // gives it.
        return text(on.findViewById(id), Resources.getSystem().getIdentifier("numberpicker_input", "id", "android"));
    }

    private static String text(Activity on, int id) {
        return text(on.findViewById(id), 0);
    }

    /** The text of view id in, or of in itself for id 0. */
    private static String text(View in, int id) {
        return ((TextView) (id == 0 ? in : in.findViewById(id))).getText().toString();
    }

    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        // The cast keeps the low eight bits, so values such as 0xFF and 0x81 become negative Java
        // bytes that still match the frame.
        for (int i = 0; i < b.length; i++) b[i] = (byte) values[i];
        return b;
    }

}
