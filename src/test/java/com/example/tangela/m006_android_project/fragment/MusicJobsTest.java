/*
 * Runs the music page, the three song lists, the music timer and the play-duration picker against
 * the M006Device, checking both what the screens show and what reaches the device. Most tests
 * start from Host.syncedMain() and then set `at` to whichever screen is on top. view(), text() and
 * click() all look in `at`, so it must move whenever a new screen is built. Device answers come
 * either from the device itself or from answer(), which stores a value under a preference key and
 * sends the broadcast of that name. The last five tests check the frame bytes Write_ble builds,
 * how list frames are split, how id strings become table rows, and how codes map to icons, texts
 * and list names.
 */
package com.example.tangela.m006_android_project.fragment;

import static com.example.tangela.m006_android_project.Host.count;
import static com.example.tangela.m006_android_project.Host.idle;
import static com.example.tangela.m006_android_project.Host.runFor;
import static com.example.tangela.m006_android_project.Host.syncedMain;
import static com.example.tangela.m006_android_project.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;

import com.example.tangela.m006_android_project.MainActivity;
import com.example.tangela.m006_android_project.Host;
import com.example.tangela.m006_android_project.R;
import com.example.tangela.m006_android_project.activity.MusicListActivity;
import com.example.tangela.m006_android_project.activity.MusicTimerActivity;
import com.example.tangela.m006_android_project.activity.PlayMusicTimerActivity;
import com.example.tangela.m006_android_project.ble.Write_ble;
import com.example.tangela.m006_android_project.db.LoveSongsDB;
import com.example.tangela.m006_android_project.db.MorningSongsDB;
import com.example.tangela.m006_android_project.db.NightSongsDB;
import com.example.tangela.m006_android_project.db.SongsDB;
import com.example.tangela.m006_android_project.util.SPUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;

import m006.host.M006Device;

/** The music page, the music lists, the music timer and the play duration, with the M006 stand-in device. */
@RunWith(RobolectricTestRunner.class)
public class MusicJobsTest {
    private Application app;
    private M006Device device;
    /** The screen whose views view(), text() and click() find. */
    private Activity at;
    /**
     * The four song tables, opened once per test; rows added through them are what the screens
     * read.
     */
    private SongsDB songs;
    private LoveSongsDB love;
    private MorningSongsDB morning;
    private NightSongsDB night;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        device = Host.start();
        songs = new SongsDB(app);
        love = new LoveSongsDB(app);
        morning = new MorningSongsDB(app);
        night = new NightSongsDB(app);
    }

    @Test
    public void musicPageShowsAndControlsThePlayer() {
        at = syncedMain();
        click(R.id.main_rl_music);
        // The total time of 03:20 is 200 s, the length the progress bar is scaled to below.
        waitFor(() -> text(R.id.fragment_tv_music_total_time).equals("03:20"));
        assertEquals("Morning Light", text(R.id.fragment_tv_music_current_song));
        SeekBar volume = (SeekBar) view(R.id.fragment_sb_music_voice);
        assertEquals(20, volume.getProgress());
        assertEquals(View.VISIBLE, view(R.id.fragment_iv_loop).getVisibility());

        click(R.id.fragment_music_iv_play);
        waitFor(() -> device.playState() == 0);
        // Ten seconds of play let the device report a position.
        idle(10000);
        waitFor(() -> progress() > 0);
        int played = (int) SPUtils.get(app, "CurrtenPlayTime", 0);
        // Progress is the seconds played as a percentage of 200, so 50 s played gives 25.
        assertEquals(played * 100 / 200, progress());
        // The same seconds in mm:ss form, so 75 gives 01:15.
        assertEquals(String.format("%02d:%02d", played / 60, played % 60), text(R.id.fragment_tv_music_current_time));
        assertTrue(spinning());
        click(R.id.fragment_iv_loop);
        // The loop icon moves the mode on; the device reports mode 2 and the random icon shows.
        waitFor(() -> device.mode() == 2);
        idle(100);
        assertEquals(View.VISIBLE, view(R.id.fragment_iv_random).getVisibility());
        volume.setProgress(12);
        // setProgress alone sends nothing here, so the listener's stop-tracking call is made by
        // hand to send the volume.
        shadowOf(volume).getOnSeekBarChangeListener().onStopTrackingTouch(volume);
        assertEquals(12, device.volume());

        // Each control tap comes more than 3 s after the one before it.
        idle(3100);
        click(R.id.fragment_music_iv_play);
        waitFor(() -> device.playState() == 1);
        idle(100);
        assertFalse(spinning());
        idle(3100);
        click(R.id.fragment_music_iv_play);
        waitFor(() -> device.playState() == 0);
        idle(3100);
        click(R.id.fragment_music_next);
        waitFor(() -> text(R.id.fragment_tv_music_current_song).equals("River Song"));
        assertEquals(2, device.song());
        idle(3100);
        click(R.id.fragment_music_last);
        waitFor(() -> text(R.id.fragment_tv_music_current_song).equals("Morning Light"));
        assertEquals(1, device.song());

        // Two song changes reported at once start one run of the four position queries (E0 07 first).
        runFor(4000);
        // Counts the E0 07 queries made so far, after a quiet 4 s.
        int asked = device.frames(0xE0, 7);
        app.sendBroadcast(new Intent("SongId"));
        app.sendBroadcast(new Intent("SongId"));
        runFor(6000);
        assertEquals(asked + 1, device.frames(0xE0, 7));

        click(R.id.fragment_music_timer);
        assertEquals(MusicTimerActivity.class.getName(), shadowOf(at).getNextStartedActivity().getComponent().getClassName());
        click(R.id.fragment_music_setting);
        assertEquals(MusicListActivity.class.getName(), shadowOf(at).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void musicListsPlayAddDeleteRefreshAndSync() {
        // Before the sync, the device's night list holds song 3 and its morning list holds song 2.
        device.nightList().add(3);
        device.morningList().add(2);
        at = syncedMain();
        ActivityController<MusicListActivity> screen = Robolectric.buildActivity(MusicListActivity.class).setup();
        at = screen.get();
        // The wait ends once the morning table has its one row from the device.
        waitFor(() -> count(morning.QueryAllSong(app)) == 1);
        assertEquals("Quiet Night", name(night.QueryAllSong(app)));
        assertEquals("River Song", name(morning.QueryAllSong(app)));

        ListView all = (ListView) view(R.id.list_all_music);
        assertEquals(3, all.getCount());
        // Tapping a row plays that song, and row 1 is song 2; a second tap on the same row pauses
        // it.
        shadowOf(all).performItemClick(1);
        waitFor(() -> device.playState() == 0);
        assertEquals(2, device.song());
        idle(100);
        // The playing row's icon is marked selected.
        assertTrue(all.getChildAt(1).findViewById(R.id.iv_all_music_item_play).isSelected());
        shadowOf(all).performItemClick(1);
        waitFor(() -> device.playState() == 1);
        // Row 0, which is song 1, added to the love list makes the device's love list [1].
        addToList(all, 0, R.id.rl_repeat_love_music_list);
        assertEquals(Arrays.asList(1), device.loveList());
        assertEquals(str(R.string.love_music_sycn_sucess), toast());

        click(R.id.ly_music_list_title_night);
        idle(100);
        assertTrue(view(R.id.tv_music_list_title_night).isSelected());
        ListView list = (ListView) view(R.id.xListView_night);
        // Child 0 is the pull-down header, so child 1 is the first song.
        View row = list.getChildAt(1);
        assertEquals("Quiet Night", ((TextView) row.findViewById(R.id.tv_item_song_name)).getText().toString());
        int x = list.getWidth() - 10, y = row.getTop() + row.getHeight() / 2;
        // A 200-pixel swipe to the left near the right edge, then a tap at the same point, deletes
        // the song from the table and from the device's night list.
        drag(list, x, y, x - 200, y);
        drag(list, x, y, x, y);
        idle(100);
        assertEquals(0, count(night.QueryAllSong(app)));
        assertEquals(0, device.nightList().size());
        assertEquals(str(R.string.night_music_sycn_sucess), toast());
        // Another part changes the table and says so: the shown list reads it again.
        night.UpdateSong(app, 1, "Morning Bell");
        app.sendBroadcast(new Intent("NightMusicUpdate"));
        idle(100);
        // One song plus the header and the footer.
        assertEquals(1 + 2, list.getCount());

        click(R.id.ly_music_list_title_morning);
        idle(100);
        morning.UpdateSong(app, 3, "Quiet Night");
        // Pulling the morning list down from the top refreshes it; the 2.1 s wait lets the refresh
        // finish and pick up song 3, added just before.
        drag(view(R.id.xListView_morning), 100, 10, 100, 500);
        idle(2100);
        // Two songs, the pull-down header and the load-more footer.
        assertEquals(2 + 2, ((ListView) view(R.id.xListView_morning)).getCount());
        morning.UpdateSong(app, 1, "Morning Bell");
        app.sendBroadcast(new Intent("MorningMusicUpdate"));
        idle(100);
        assertEquals(3 + 2, ((ListView) view(R.id.xListView_morning)).getCount());

        click(R.id.ly_music_list_title_all);
        // Song 2 is deleted locally, so the sync must bring it back from the device.
        songs.DeleteSong(app, 2);
        click(R.id.tv_sync_all_song);
        assertEquals(str(R.string.sync_music), dialogText(R.id.tv_waitting));
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.textView) != null);
        assertEquals(str(R.string.sycn_all_song_success), dialogText(R.id.textView));
        assertEquals("River Song", name(songs.QuerybyId(app, 2)));
        // A later sync that times out says so in the same dialog.
        for (Fragment f : screen.get().getSupportFragmentManager().getFragments()) {
            // Message 1 sent to the fragment's pushHan handler drives the timeout path directly.
            if (f instanceof AllMusicListFragment) ((AllMusicListFragment) f).pushHan.sendEmptyMessage(1);
        }
        idle(100);
        assertEquals(str(R.string.sycn_all_song_fail), dialogText(R.id.textView));

        // Recreated (a configuration change), the screen keeps the three lists it had, one shown.
        at = screen.recreate().get();
        int shown = 0;
        for (Fragment f : screen.get().getSupportFragmentManager().getFragments()) if (f.isVisible()) shown++;
        // Both counts go into one string, so a failure shows both.
        assertEquals("3 1", screen.get().getSupportFragmentManager().getFragments().size() + " " + shown);
    }

    @Test
    public void musicTimerShowsTheDeviceSettingsAndSendsTheChoice() {
        at = syncedMain();
        click(R.id.main_rl_music);
        ActivityController<MusicTimerActivity> timer = Robolectric.buildActivity(MusicTimerActivity.class).setup();
        at = timer.get();
        // The 600 ms let the device's timer settings arrive: off, 07:00, 30 minutes and the love
        // list.
        idle(600);
        assertFalse(view(R.id.tog_music_state).isSelected());
        assertEquals("07:00 30" + str(R.string.minute) + " " + str(R.string.love_music_list),
                text(R.id.tv_play_time) + " " + text(R.id.tv_play_duration) + " " + text(R.id.tv_play_contect));

        click(R.id.ly_play_contect);
        dialog(R.id.rl_repeat_morning_music_list).performClick();
        dialog(R.id.btn_save_music_list).performClick();
        // Choosing the morning list while it holds no song is refused with a toast, and the dialog
        // stays open.
        assertEquals(str(R.string.morning_music_null), toast());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        dialog(R.id.rl_repeat_all_music_list).performClick();
        dialog(R.id.btn_save_music_list).performClick();
        assertEquals(str(R.string.all_music_list), text(R.id.tv_play_contect));

        click(R.id.ly_play_start_time);
        ((NumberPicker) dialog(R.id.start_hour)).setValue(8);
        ((NumberPicker) dialog(R.id.start_min)).setValue(45);
        dialog(R.id.btn_start_play_save).performClick();
        assertEquals("08:45", text(R.id.tv_play_time));
        click(R.id.ly_play_duration);
        idle(100);
        View wheel = dialog(R.id.duration);
        // Scrolls the wheel down by ten thirds of its height, which the assertion expects to
        // select 60 minutes.
        wheel.scrollTo(0, 10 * wheel.getHeight() / 3);
        dialog(R.id.btn_duration_play_save).performClick();
        assertEquals("60" + str(R.string.minute), text(R.id.tv_play_duration));

        click(R.id.tog_music_state);
        click(R.id.music_timer_back);
        // What the device holds is checked after the screen is destroyed: on, 08:45, 3600 s for 60
        // minutes, and list code 0 for all songs.
        timer.pause().stop().destroy();
        idle(100);
        assertEquals(Arrays.toString(new int[]{1, 8, 45, 3600, 0}), Arrays.toString(device.musicTimer()));
        assertEquals(str(R.string.play_music_timer_success), toast());
    }

    @Test
    public void playDurationMarksTheChoiceAndReturnsPresetOrCustomText() {
        // A preset duration is passed in as its own text, here R.string.time2, and its check mark
        // shows.
        Intent start = new Intent(app, PlayMusicTimerActivity.class).putExtra("MusicTimer", str(R.string.time2));
        at = Robolectric.buildActivity(PlayMusicTimerActivity.class, start).setup().get();
        assertEquals(View.VISIBLE, view(R.id.iv_time2).getVisibility());
        click(R.id.rl_time3);
        // Result code 206 carries the chosen text back under PlayMusicTimer.
        assertEquals(206, shadowOf(at).getResultCode());
        assertEquals(str(R.string.time3), shadowOf(at).getResultIntent().getStringExtra("PlayMusicTimer"));

        String hour = str(R.string.hour), minute = str(R.string.minute);
        // A custom text of an hour part and a minute part marks the custom row and fills both
        // pickers.
        at = Robolectric.buildActivity(PlayMusicTimerActivity.class, start.putExtra("MusicTimer", "01" + hour + "30" + minute)).setup().get();
        assertEquals(View.VISIBLE, view(R.id.iv_time_custom).getVisibility());
        click(R.id.rl_time_custom);
        NumberPicker hours = (NumberPicker) view(R.id.custom_hour), minutes = (NumberPicker) view(R.id.custom_min);
        assertEquals("1:30", hours.getValue() + ":" + minutes.getValue());
        hours.setValue(2);
        minutes.setValue(5);
        click(R.id.tv_custom_sure);
        assertEquals(206, shadowOf(at).getResultCode());
        // Both values are written back with two digits, so 2 and 5 become 02 and 05.
        assertEquals("02" + hour + "05" + minute, shadowOf(at).getResultIntent().getStringExtra("PlayMusicTimer"));

        // A custom time with hour 0 or minute 0 comes back without that part.
        for (String[] custom : new String[][]{{"05" + minute, "0:5"}, {"02" + hour, "2:0"}}) {
            at = Robolectric.buildActivity(PlayMusicTimerActivity.class, start.putExtra("MusicTimer", custom[0])).setup().get();
            click(R.id.rl_time_custom);
            assertEquals(custom[1], ((NumberPicker) view(R.id.custom_hour)).getValue() + ":" + ((NumberPicker) view(R.id.custom_min)).getValue());
        }
    }

    // The rules the music jobs rest on.

    @Test
    public void writeBleBuildsPlayVolumeModeAndPositionFrames() {
        Write_ble frames = new Write_ble();
        // Each frame is a header, a length, a command, the payload and an XOR of all the bytes
        // before it. Song id 300 = 0x012C goes low byte first, as 0x2C then 0x01. The length is 3:
        // the command plus two id bytes.
        assertFrame(frames.WritePlaySongId(0xF0, 300), 0xF0, 0x03, 0x01, 0x2C, 0x01, 0xF0 ^ 0x03 ^ 0x01 ^ 0x2C ^ 0x01);
        assertFrame(frames.SetMusicVoice(0xF0, 0x32), 0xF0, 0x02, 0x0C, 0x32, 0xF0 ^ 0x02 ^ 0x0C ^ 0x32);
        assertFrame(frames.SetMusicPlayMode(0xF0, 2), 0xF0, 0x02, 0x0D, 0x02, 0xF0 ^ 0x02 ^ 0x0D ^ 0x02);
        assertFrame(frames.SetMusicPlayCurrentTime(0xF0, 1), 0xF0, 0x02, 0x10, 0x01, 0xF0 ^ 0x02 ^ 0x10 ^ 0x01);
        // With no payload the length is 1, the command alone.
        assertFrame(frames.getbyte(0xF0, 4), 0xF0, 0x01, 0x04, 0xF0 ^ 0x01 ^ 0x04);
    }

    @Test
    public void listFramesSendIdsHighByteFirstInTwentyBytePieces() {
        at = syncedMain();
        // Ten ids from 256 upward use both id bytes, and they fill the device's morning list to
        // ten.
        for (int id = 256; id < 266; id++) {
            songs.UpdateSong(app, id, "Song " + id);
            love.UpdateSong(app, id, "Song " + id);
            device.morningList().add(id);
        }
        at = Robolectric.buildActivity(MusicListActivity.class).setup().get();
        waitFor(() -> count(morning.QueryAllSong(app)) == 10);
        ListView all = (ListView) view(R.id.list_all_music);

        addToList(all, 2, R.id.rl_repeat_love_music_list);
        // The love list sent is song 3 (row 2) ahead of the ten ids already in the love table, 11
        // ids in all.
        assertEquals(Arrays.asList(3, 256, 257, 258, 259, 260, 261, 262, 263, 264, 265), device.loveList());
        // The command byte, the length byte and 22 id bytes make 24 bytes. They are sent as a
        // 20-byte piece and then a 4-byte piece, which is the last write.
        assertEquals(24 - 20, lastWrite().length);
        addToList(all, 0, R.id.rl_repeat_morning_music_list);
        // The morning list already holds ten songs and refuses an eleventh with a toast, so its
        // table stays at 10.
        assertEquals(str(R.string.morning_music_over), toast());
        assertEquals(10, count(morning.QueryAllSong(app)));
        addToList(all, 0, R.id.rl_repeat_night_music_list);
        // The night-list frame for song 1 alone: command 0xB1, length 2, then id 1 as 0, 1, high
        // byte first.
        assertFrame(lastWrite(), 0xB1, 2, 0, 1);
    }

    @Test
    public void idStringsAreCountedAndParsedIntoTheMorningAndNightTables() throws Exception {
        Field counter = MusicListActivity.class.getDeclaredField("counter");
        counter.setAccessible(true);
        // countStr is run from a zeroed static counter field.
        counter.setInt(null, 0);
        // The three dashes in "12-7-300-" give 3, and a string with no dash gives 0.
        assertEquals(3, MusicListActivity.countStr("12-7-300-", "-"));
        assertEquals(0, MusicListActivity.countStr("12", "-"));

        songs.UpdateSong(app, 2, "Two");
        songs.UpdateSong(app, 300, "Three hundred");
        Robolectric.buildActivity(MusicListActivity.class).setup();
        // Only ids with a song in SongsDB are kept: 300 and 2 go in with their names, while 9 has
        // no song.
        answer("NightSongSycn", "300-2-9-");
        assertEquals(2, count(night.QueryAllSong(app)));
        assertEquals("Three hundred", name(night.QuerybyId(app, 300)));
        // In "2-300" only 2 is followed by a dash, and only 2 is kept.
        answer("MorningSongSycn", "2-300");
        assertEquals(1, count(morning.QueryAllSong(app)));
        assertEquals("Two", name(morning.QueryAllSong(app)));
        // An empty string empties the table.
        answer("NightSongSycn", "");
        assertEquals(0, count(night.QueryAllSong(app)));
    }

    @Test
    public void musicPageMapsModesStatesAndErrorsAndNeedsALink() {
        // Built without a saved device, so the page is never linked.
        at = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(R.id.main_rl_music);
        idle(100);
        // For mode 3 the value 7 is sent, a code with no icon of its own, which the page shows as
        // loop, like 0.
        int[] icons = {R.id.fragment_iv_loop, R.id.fragment_iv_order, R.id.fragment_iv_random, R.id.fragment_iv_loop};
        for (int mode = 0; mode < 4; mode++) {
            answer("PlayMode", mode == 3 ? 7 : mode);
            assertEquals(View.VISIBLE, view(icons[mode]).getVisibility());
        }
        // Only state 0 counts as playing: the play button is selected and the disc spins. States 1
        // and 2 stop both.
        for (int state : new int[]{0, 1, 0, 2}) {
            answer("PlayState", state);
            assertEquals(state == 0, view(R.id.fragment_music_iv_play).isSelected());
            assertEquals(state == 0, spinning());
        }
        // Codes 5 and 7 both give please_tf, and -1 is sent as LowBattery instead of SongWrong.
        // Each error also stops play and the disc.
        int[] codes = {1, 5, 6, 7, 9, -1};
        int[] texts = {R.string.song_index_no, R.string.please_tf, R.string.tf_no_song, R.string.please_tf, R.string.spi_o, R.string.lowbattery};
        for (int i = 0; i < codes.length; i++) {
            answer("PlayState", 0);
            assertTrue(spinning());
            answer(codes[i] < 0 ? "LowBattery" : "SongWrong", codes[i]);
            assertFalse(view(R.id.fragment_music_iv_play).isSelected() || spinning());
            assertEquals(str(texts[i]), toast());
        }
        // Song id 4 from SpiPlaySongId shows the R.string.song4 text.
        answer("SpiPlaySongId", 4);
        assertEquals(str(R.string.song4), text(R.id.fragment_tv_music_current_song));

        int toasts = ShadowToast.shownToastCount();
        // While unlinked, each of the five controls shows a toast, and the last one is
        // blue_unconnect.
        for (int id : new int[]{R.id.fragment_music_timer, R.id.fragment_music_last, R.id.fragment_music_iv_play, R.id.fragment_music_next, R.id.fragment_iv_loop}) {
            click(id);
        }
        assertEquals(toasts + 5, ShadowToast.shownToastCount());
        assertEquals(str(R.string.blue_unconnect), toast());
    }

    @Test
    public void musicTimerListCodesMapToListNamesAndLeavingUnlinkedSaysSo() {
        ActivityController<MusicTimerActivity> timer = Robolectric.buildActivity(MusicTimerActivity.class).setup();
        at = timer.get();
        // Codes 0 to 3 name all, love, morning and night; 4 falls back to all.
        int[] names = {R.string.all_music_list, R.string.love_music_list, R.string.morning_music_list, R.string.night_music_list, R.string.all_music_list};
        for (int code = 0; code < names.length; code++) {
            SPUtils.put(app, "MusicTimerList", code);
            answer("MusicTimerState", 1);
            assertEquals(str(names[code]), text(R.id.tv_play_contect));
        }
        timer.pause().stop().destroy();
        // Leaving while unlinked shows the play_music_timer_noconnect toast.
        assertEquals(str(R.string.play_music_timer_noconnect), toast());
    }

    /** A long press on a row of all songs, then the given list and save in the list dialog. */
    private void addToList(ListView all, int row, int list) {
        // The listener is called directly, with the row's child view and the row index as both
        // position and id.
        all.getOnItemLongClickListener().onItemLongClick(all, all.getChildAt(row), row, row);
        dialog(list).performClick();
        dialog(R.id.btn_save_music_list).performClick();
        idle(100);
    }

    /** Stores a value under the key the service uses and sends the broadcast of that name. */
    private void answer(String key, Object value) {
        // The value is stored first, then the broadcast is sent, then 100 ms are given for the
        // receivers to run.
        SPUtils.put(app, key, value);
        app.sendBroadcast(new Intent(key));
        idle(100);
    }

    /** A finger put down at one point, moved to another and lifted. */
    private static void drag(View view, float x0, float y0, float x1, float y1) {
        // Four points: the start, one tenth of the way, the end sent as the last move, and the end
        // again as the lift.
        float[][] points = {{x0, y0}, {x0 + (x1 - x0) / 10, y0 + (y1 - y0) / 10}, {x1, y1}, {x1, y1}};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 4; i++) {
            // Each event takes the current uptime and is recycled after it is dispatched.
            MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), actions[i], points[i][0], points[i][1], 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    private byte[] lastWrite() {
        // The first GATT opened to the device; getLatestWrittenBytes gives the last piece written
        // to it.
        return shadowOf(shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(M006Device.ADDRESS))
                .getBluetoothGatts().get(0)).getLatestWrittenBytes();
    }

    private static void assertFrame(byte[] frame, int... expected) {
        int[] bytes = new int[frame.length];
        // Masking with 0xFF makes each byte compare as 0 to 255, so 0xF0 is 240 rather than -16.
        for (int i = 0; i < frame.length; i++) bytes[i] = frame[i] & 0xFF;
        assertEquals(Arrays.toString(expected), Arrays.toString(bytes));
    }

    private View view(int id) {
        return at.findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private static View dialog(int id) {
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    private static String dialogText(int id) {
        return ((TextView) dialog(id)).getText().toString();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private String str(int id) {
        return app.getString(id);
    }

    private boolean spinning() {
        // A running animation on the disc picture counts as spinning.
        return view(R.id.fragment_music_pic).getAnimation() != null;
    }

    private int progress() {
        return ((SeekBar) view(R.id.fragment_sb_music_progress)).getProgress();
    }

    private static String name(Cursor c) {
        // The move to the first row is not checked, so an empty cursor makes getString throw.
        c.moveToFirst();
        // The name is read from the cursor's last column, whatever the number of columns.
        String name = c.getString(c.getColumnCount() - 1);
        c.close();
        return name;
    }

}
