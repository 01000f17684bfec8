/*
 * Lets the user set up a timed music playback (playlist, start time and duration) and pushes that
 * setup over Bluetooth when the screen closes. Each row opens a dialog that is built once and then
 * reused, and every dialog writes its choice back into a TextView. Those TextViews are the only
 * store of the settings: onDestroy parses them back into numbers for
 * MyApplication.WriteMusicTimer. A "MusicTimerState" broadcast fills the same views from values
 * kept through SPUtils. The Handler, receiver and four song databases are set up in onCreate and
 * init and serve the whole screen.
 */
package com.example.tangela.m006_android_project.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.example.tangela.m006_android_project.R;
import com.example.tangela.m006_android_project.application.MyApplication;
import com.example.tangela.m006_android_project.db.LoveSongsDB;
import com.example.tangela.m006_android_project.db.MorningSongsDB;
import com.example.tangela.m006_android_project.db.NightSongsDB;
import com.example.tangela.m006_android_project.db.SongsDB;
import com.example.tangela.m006_android_project.numberpi.NumberPicker_blue;
import com.example.tangela.m006_android_project.util.MyTimeUtil;
import com.example.tangela.m006_android_project.util.SPUtils;
import com.example.tangela.m006_android_project.util.T;
import com.example.tangela.m006_android_project.view.WheelView;

import java.util.ArrayList;
import java.util.List;

/**
 * 音乐定时播放
 */
public class MusicTimerActivity extends Activity {
    /**
     * Its selected state, not its checked state, is what onDestroy reads to decide whether the
     * timer is on (1) or off (0).
     */
    ToggleButton tog_music_state;//定时开关

    /**
     * Built lazily on the first open and reused afterwards, so the views inside each one keep
     * their last state between opens.
     */
    Dialog MusicListDialog, PlayStartDialog, DurationDialog;
    private RelativeLayout rl_repeat_nothing, rl_repeat_all_music_list, rl_repeat_love_music_list, rl_repeat_morning_music_list, rl_repeat_night_music_list;
    private ImageView iv_repeat_all_music_list, iv_repeat_love_music_list, iv_repeat_morning_music_list, iv_repeat_night_music_list;

    NumberPicker_blue start_hour, start_min;
    int Picker;
    WheelView wheelView;
    List<String> listData;

    /**
     * 0 means the picked playlist has songs, and 1 to 4 name which list (all, love, morning,
     * night) turned out empty. The save button only accepts the choice when this is 0.
     */
    int IsListNull = 0;//所选播放列表是否为空
    /**
     * These views act as the screen's model: dialogs write into them, and onDestroy and the save
     * handlers parse their text back into numbers.
     */
    TextView tv_play_contect, tv_play_time, tv_play_duration;//播放列表、播放开始时间、播放时长
    Context context;
    MyApplication app;
    Handler SendHan;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music_timer);
        context = this;
        app = (MyApplication) getApplication();
        SendHan = new Handler();
        // Reset to false on every entry; the toggle listener sets it to true on any change, so the
        // flag records whether the switch was touched during this visit.
        SPUtils.put(context, "MusicTimerTog", false);
        init();
        // Registered only after init() has bound the views, because onReceive writes straight into
        // them.
        registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
    }

    //初始化
    private void init() {
        tv_play_time = (TextView) findViewById(R.id.tv_play_time);
        tv_play_contect = (TextView) findViewById(R.id.tv_play_contect);
        tv_play_duration = (TextView) findViewById(R.id.tv_play_duration);
        tog_music_state = (ToggleButton) findViewById(R.id.tog_music_state);
        // Mirrors the checked state into the selected state, which onDestroy later reads.
        tog_music_state.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    tog_music_state.setSelected(true);
                } else {
                    tog_music_state.setSelected(false);
                }
                // Stored as true for both on and off changes, not as the new checked value.
                SPUtils.put(context, "MusicTimerTog", true);
            }
        });

        MyApplication.SetMusicPlayCurrentTime(240, 0);
        // Posted 500 ms later on the Handler made in onCreate, so it runs on the main thread after
        // setup has finished rather than inline.
        SendHan.postDelayed(new Runnable() {
            @Override
            public void run() {
                MyApplication.Write_ble(0xb3, 0);
            }
        }, 500);

        // One helper per playlist; the list dialog queries them to find out whether the chosen
        // list is empty.
        songsDB = new SongsDB(context);
        loveSongsDB = new LoveSongsDB(context);
        morningSongsDB = new MorningSongsDB(context);
        nightSongsDB = new NightSongsDB(context);
    }

    SongsDB songsDB;
    LoveSongsDB loveSongsDB;
    MorningSongsDB morningSongsDB;
    NightSongsDB nightSongsDB;

    //按钮点击
    public void MusicTimerBtn(View v) {
        switch (v.getId()) {
            case R.id.music_timer_back:
                finish();
                break;
            case R.id.ly_play_contect://选择播放列表
                MusicListDialog(tv_play_contect.getText().toString());
                break;
            case R.id.ly_play_start_time://设置播放开始时间
                PlayStartDialog(tv_play_time.getText().toString());
                break;
            case R.id.ly_play_duration://设置播放时长
                // Drops the localized minute suffix, so "30" plus the minute string becomes "30"
                // before it reaches the duration dialog.
                PlayDurationDialog(tv_play_duration.getText().toString().split(getResources().getString(R.string.minute))[0]);
                break;
            default:
                break;
        }
    }

    /**
     * 音乐列表选择弹出框
     */
    public void MusicListDialog(final String add_alarm_after_list) {
        // The argument only decides the initial tick when the dialog is first built; later opens
        // show whatever tick the user left.
        if (MusicListDialog == null) {
            View v = LayoutInflater.from(context).inflate(R.layout.dialog_music_list, null);

            rl_repeat_nothing = (RelativeLayout) v.findViewById(R.id.rl_repeat_nothing);
            rl_repeat_all_music_list = (RelativeLayout) v.findViewById(R.id.rl_repeat_all_music_list);
            rl_repeat_love_music_list = (RelativeLayout) v.findViewById(R.id.rl_repeat_love_music_list);
            rl_repeat_morning_music_list = (RelativeLayout) v.findViewById(R.id.rl_repeat_morning_music_list);
            rl_repeat_night_music_list = (RelativeLayout) v.findViewById(R.id.rl_repeat_night_music_list);
            // The "nothing" option is hidden here, so one of the four lists is always the choice.
            rl_repeat_nothing.setVisibility(View.GONE);

            iv_repeat_all_music_list = (ImageView) v.findViewById(R.id.iv_repeat_all_music_list);
            iv_repeat_love_music_list = (ImageView) v.findViewById(R.id.iv_repeat_love_music_list);
            iv_repeat_morning_music_list = (ImageView) v.findViewById(R.id.iv_repeat_morning_music_list);
            iv_repeat_night_music_list = (ImageView) v.findViewById(R.id.iv_repeat_night_music_list);

            // If the text matches none of the four list names, no item starts ticked.
            if (add_alarm_after_list.equals(getResources().getString(R.string.all_music_list))) {
                iv_repeat_all_music_list.setSelected(true);
                iv_repeat_love_music_list.setSelected(false);
                iv_repeat_morning_music_list.setSelected(false);
                iv_repeat_night_music_list.setSelected(false);
            } else if (add_alarm_after_list.equals(getResources().getString(R.string.love_music_list))) {
                iv_repeat_all_music_list.setSelected(false);
                iv_repeat_love_music_list.setSelected(true);
                iv_repeat_morning_music_list.setSelected(false);
                iv_repeat_night_music_list.setSelected(false);
            } else if (add_alarm_after_list.equals(getResources().getString(R.string.morning_music_list))) {
                iv_repeat_all_music_list.setSelected(false);
                iv_repeat_love_music_list.setSelected(false);
                iv_repeat_morning_music_list.setSelected(true);
                iv_repeat_night_music_list.setSelected(false);
            } else if (add_alarm_after_list.equals(getResources().getString(R.string.night_music_list))) {
                iv_repeat_all_music_list.setSelected(false);
                iv_repeat_love_music_list.setSelected(false);
                iv_repeat_morning_music_list.setSelected(false);
                iv_repeat_night_music_list.setSelected(true);
            }

            rl_repeat_all_music_list.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reset first so an earlier empty result does not block this choice. Each
                    // row's handler then counts its table's rows and closes the cursor before
                    // checking the count.
                    IsListNull = 0;
                    iv_repeat_all_music_list.setSelected(true);
                    iv_repeat_love_music_list.setSelected(false);
                    iv_repeat_morning_music_list.setSelected(false);
                    iv_repeat_night_music_list.setSelected(false);
                    Cursor all = songsDB.QueryAllSong(context);
                    int al = all.getCount();
                    all.close();
                    if (al == 0) {
                        IsListNull = 1;
                    }
                }
            });
            rl_repeat_love_music_list.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    IsListNull = 0;
                    iv_repeat_all_music_list.setSelected(false);
                    iv_repeat_love_music_list.setSelected(true);
                    iv_repeat_morning_music_list.setSelected(false);
                    iv_repeat_night_music_list.setSelected(false);
                    Cursor l = loveSongsDB.QueryAllSong(context);
                    int lovelength = l.getCount();
                    l.close();
                    if (lovelength == 0) {
                        IsListNull = 2;
                    }
                }
            });
            rl_repeat_morning_music_list.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    IsListNull = 0;
                    iv_repeat_all_music_list.setSelected(false);
                    iv_repeat_love_music_list.setSelected(false);
                    iv_repeat_morning_music_list.setSelected(true);
                    iv_repeat_night_music_list.setSelected(false);
                    Cursor m = morningSongsDB.QueryAllSong(context);
                    int mor = m.getCount();
                    m.close();
                    if (mor == 0) {
                        IsListNull = 3;
                    }
                }
            });
            rl_repeat_night_music_list.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    IsListNull = 0;
                    iv_repeat_all_music_list.setSelected(false);
                    iv_repeat_love_music_list.setSelected(false);
                    iv_repeat_morning_music_list.setSelected(false);
                    iv_repeat_night_music_list.setSelected(true);
                    Cursor n = nightSongsDB.QueryAllSong(context);
                    int night = n.getCount();
                    n.close();
                    if (night == 0) {
                        IsListNull = 4;
                    }
                }
            });

            v.findViewById(R.id.btn_save_music_list).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // With 0 the ticked list's name is copied to the view and the dialog closes.
                    // With 1 to 4 a toast names the empty list and the dialog stays open.
                    switch (IsListNull) {
                        case 0:
                            if (iv_repeat_all_music_list.isSelected()) {
                                tv_play_contect.setText(getResources().getString(R.string.all_music_list));
                            } else if (iv_repeat_love_music_list.isSelected()) {
                                tv_play_contect.setText(getResources().getString(R.string.love_music_list));
                            } else if (iv_repeat_morning_music_list.isSelected()) {
                                tv_play_contect.setText(getResources().getString(R.string.morning_music_list));
                            } else if (iv_repeat_night_music_list.isSelected()) {
                                tv_play_contect.setText(getResources().getString(R.string.night_music_list));
                            }

                            MusicListDialog.dismiss();
                            break;
                        case 1:
                            T.showLong(context, getResources().getString(R.string.all_music_list_null));
                            break;
                        case 2:
                            T.showLong(context, getResources().getString(R.string.love_music_null));
                            break;
                        case 3:
                            T.showLong(context, getResources().getString(R.string.morning_music_null));
                            break;
                        case 4:
                            T.showLong(context, getResources().getString(R.string.night_music_null));
                            break;
                        default:
                            break;
                    }


                }
            });

            MusicListDialog = new Dialog(context, R.style.WarmRemindDialog);
            MusicListDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            MusicListDialog.setContentView(v);
            MusicListDialog.setCanceledOnTouchOutside(false);
            MusicListDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    }
                    return false;
                }
            });
            Window window = MusicListDialog.getWindow();
            window.setGravity(Gravity.CENTER);
            WindowManager.LayoutParams lp = window.getAttributes();
            // Makes the dialog 100 pixels narrower than the screen, centred; the other two dialogs
            // use the same sizing.
            lp.width = window.getWindowManager().getDefaultDisplay().getWidth() - 100;
            window.setAttributes(lp);
        }
        MusicListDialog.show();
    }

    /**
     * 播放开始时间弹出框
     */
    private void PlayStartDialog(final String start_time) {

        if (PlayStartDialog == null) {
            View v = LayoutInflater.from(context).inflate(R.layout.dialog_paly_start_time, null);
            start_hour = (NumberPicker_blue) v.findViewById(R.id.start_hour);
            start_min = (NumberPicker_blue) v.findViewById(R.id.start_min);

            start_hour.setMaxValue(23);
            start_hour.setMinValue(0);
            start_hour.setFocusable(true);
            // Expects "HH:MM" text, so "07:30" gives hour 7 and minute 30. Text without a colon or
            // digits throws before the dialog is shown.
            start_hour.setValue(Integer.valueOf(start_time.split(":")[0])); //选择时间项
            start_hour.setFocusableInTouchMode(true);
            start_min.setMaxValue(59);
            start_min.setMinValue(0);
            start_min.setFocusable(true);
            start_min.setFocusableInTouchMode(true);
            start_min.setValue(Integer.valueOf(start_time.split(":")[1])); //选择时间项

            v.findViewById(R.id.btn_start_play_save).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Writes the picked hour and minute back as "H:M" text, each passed through
                    // MyTimeUtil.PutoffZerotiInt, which is the form onDestroy later splits on the
                    // colon.
                    tv_play_time.setText(MyTimeUtil.PutoffZerotiInt(start_hour.getValue()) + ":" + MyTimeUtil.PutoffZerotiInt(start_min.getValue()));
                    PlayStartDialog.dismiss();
                }
            });
            PlayStartDialog = new Dialog(context, R.style.WarmRemindDialog);
            PlayStartDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            PlayStartDialog.setContentView(v);
            PlayStartDialog.setCanceledOnTouchOutside(false);
            PlayStartDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    }
                    return false;
                }
            });
            Window window = PlayStartDialog.getWindow();
            window.setGravity(Gravity.CENTER);
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = window.getWindowManager().getDefaultDisplay().getWidth() - 100;
            window.setAttributes(lp);
        }
        PlayStartDialog.show();

    }

    /**
     * 播放时长弹出框
     */
    private void PlayDurationDialog(String duration_time) {
        if (DurationDialog == null) {
            View v = LayoutInflater.from(context).inflate(R.layout.dialog_paly_duration_time, null);
            wheelView = (WheelView) v.findViewById(R.id.duration);
            List<String> listData = new ArrayList<>();
            // Makes 23 entries from 10 to 120 minutes in steps of 5, with j tracking each entry's
            // index. For example, a current value of 30 matches when j is 4, so the wheel starts
            // on the fifth item. A value off the 5-minute grid selects nothing.
            for (int i = 10, j = 0; i <= 120; i += 5, j++) {
                listData.add("" + i);
                // A text that is not numeric throws NumberFormatException here on the first open.
                if (Integer.valueOf(duration_time) == i) {
                    wheelView.setSeletion(j);
                }
            }

            wheelView.setItems(listData);
            v.findViewById(R.id.btn_duration_play_save).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Adds the minute suffix back, since onDestroy and the next open both split on
                    // it.
                    tv_play_duration.setText(wheelView.getSeletedItem() + getResources().getString(R.string.minute));
                    DurationDialog.dismiss();
                }
            });

            DurationDialog = new Dialog(context, R.style.WarmRemindDialog);
            DurationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            DurationDialog.setContentView(v);
            DurationDialog.setCanceledOnTouchOutside(false);
            DurationDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    }
                    return false;
                }
            });
            Window window = DurationDialog.getWindow();
            window.setGravity(Gravity.CENTER);
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = window.getWindowManager().getDefaultDisplay().getWidth() - 100;
            window.setAttributes(lp);
        }
        DurationDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the pair 6/206 is handled, and it replaces the duration text with the returned
        // "PlayMusicTimer" extra as is.
        if (requestCode == 6 && resultCode == 206) {
            String PlayMusicTimer = data.getStringExtra("PlayMusicTimer");
            tv_play_duration.setText(PlayMusicTimer);
        }
    }

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("MusicTimerState")) {
                // All fields come from values kept through SPUtils, with 0 as the default for any
                // missing key. The value 1 means the timer is on.
                int MusicTimerState = Integer.valueOf(SPUtils.get(context, "MusicTimerState", 0).toString());//定时器是否打开

                if (MusicTimerState == 1) {
                    // Both states are set because the toggle's checked state drives its listener
                    // and its selected state is what onDestroy reads.
                    tog_music_state.setChecked(true);
                    tog_music_state.setSelected(true);
                } else {
                    tog_music_state.setChecked(false);
                    tog_music_state.setSelected(false);
                }

                tv_play_time.setText(MyTimeUtil.PutoffZero(SPUtils.get(context, "MusicTimerStartHour", 0).toString()) + ":" + MyTimeUtil.PutoffZero(SPUtils.get(context, "MusicTimerStartMin", 0).toString()));
                int seco = Integer.valueOf(SPUtils.get(context, "MusicTimerPlaySecond", 0).toString());
                Log.e("musicTimer", "==onReceive==seco=" + seco + "---" + Integer.valueOf(SPUtils.get(context, "MusicTimerList", 0).toString()));
                // Stored as seconds and shown as whole minutes, so 1800 becomes 30 and 1830 also
                // becomes 30.
                tv_play_duration.setText(MyTimeUtil.PutoffZerotiInt(seco / 60) + getResources().getString(R.string.minute));//分钟数
                // The stored number 0 to 3 maps back to a list name through GetPlayMusicList.
                tv_play_contect.setText(GetPlayMusicList(Integer.valueOf(SPUtils.get(context, "MusicTimerList", 0).toString())));
            }
        }
    };

    // 广播过滤器
    private static IntentFilter makeGattUpdateIntentFilter() {
        // Listens only for the custom "MusicTimerState" action that onReceive checks.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("MusicTimerState");
        return intentFilter;
    }

    private int[] id;
    private int[] name;

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Turns the shown minutes into seconds: "30" plus the minute suffix becomes 30 and then
        // 1800.
        int second = Integer.valueOf(tv_play_duration.getText().toString().split(getResources().getString(R.string.minute))[0]) * 60;
        int music_state = 0;
        if (tog_music_state.isSelected())
            music_state = 1;

        Log.e("musictimer", "=onDestroy=second==" + second + "==music_state====" + music_state + "-lists--" + SetPlayMusicLists(tv_play_contect.getText().toString()));
        if (!tv_play_time.getText().toString().equals(getResources().getString(R.string.close))) {
            // The timer is sent only when MyApplication.right_ble is set and the stored connection
            // text equals the connected string; otherwise a toast reports that nothing was sent.
            // The single | makes both sides run every time.
            if (MyApplication.right_ble == null | !SPUtils.get(context, "M006_tv_contect", getResources().getString(R.string.tv_contect)).toString().equals(getResources().getString(R.string.tv_contected))) {
                T.showShort(context, getResources().getString(R.string.play_music_timer_noconnect));
            } else {
                // Sends the on/off flag, start hour and minute split from the "H:M" text, the
                // duration in seconds and the list code 0 to 3.
                MyApplication.WriteMusicTimer(0xAF, music_state,
                        Integer.valueOf(tv_play_time.getText().toString().split(":")[0].toString()),
                        Integer.valueOf(tv_play_time.getText().toString().split(":")[1].toString()),
                        second, SetPlayMusicLists(tv_play_contect.getText().toString()));
            }


        }
        if (mGattUpdateReceiver != null) {
            // Unregistering stops broadcasts from reaching views of a screen that is being
            // destroyed.
            unregisterReceiver(mGattUpdateReceiver);
        }
        if (SendHan != null) {
            SendHan = null;
        }

    }

    /**
     * 字符串的播放时间转数组
     */
    private int[] SetPlaytime(String time) {
        // Turns a duration label into {hours, minutes}. The close label gives {0,0}, and the three
        // preset labels give {0,30}, {1,0} and {2,0}. Any other text is split on the hour and
        // minute strings, so "1" + hour + "15" + minute gives {1,15}.
        int[] hour = new int[2];
        if (time.equals(getResources().getString(R.string.close))) {
            hour[0] = 0;
            hour[1] = 0;
        } else if (time.equals(getResources().getString(R.string.time1))) {
            hour[0] = 0;
            hour[1] = 30;
        } else if (time.equals(getResources().getString(R.string.time2))) {
            hour[0] = 1;
            hour[1] = 0;
        } else if (time.equals(getResources().getString(R.string.time3))) {
            hour[0] = 2;
            hour[1] = 0;
        } else {
            hour[0] = Integer.valueOf(time.split(getResources().getString(R.string.hour))[0].toString());
            hour[1] = Integer.valueOf(time.split(getResources().getString(R.string.hour))[1].toString().split(getString(R.string.minute))[0]);
        }
        return hour;
    }

    /**
     * 播放列表字符串转数字
     */
    private int SetPlayMusicLists(String m) {
        // Maps a list name to the code sent to the device: all 0, love 1, morning 2, night 3.
        // Unknown text also gives 0.
        int p = 0;
        if (m.equals(getResources().getString(R.string.all_music_list))) {
            p = 0;
        } else if (m.equals(getResources().getString(R.string.love_music_list))) {
            p = 1;
        } else if (m.equals(getResources().getString(R.string.morning_music_list))) {
            p = 2;
        } else if (m.equals(getResources().getString(R.string.night_music_list))) {
            p = 3;
        }
        return p;
    }

    /**
     * Reverse of SetPlayMusicLists; any code outside 0 to 3 falls back to the all-music name.
     */
    private String GetPlayMusicList(int p) {
        String playm = getResources().getString(R.string.all_music_list);
        switch (p) {
            case 0:
                playm = getResources().getString(R.string.all_music_list);
                break;
            case 1:
                playm = getResources().getString(R.string.love_music_list);
                break;
            case 2:
                playm = getResources().getString(R.string.morning_music_list);
                break;
            case 3:
                playm = getResources().getString(R.string.night_music_list);
                break;
            default:

                break;
        }
        return playm;
    }
}
