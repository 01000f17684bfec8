/*
 * Drives the app's timer screens under Robolectric against the M006Device that Host.start()
 * returns, and checks the countdown frame and the TimerDB table directly. Each test builds screens
 * with Robolectric controllers and clicks their views. Results of started activities are fed back
 * by hand with receiveResult, so a screen reloads only when a test passes one back. The static id
 * lists on MyApplication carry state between screens, so setUp replaces them before every test.
 */
package com.example.tangela.m006_android_project.fragment;

import static com.example.tangela.m006_android_project.Host.count;
import static com.example.tangela.m006_android_project.Host.idle;
import static com.example.tangela.m006_android_project.Host.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.example.tangela.m006_android_project.MainActivity;
import com.example.tangela.m006_android_project.Host;
import com.example.tangela.m006_android_project.R;
import com.example.tangela.m006_android_project.activity.AddManageActivity;
import com.example.tangela.m006_android_project.activity.ManageActivity;
import com.example.tangela.m006_android_project.application.MyApplication;
import com.example.tangela.m006_android_project.ble.Write_ble;
import com.example.tangela.m006_android_project.db.TimerDB;
import com.example.tangela.m006_android_project.mode.Manage;
import com.example.tangela.m006_android_project.util.SPUtils;
import com.example.tangela.m006_android_project.view.WheelView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import m006.host.M006Device;

/** The countdown timer and the timer manager with the M006 stand-in device, and their rules. */
@RunWith(RobolectricTestRunner.class)
public class TimerJobsTest {
    private Application app;
    private M006Device device;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Kept so tests can read the device's countdown state and drop its link.
        device = Host.start();
        // These lists are static and would otherwise keep ids from an earlier test.
        MyApplication.AddTimer = new ArrayList<Integer>();
        MyApplication.TimerArraylist = new ArrayList<Integer>();
    }

    @Test
    public void countdownStartsOnTheDeviceCountsAndStops() {
        // The user removed the first timer: grid positions no longer follow the ids.
        new TimerDB(app).DeleteSong(app, 1);
        // Saved before MainActivity is built, so the screen finds the device address on its first
        // setup.
        SPUtils.put(app, "device_address", M006Device.ADDRESS);
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = screen.get();
        GridView grid = main.findViewById(R.id.timer_gird);
        TextView label = main.findViewById(R.id.tv_current_timer);
        TextView start = main.findViewById(R.id.btn_start);
        // The grid holds the timers plus the manage cell: ids 2 and 3 are left, which gives 3
        // cells, and id 2 (sport) now sits at position 0.
        assertEquals(3, grid.getAdapter().getCount());
        assertEquals(R.mipmap.sport, ((Manage) grid.getAdapter().getItem(0)).getImgId());

        grid.performItemClick(null, 1, 1);
        // Position 1 is id 3, the 30-minute default.
        assertEquals("30 min", label.getText().toString());
        assertTrue(start.isEnabled());
        start.performClick();
        // Start is pressed before the link is up, so it only shows the unconnected toast and sends
        // nothing.
        assertEquals(app.getString(R.string.blue_unconnect), ShadowToast.getTextOfLatestToast());

        // The sync's worker threads write too; the countdown starts once they are done.
        waitFor(() -> SPUtils.get(app, "DeviceSaveAddress", "").equals(M006Device.ADDRESS));
        // Position 0 is 20 minutes, 1200 s. Sixty seconds later the label reads 19:00, and the
        // device's countdownLeft gives 1200 - 60 = 1140.
        grid.performItemClick(null, 0, 0);
        start.performClick();
        idle(60000);
        assertEquals("19:00", label.getText().toString());
        assertFalse(grid.isEnabled());
        assertEquals(1140, device.countdownSeconds());

        device.dropLink();
        idle(100);
        // With the link gone, the label falls back to the picked timer and the grid is enabled
        // again.
        assertEquals("20 min", label.getText().toString());
        assertTrue(grid.isEnabled());
        // Reconnected, the sync asks for the countdown (B2) and the device reports it running.
        waitFor(() -> sent("SongTotalNum") == 2);
        String[] shown = label.getText().toString().split(":");
        // The label and the device each round their own clock, so a one-second difference is
        // allowed.
        assertEquals(device.countdownSeconds(), Integer.valueOf(shown[0]) * 60 + Integer.valueOf(shown[1]), 1);
        assertFalse(grid.isEnabled());

        // A second press on a running countdown stops it, and the device reports state 0.
        start.performClick();
        idle(100);
        assertEquals("20 min", label.getText().toString());
        assertEquals(0, device.countdownState());
        main.findViewById(R.id.btn_resetting).performClick();
        assertEquals("0 min", label.getText().toString());
        assertFalse(start.isEnabled());

        // A countdown still running when the screen goes ends with it.
        grid.performItemClick(null, 0, 0);
        start.performClick();
        idle(100);
        assertFalse(grid.isEnabled());
        screen.pause().stop().destroy();
        // No assertion follows. The run has to get past the 20-minute end with the screen already
        // destroyed.
        idle(21 * 60000);
    }

    @Test
    public void manageEditsAndAddsTimersAndTheGridShowsThem() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        GridView grid = main.findViewById(R.id.timer_gird);
        // With the three defaults, position 2 is id 3.
        assertEquals(R.mipmap.home_work, ((Manage) grid.getAdapter().getItem(2)).getImgId());
        TextView start = main.findViewById(R.id.btn_start);
        grid.performItemClick(null, 0, 0);
        assertTrue(start.isEnabled());
        // The manage cell unpicks the timer: Start is disarmed as after Reset.
        grid.performItemClick(null, 3, 3);
        assertFalse(start.isEnabled());
        // The manage cell started ManageActivity. Its intent is kept so the result can be routed
        // back to main.
        Intent open = shadowOf(main).getNextStartedActivity();
        ManageActivity manage = Robolectric.buildActivity(ManageActivity.class, open).setup().get();
        ListView list = manage.findViewById(R.id.list_manage);
        assertEquals(3, list.getAdapter().getCount());

        shadowOf(list).performItemClick(0);
        assertEquals(TextView.VISIBLE, manage.findViewById(R.id.tv_manage_edit).getVisibility());
        assertEquals(TextView.VISIBLE, manage.findViewById(R.id.tv_manage_delete).getVisibility());
        manage.findViewById(R.id.tv_manage_edit).performClick();
        // The wheel goes in 5-minute steps, 5 × (row + 1): row 8 gives 45 min, row 23 gives 120
        // min, row 0 gives 5 min. The name field keeps only its first eight characters.
        AddManageActivity edit = save(manage, 8, "Reading books");
        assertEquals("Reading ", ((EditText) edit.findViewById(R.id.ed_timer_)).getText().toString());

        manage.findViewById(R.id.manage_add).performClick();
        save(manage, 23, "Tea");
        assertEquals("120 min", ((Manage) list.getAdapter().getItem(3)).getTime());

        manage.findViewById(R.id.manage_back).performClick();
        // Only this result makes the grid reload: three timers plus Tea plus the manage cell gives
        // 5.
        shadowOf(main).receiveResult(open, shadowOf(manage).getResultCode(), null);
        assertEquals(5, grid.getAdapter().getCount());
        Manage first = (Manage) grid.getAdapter().getItem(0);
        assertEquals("45 min Reading ", first.getTime() + " " + first.getManage_style());
        assertEquals("Tea", ((Manage) grid.getAdapter().getItem(3)).getManage_style());
    }

    @Test
    public void timerFrameSendsTheSecondsHighByteFirst() {
        Write_ble frames = new Write_ble();
        // 600 s is 0x0258, so the frame is cmd, length 3, state, then high byte 0x02 and low byte
        // 0x58. The device reads this back as f[3] * 256 + f[4].
        assertArrayEquals(new byte[]{(byte) 0xAE, 3, 1, 0x02, 0x58}, frames.WriteTimer(0xAE, 1, 600));
        assertArrayEquals(new byte[]{(byte) 0xAE, 3, 0, 0, 0}, frames.WriteTimer(0xAE, 0, 0));
    }

    @Test
    public void freeIdsFollowAddAndDeleteUpToTenTimers() {
        TimerDB timers = new TimerDB(app);
        // Ids 5 to 10 join defaults 1 to 3, so of the ten ids only 4 is left free.
        for (int id = 5; id <= 10; id++) timers.AddSong(app, id, "15", "t" + id);
        ActivityController<ManageActivity> screen = Robolectric.buildActivity(ManageActivity.class).setup();
        ManageActivity manage = screen.get();
        ListView list = manage.findViewById(R.id.list_manage);
        assertEquals(Arrays.asList(1, 2, 3, 5, 6, 7, 8, 9, 10), MyApplication.TimerArraylist);
        // Back on the screen the rows come back unchecked, and so do edit and delete.
        shadowOf(list).performItemClick(0);
        screen.pause().stop().restart().start().resume();
        assertEquals(TextView.INVISIBLE, manage.findViewById(R.id.tv_manage_edit).getVisibility());
        assertEquals(TextView.INVISIBLE, manage.findViewById(R.id.tv_manage_delete).getVisibility());
        assertEquals(Arrays.asList(4), MyApplication.AddTimer);

        manage.findViewById(R.id.manage_add).performClick();
        // Taking id 4 fills all ten, so the add button is hidden.
        save(manage, 0, "");
        assertEquals(Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8, 9, 10), MyApplication.TimerArraylist);
        assertTrue(MyApplication.AddTimer.isEmpty());
        assertEquals("5 min", ((Manage) list.getAdapter().getItem(3)).getTime());
        assertEquals(TextView.INVISIBLE, manage.findViewById(R.id.manage_add).getVisibility());

        shadowOf(list).performItemClick(1);
        // Rows 1 and 4 are ids 2 and 5. The free list's order is not fixed, so it is sorted before
        // comparing.
        shadowOf(list).performItemClick(4);
        manage.findViewById(R.id.tv_manage_delete).performClick();
        assertEquals(Arrays.asList(1, 3, 4, 6, 7, 8, 9, 10), MyApplication.TimerArraylist);
        List<Integer> free = new ArrayList<>(MyApplication.AddTimer);
        Collections.sort(free);
        assertEquals(Arrays.asList(2, 5), free);
        assertEquals(TextView.VISIBLE, manage.findViewById(R.id.manage_add).getVisibility());

        // Select all, then delete, empties the table and returns all ten ids to the free list.
        manage.findViewById(R.id.ly_manage_all).performClick();
        manage.findViewById(R.id.tv_manage_delete).performClick();
        assertEquals(0, count(timers.QueryAllTimer(app)));
        assertEquals(10, MyApplication.AddTimer.size());
        manage.findViewById(R.id.manage_add).performClick();
        save(manage, 0, "");
        // A timer saved with an empty name gets the default icon.
        assertEquals(R.mipmap.icon_default, ((Manage) list.getAdapter().getItem(0)).getImgId());
    }

    @Test
    public void timerDbStartsWithThreeDefaultsAndUpdatesInPlace() {
        TimerDB timers = new TimerDB(app);
        assertEquals("[1 10 看电视, 2 20 运动, 3 30 写作业]", rows(timers));

        timers.UpdateSong(app, 2, "45", "Run");
        // Id 9 has no row, so this update changes nothing and adds nothing.
        timers.UpdateSong(app, 9, "5", "None");
        assertEquals("[1 10 看电视, 2 45 Run, 3 30 写作业]", rows(timers));
    }

    /** Opens the AddManageActivity the manager started, turns the wheel to row, types a name and saves. */
    private static AddManageActivity save(Activity manage, int row, String name) {
        // Taken from the manager's started intents, so a click that opens AddManageActivity must
        // come just before.
        Intent open = shadowOf(manage).getNextStartedActivity();
        AddManageActivity add = Robolectric.buildActivity(AddManageActivity.class, open).setup().get();
        WheelView wheel = add.findViewById(R.id.picker_min);
        // Each row is a third of the wheel's height, so the offset picks the row by that many
        // thirds.
        wheel.scrollTo(0, row * wheel.getHeight() / 3);
        ((EditText) add.findViewById(R.id.ed_timer_)).setText(name);
        add.findViewById(R.id.btn_add_save).performClick();
        // Hands the saved result to the manager so its list reloads.
        shadowOf(manage).receiveResult(open, shadowOf(add).getResultCode(), null);
        return add;
    }

    private String rows(TimerDB timers) {
        List<String> rows = new ArrayList<>();
        Cursor c = timers.QueryAllTimer(app);
        while (c.moveToNext()) rows.add(c.getInt(0) + " " + c.getString(1) + " " + c.getString(2));
        c.close();
        return rows.toString();
    }

    private int sent(String action) {
        int n = 0;
        // Counts every broadcast the app has sent with this action since the test began.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) if (action.equals(intent.getAction())) n++;
        return n;
    }

}
