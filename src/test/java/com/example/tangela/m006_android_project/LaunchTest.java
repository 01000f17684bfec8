/*
 * Checks the launch path under Robolectric. The splash screen shows the English background and,
 * after its delay, starts MainActivity and finishes. On the main screen, tapping a tab or swiping
 * the pager moves the page and the tab highlight together, and the Bluetooth and settings icons
 * start their screens.
 */
package com.example.tangela.m006_android_project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import com.example.tangela.m006_android_project.activity.BlueActivity;
import com.example.tangela.m006_android_project.activity.SettingActivity;
import com.example.tangela.m006_android_project.activity.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** The launch and the main screen: the splash opens the main screen, whose tabs and icons lead on. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void splashFadesInEnglishBackgroundThenOpensMain() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // getCreatedFromResId gives the resource the background drawable was loaded from, so this
        // checks which image was chosen.
        assertEquals(R.mipmap.activity_weclome_en,
                shadowOf(welcome.findViewById(R.id.ly_welcome_bg).getBackground()).getCreatedFromResId());

        // The splash starts the main screen from posted work, so the main looper's clock is
        // advanced 1600 ms before the started intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertEquals(MainActivity.class.getName(), started(welcome));
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void mainTabsSwitchPagesAndIconsOpenScreens() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = main.findViewById(R.id.m_view_pager);

        // Tapping the music tab moves the pager to page 2 and selects only that tab's icon.
        main.findViewById(R.id.main_rl_music).performClick();
        assertEquals(2, pager.getCurrentItem());
        assertTrue(main.findViewById(R.id.main_iv_music).isSelected());
        assertFalse(main.findViewById(R.id.main_iv_alarm).isSelected());

        // Changing the page directly also moves the highlight, here to the timer tab's text.
        pager.setCurrentItem(1);
        assertTrue(main.findViewById(R.id.main_tv_timer).isSelected());
        assertFalse(main.findViewById(R.id.main_tv_music).isSelected());

        main.findViewById(R.id.main_blue).performClick();
        assertEquals(BlueActivity.class.getName(), started(main));
        main.findViewById(R.id.main_setting).performClick();
        assertEquals(SettingActivity.class.getName(), started(main));
    }

    private static String started(Activity from) {
        // getNextStartedActivity removes the intent it returns, so successive calls check
        // successive starts; if nothing was started it returns null and this throws.
        return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
    }
}
