/*
 * Drives a music screen for a Bluetooth player reached through MyApplication: taps become calls on
 * app, and the device's replies arrive as broadcasts whose values the receiver reads back from
 * SPUtils to update the title, times, progress, volume, mode icons and spinning cover. Three
 * java.util.Timer fields feed numbered steps into Handlers, which run each step on the thread that
 * created the fragment: SendHan runs an eight-step sequence of calls after each onStart,
 * hanPlayrun a five-step sequence after playback or track changes, and the shared timer field
 * delays single writes by 100 ms. The isEnable flag is cleared by a tap and restored by han about
 * three seconds later, so repeated taps cannot send overlapping commands. app.IsAnimationPlay is
 * state shared with the application object that keeps the cover rotation from being started twice.
 * onCreateView must run first, since it sets context and app and registers the receiver that
 * onDestroy removes.
 */
package com.example.tangela.m006_android_project.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.example.tangela.m006_android_project.R;
import com.example.tangela.m006_android_project.activity.MusicListActivity;
import com.example.tangela.m006_android_project.activity.MusicTimerActivity;
import com.example.tangela.m006_android_project.application.MyApplication;
import com.example.tangela.m006_android_project.db.SongsDB;
import com.example.tangela.m006_android_project.util.MyTimeUtil;
import com.example.tangela.m006_android_project.util.SPUtils;
import com.example.tangela.m006_android_project.util.T;
import com.example.tangela.m006_android_project.util.Utils;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class MusicFragment extends Fragment implements View.OnClickListener {

    /**
     * Set in onCreateView from getContext(); it is used to read SPUtils values, show toasts, start
     * activities and register and unregister the receiver, so it is null until the view is
     * created.
     */
    Context context;
    /**
     * The application object, cast in onCreateView; every Bluetooth call goes through it, and its
     * IsAnimationPlay flag is shared with the rotation code below.
     */
    MyApplication app;
    //定时
    ImageView fragment_music_timer;
    //上一曲
    ImageView fragment_music_last;
    //下一曲
    ImageView fragment_music_next;
    //设置
    ImageView fragment_music_setting;
    //音乐图片
    ImageView fragment_music_pic;
    //播放暂停
    ImageView fragment_music_iv_play;
    //播放暂停背景
    ImageView fragment_music_p;
    //随机播放
    ImageView fragment_iv_random;
    //循环播放
    ImageView fragment_iv_loop;
    //顺序播放
    ImageView fragment_iv_order;
    //当前播放的歌曲名
    TextView fragment_tv_music_current_song;
    //当前播放的歌曲时间
    TextView fragment_tv_music_current_time;
    //当前歌曲总时间
    TextView fragment_tv_music_total_time;
    //声音
    SeekBar fragment_sb_music_voice;
    /**
     * Last progress reported by the volume bar; it is written to the device only when the finger
     * lifts, so one drag sends one value instead of one per step.
     */
    int sb_music_voice_progress;
    //进度
    SeekBar fragment_sb_music_progress;
    /**
     * Track length in seconds, shown as minutes and seconds and used as the divisor for the
     * progress percentage; zero means unknown and leaves the progress bar at 0.
     */
    int totalTime = 0;//当前歌曲总时长

    /**
     * Holds only the most recent 100 ms delayed write started by a button; each tap replaces it,
     * and onPause cancels whichever one it holds at that moment.
     */
    Timer timer;
    /**
     * Cleared by the play, previous, next and mode buttons and set back by han, so while false
     * those buttons ignore taps. The timer and settings buttons do not check it.
     */
    boolean isEnable = true;//按钮是否可以继续点击
    /**
     * Picks which cover image to show when the track changes.
     */
    Random generator;
    /**
     * Cover pictures; callers use nextInt(images.length - 1), which with four entries returns 0, 1
     * or 2, so only the first three indices are ever chosen.
     */
    final int[] images = new int[]{
            R.mipmap.music_pic1,
            R.mipmap.music_pic2,
            R.mipmap.music_pic3,
            R.mipmap.music_pic3
    };

    //获取播放状态的定时器
    Timer timerGetPlayRun;

    //获取歌曲信息的定时器
    Timer timerGetSongInfo;

    /**
     * Step counter for the hanPlayrun sequence: -1 means idle, and each timer tick raises it by
     * one and posts it as the message code.
     */
    int PlaySendId = -1;

    //handler 实现定时器的功能
    Handler SendHan = new Handler() {
        // Runs one step of the sequence started in onStart; the timer thread only raises SendId
        // and posts the number here, so the app calls run on this handler's thread. Steps 0 to 6
        // each make one call and step 7 stops the timer and resets SendId to -1. Codes above 7
        // match no case and do nothing.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Log.e("tag", "---MusicFragment--SendHan-" + msg.what);
            switch (msg.what) {
                case 0:
                    app.SetMusicPlayCurrentTime(240, 0);
                    break;
                case 1:
                    app.Write_ble(224, 7);
                    break;
                case 2:
                    app.Write_ble(224, 3);
                    break;
                case 3:
                    app.Write_ble(224, 4);
                    break;
                case 4:
                    app.Write_ble(224, 5);
                    break;
                case 5:
                    app.Write_ble(224, 2);
                    break;
                case 6:
                    app.SetMusicPlayCurrentTime(240, 1);
                    break;
                case 7:
                    Log.e("tag", "---MusicFragment--onStart--=7--" + SendId+"===="+timerGetSongInfo);
                    if (timerGetSongInfo != null){
                        timerGetSongInfo.cancel();
                    }
                    SendId = -1;
                    break;
            }
        }
    };
    /**
     * Step counter for the SendHan sequence; it starts at -1 so the first tick sends step 0, and
     * it is reset by step 7 and by onPause.
     */
    int SendId = -1;
    /**
     * Only message 0 is handled: it posts a runnable that sets isEnable back to true three seconds
     * after the message is processed. Other codes are ignored.
     */
    Handler han = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                //3秒后，再次标志已经完成响应
                case 0:
                    han.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            isEnable = true;
                            Log.e("MusicFragment", "===han=isEnable====" + isEnable);
                        }
                    }, 3000);
                    break;
            }
        }
    };

    //动画控制hadler
    Handler hanSetAnimation = new Handler() {
        // Message 0 shows the playing state and starts the cover spin unless app.IsAnimationPlay
        // says it is already running, so repeated play notices do not restart it; message 1 stops
        // the spin, shows the paused overlay image and clears the flag. Both refresh the previous
        // and next icons from the play button's selected state, so senders set that state before
        // posting.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                //启动动画
                case 0:
                    SetNextLastMusicbg();
                    Log.e("tag", "----MusicFragment-----hanSetAnimation-0-app.IsAnimationPlay--" + app.IsAnimationPlay);
                    if (!app.IsAnimationPlay) {
                        SetAnimation();
                    }
                    break;
                //停止动画
                case 1:
                    fragment_music_pic.clearAnimation();
                    fragment_music_p.setImageResource(R.mipmap.music_p2);
                    SetNextLastMusicbg();
                    app.IsAnimationPlay = false;
                    break;
            }
        }
    };

    /**
     * Sets context and app before init because init and the handlers read both; the receiver is
     * registered only after init, so no broadcast reaches views that have not been found yet. It
     * stays registered until onDestroy.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with a null parent, so the root element's layout parameters are not resolved
        // against a container.
        View v = inflater.inflate(R.layout.fragment_music, null);
        context = getContext();
        app = (MyApplication) getActivity().getApplication();
        generator = new Random();
        init(v);
        context.registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        return v;
    }

    /**
     * Starts the song-info sequence each time the fragment becomes visible: the first tick comes
     * 1000 ms later and then every 500 ms, so steps 0 to 7 go out at 1.0, 1.5, and so on up to 4.5
     * s, after which SendHan step 7 cancels the timer. A new Timer is created each time because a
     * cancelled Timer cannot be scheduled again.
     */
    @Override
    public void onStart() {
        super.onStart();
        //启动定时器，定时执行变更序号的任务。
        timerGetSongInfo = new Timer();
        timerGetSongInfo.schedule(new TimerTask() {
            @Override
            public void run() {
                //下一个要发送的内容序号
                SendId++;
                // The counter is raised on the timer thread, but the call it selects runs on
                // SendHan's thread.
                SendHan.sendEmptyMessage(SendId);
            }
        }, 1000, 500);
    }

    /**
     * Finds every view and attaches listeners, then restores the last known track length, mode,
     * play state and volume from SPUtils so the screen matches the device before any broadcast
     * arrives. With nothing stored the defaults are length 0, mode 0 (loop icon), state 2 (paused)
     * and volume 0.
     */
    private void init(View v) {
        //定时
        fragment_music_timer = (ImageView) v.findViewById(R.id.fragment_music_timer);
        fragment_music_timer.setOnClickListener(this);
        //上一曲
        fragment_music_last = (ImageView) v.findViewById(R.id.fragment_music_last);
        fragment_music_last.setOnClickListener(this);
        //下一曲
        fragment_music_next = (ImageView) v.findViewById(R.id.fragment_music_next);
        fragment_music_next.setOnClickListener(this);
        //设置
        fragment_music_setting = (ImageView) v.findViewById(R.id.fragment_music_setting);
        fragment_music_setting.setOnClickListener(this);
        //音乐图片
        fragment_music_pic = (ImageView) v.findViewById(R.id.fragment_music_pic);
        fragment_music_iv_play = (ImageView) v.findViewById(R.id.fragment_music_iv_play);
        fragment_music_iv_play.setOnClickListener(this);
        fragment_music_p = (ImageView) v.findViewById(R.id.fragment_music_p);
        // Starts in the unselected, paused look; selected is used throughout as the playing flag.
        fragment_music_iv_play.setSelected(false);
        //循环播放
        fragment_iv_loop = (ImageView) v.findViewById(R.id.fragment_iv_loop);
        fragment_iv_loop.setOnClickListener(this);
        //随机播放
        fragment_iv_random = (ImageView) v.findViewById(R.id.fragment_iv_random);
        fragment_iv_random.setOnClickListener(this);
        //顺序播放
        fragment_iv_order = (ImageView) v.findViewById(R.id.fragment_iv_order);
        fragment_iv_order.setOnClickListener(this);
        //当前播放的歌曲
        fragment_tv_music_current_song = (TextView) v.findViewById(R.id.fragment_tv_music_current_song);
        // Selecting the title lets it scroll if the layout uses marquee ellipsizing, since a
        // marquee only runs on a selected view.
        fragment_tv_music_current_song.setSelected(true);
        //当前播放的歌曲时间
        fragment_tv_music_current_time = (TextView) v.findViewById(R.id.fragment_tv_music_current_time);
        //当前歌曲总时间
        fragment_tv_music_total_time = (TextView) v.findViewById(R.id.fragment_tv_music_total_time);
        // For example a stored length of 215 gives 215 / 60 = 3 and 215 % 60 = 35, each passed
        // through MyTimeUtil.PutoffZerotiInt before being joined with a colon.
        totalTime = Integer.valueOf(SPUtils.get(context, "PlaySize", 0).toString());
        fragment_tv_music_total_time.setText(MyTimeUtil.PutoffZerotiInt(totalTime / 60) + ":" + MyTimeUtil.PutoffZerotiInt(totalTime % 60));

        //声音
        fragment_sb_music_voice = (SeekBar) v.findViewById(R.id.fragment_sb_music_voice);
        fragment_sb_music_voice.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                sb_music_voice_progress = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                app.WriteMusicVoice(240, sb_music_voice_progress);
            }
        });

        //进度
        fragment_sb_music_progress = (SeekBar) v.findViewById(R.id.fragment_sb_music_progress);
        // Returning true consumes every touch, so the user cannot drag the progress bar; only the
        // CurrtenPlayTime broadcast moves it.
        fragment_sb_music_progress.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                //使进度条不能由手控制
                return true;
            }
        });

        // These setters also post animation messages, so the views used by hanSetAnimation must
        // already be assigned above.
        SetMusicMode(Integer.valueOf(SPUtils.get(context, "PlayMode", 0).toString()));
        SetMusicState(Integer.valueOf(SPUtils.get(context, "PlayState", 2).toString()));
        fragment_sb_music_voice.setProgress(Integer.valueOf(SPUtils.get(context, "PlayVoice", 0).toString()));

        // Treated as disconnected when app.right_ble is null or the stored connection text differs
        // from the connected string; with nothing stored the default is the not-connected string.
        // The single | evaluates both sides every time. When disconnected, the screen is forced to
        // paused whatever play state was restored above.
        if (app.right_ble == null | !SPUtils.get(context, "M006_tv_contect", getResources().getString(R.string.tv_contect)).toString().equals(getResources().getString(R.string.tv_contected))) {
            fragment_music_iv_play.setSelected(false);
            fragment_music_pic.clearAnimation();
            fragment_music_p.setImageResource(R.mipmap.music_p2);
            SetNextLastMusicbg();
        }

    }

    /**
     * Every button except settings repeats the same connection check and shows a toast instead of
     * acting when it fails. Play, previous, next and the three mode buttons then also need
     * isEnable, and previous and next also need the play button to be selected, so they do nothing
     * while paused.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            //定时
            case R.id.fragment_music_timer:
                if (app.right_ble == null | !SPUtils.get(context, "M006_tv_contect", getResources().getString(R.string.tv_contect)).toString().equals(getResources().getString(R.string.tv_contected))) {
                    T.showShort(context, getResources().getString(R.string.blue_unconnect));
                } else {
                    //防止快速点击
                    if (Utils.isFastClick())
                        context.startActivity(new Intent(context, MusicTimerActivity.class));
                }
                break;
            //上一曲
            case R.id.fragment_music_last:
                if (app.right_ble == null | !SPUtils.get(context, "M006_tv_contect", getResources().getString(R.string.tv_contect)).toString().equals(getResources().getString(R.string.tv_contected))) {
                    T.showShort(context, getResources().getString(R.string.blue_unconnect));
                } else {
                    if (fragment_music_iv_play.isSelected()) {
                        if (isEnable) {
                            isEnable = false;
                            //更换图片
                            fragment_music_pic.setImageResource(images[generator.nextInt(images.length - 1)]);
                            //选择上一首歌曲
                            new Thread(getPlayRunlast).start();
                            //防抖
                            han.sendEmptyMessage(0);
                        }
                    }
                }
                break;
            //播放暂停
            case R.id.fragment_music_iv_play:
                if (app.right_ble == null | !SPUtils.get(context, "M006_tv_contect", getResources().getString(R.string.tv_contect)).toString().equals(getResources().getString(R.string.tv_contected))) {
                    T.showShort(context, getResources().getString(R.string.blue_unconnect));
                } else {
                    if (isEnable) {
                        isEnable = false;
                        Log.e("MusicFragment", "===button=isEnable====" + isEnable);
                        // Selected means playing, so this branch pauses: the UI switches to paused
                        // at once, and the pause write follows on a timer thread 100 ms after
                        // SetMusicPlayCurrentTime(240, 0).
                        if (fragment_music_iv_play.isSelected()) {
                            fragment_music_iv_play.setSelected(false);
                            fragment_music_pic.clearAnimation();
                            fragment_music_p.setImageResource(R.mipmap.music_p2);
                            app.SetMusicPlayCurrentTime(240, 0);
                            timer = new Timer();
                            timer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    app.Write_ble(240, 4);
                                }
                            }, 100);
                        } else {
                            // Play branch: the spin starts through hanSetAnimation, and the
                            // delayed task sends the song number stored as TFPlaySongId, or 1 when
                            // none is stored.
                            fragment_music_iv_play.setSelected(true);
                            hanSetAnimation.sendEmptyMessage(0);
                            app.SetMusicPlayCurrentTime(240, 0);
                            timer = new Timer();
                            timer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    Log.e("MusicFragment", "==play=button=TFPlaySongId====" + Integer.valueOf(SPUtils.get(context, "TFPlaySongId", 1).toString()));
                                    app.WritePlaySongId(240, Integer.valueOf(SPUtils.get(context, "TFPlaySongId", 1).toString()));
                                }
                            }, 100);
                            // Runs right away, before the delayed song write, and sends the mode
                            // of whichever single mode icon is visible.
                            WritePlayState(fragment_iv_loop.getVisibility(), fragment_iv_random.getVisibility(), fragment_iv_order.getVisibility());
                        }
                        // Starts the three-second re-enable for both branches; the previous and
                        // next icons are refreshed because the selected state just changed.
                        han.sendEmptyMessage(0);
                        SetNextLastMusicbg();
                    }
                }
                Log.e("MusicFragment", "===button=isEnable==2==" + isEnable);
                break;
            //下一曲
            case R.id.fragment_music_next:
                if (app.right_ble == null | !SPUtils.get(context, "M006_tv_contect", getResources().getString(R.string.tv_contect)).toString().equals(getResources().getString(R.string.tv_contected))) {
                    T.showShort(context, getResources().getString(R.string.blue_unconnect));
                } else {
                    if (fragment_music_iv_play.isSelected()) {
                        if (isEnable) {
                            isEnable = false;
                            //更换图片
                            fragment_music_pic.setImageResource(images[generator.nextInt(images.length - 1)]);
                            //选择下一首歌曲
                            new Thread(getPlayRunNext).start();
                            //防抖
                            han.sendEmptyMessage(0);
                        }
                    }
                }
                break;
            //设置
            case R.id.fragment_music_setting:
                // Opens the song list without the connection check or the isEnable lock.
                startActivity(new Intent(context, MusicListActivity.class));
                break;
            //循环播放
            case R.id.fragment_iv_loop:
                if (app.right_ble == null | !SPUtils.get(context, "M006_tv_contect", getResources().getString(R.string.tv_contect)).toString().equals(getResources().getString(R.string.tv_contected))) {
                    T.showShort(context, getResources().getString(R.string.blue_unconnect));
                } else {
                    if (isEnable) {
                        isEnable = false;
                        // The mode buttons form a cycle in which each tap shows the next icon and
                        // writes that icon's mode: loop to random (2), random to order (1), order
                        // to loop (0). Icons are hidden with GONE here but with INVISIBLE in
                        // SetMusicMode; WritePlayState counts both as not visible.
                        fragment_iv_random.setVisibility(View.VISIBLE);
                        fragment_iv_loop.setVisibility(View.GONE);
                        fragment_iv_order.setVisibility(View.GONE);
                        app.SetMusicPlayCurrentTime(240, 0);
                        timer = new Timer();
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                app.WriteMusicPlayMode(240, 2);
                                // The re-enable is posted from the timer thread after the write,
                                // so for the mode buttons the lock lasts about 3.1 seconds from
                                // the tap.
                                han.sendEmptyMessage(0);
                            }
                        }, 100);
                    }
                }
                break;
            //随机播放
            case R.id.fragment_iv_random:
                if (app.right_ble == null | !SPUtils.get(context, "M006_tv_contect", getResources().getString(R.string.tv_contect)).toString().equals(getResources().getString(R.string.tv_contected))) {
                    T.showShort(context, getResources().getString(R.string.blue_unconnect));
                } else {
                    if (isEnable) {
                        isEnable = false;
                        fragment_iv_order.setVisibility(View.VISIBLE);
                        fragment_iv_random.setVisibility(View.GONE);
                        fragment_iv_loop.setVisibility(View.GONE);
                        app.SetMusicPlayCurrentTime(240, 0);
                        timer = new Timer();
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                app.WriteMusicPlayMode(240, 1);
                                han.sendEmptyMessage(0);
                            }
                        }, 100);
                    }
                }
                break;
            //顺序播放
            case R.id.fragment_iv_order:
                if (app.right_ble == null | !SPUtils.get(context, "M006_tv_contect", getResources().getString(R.string.tv_contect)).toString().equals(getResources().getString(R.string.tv_contected))) {
                    T.showShort(context, getResources().getString(R.string.blue_unconnect));
                } else {
                    if (isEnable) {
                        isEnable = false;
                        fragment_iv_loop.setVisibility(View.VISIBLE);
                        fragment_iv_random.setVisibility(View.GONE);
                        fragment_iv_order.setVisibility(View.GONE);
                        app.SetMusicPlayCurrentTime(240, 0);
                        timer = new Timer();
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                app.WriteMusicPlayMode(240, 0);
                                han.sendEmptyMessage(0);
                            }
                        }, 100);
                    }
                }
                break;
        }
    }

    /**
     * Chooses the previous and next icons from the play button's selected state, so callers update
     * that state first.
     */
    private void SetNextLastMusicbg() {
        if (fragment_music_iv_play.isSelected()) {
            fragment_music_last.setImageResource(R.drawable.music_last);
            fragment_music_next.setImageResource(R.drawable.music_next);
        } else {
            fragment_music_last.setImageResource(R.mipmap.music_last_sel_white);
            fragment_music_next.setImageResource(R.mipmap.music_next_sel_white);
        }
    }

    //根据当前显示的播放模式图标写入播放模式
    private void WritePlayState(int loop, int ramdom, int oder) {
        // A mode is written only when exactly one icon is visible: loop gives 0, random 2 and
        // order 1. If none or more than one is visible, nothing is written.
        if ((loop == View.VISIBLE) & (ramdom != View.VISIBLE) & (oder != View.VISIBLE)) {
            app.WriteMusicPlayMode(240, 0);
        }
        if ((loop != View.VISIBLE) & (ramdom == View.VISIBLE) & (oder != View.VISIBLE)) {
            app.WriteMusicPlayMode(240, 2);
        }
        if ((loop != View.VISIBLE) & (ramdom != View.VISIBLE) & (oder == View.VISIBLE)) {
            app.WriteMusicPlayMode(240, 1);
        }
    }

    /**
     * Spins the cover once every 2000 ms around its centre at a steady rate with no end, swaps the
     * overlay to the playing image and sets app.IsAnimationPlay so hanSetAnimation will not start
     * a second spin.
     */
    private void SetAnimation() {
        final RotateAnimation rotate1 = new RotateAnimation(0, 359, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotate1.setRepeatCount(Animation.INFINITE);
        rotate1.setInterpolator(new LinearInterpolator());
        rotate1.setDuration(2000);
        fragment_music_pic.startAnimation(rotate1);
        fragment_music_p.setImageResource(R.mipmap.music_p1);
        app.IsAnimationPlay = true;
    }

    /**
     * 接收蓝牙连接及播放信息的广播
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {

        // Reads no intent extras: each branch re-reads SPUtils under the key named like the
        // action, so it shows whatever is stored when the broadcast is handled. Actions that
        // signal playback or a track change (fPlayState 0, SongId, NextSongId, LastSongId,
        // SpiPlaySongId) restart the hanPlayrun sequence through message 5.
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Disconnection only switches the UI to paused; nothing is written to the device.
            if ("com.M006.ACTION_GATT_DISCONNECTED_A".equals(action)) {
                fragment_music_iv_play.setSelected(false);
                hanSetAnimation.sendEmptyMessage(1);
            } else if ("com.M006.ACTION_GATT_SERVICES_DISCOVERED_A".equals(action)) {

            } else if (action.equals("PlayMode")) {
                SetMusicMode(Integer.valueOf(SPUtils.get(context, "PlayMode", 0).toString()));
            } else if (action.equals("PlayState")) {
                SetMusicState(Integer.valueOf(SPUtils.get(context, "PlayState", 2).toString()));
            } else if (action.equals("PlayVoice")) {
                fragment_sb_music_voice.setProgress(Integer.valueOf(SPUtils.get(context, "PlayVoice", 0).toString()));
            } else if (action.equals("PlaySize")) {
                Log.e("music", "=Musicactivity==获取歌曲总长度=" + SPUtils.get(context, "PlaySize", 0).toString());
                totalTime = Integer.valueOf(SPUtils.get(context, "PlaySize", 0).toString());
                fragment_tv_music_total_time.setText(MyTimeUtil.PutoffZerotiInt(totalTime / 60) + ":" + MyTimeUtil.PutoffZerotiInt(totalTime % 60));
            } else if (action.equals("CurrtenPlayTime")) {
                int cpt = Integer.valueOf(SPUtils.get(context, "CurrtenPlayTime", 0).toString());
                fragment_tv_music_current_time.setText(MyTimeUtil.PutoffZerotiInt(cpt / 60) + ":" + MyTimeUtil.PutoffZerotiInt(cpt % 60));
                int music_pro = 0;
                // For example, 90 seconds into a 215-second track gives 90 * 100 / 215 = 41 with
                // integer division; with an unknown length of 0 the bar is set to 0 instead of
                // dividing by zero.
                if (totalTime != 0) {
                    music_pro = cpt * 100 / totalTime;
                }
                fragment_sb_music_progress.setProgress(music_pro);
                // A position update is taken as a sign of playback, so the play button is marked
                // selected even without a play-state broadcast; the spin is not started here.
                fragment_music_iv_play.setSelected(true);
                SetNextLastMusicbg();
            } else if (action.equals("CurrtenPlaySong")) {
                fragment_tv_music_current_song.setText(SPUtils.get(context, "CurrtenPlaySong", "").toString());
            } else if (action.equals("fPlayState")) {
                Log.e("Musicfragment", "=======收到播放=暂停=======" + Integer.valueOf(SPUtils.get(context, "fPlayState", 0).toString()));
                // 0 means playing: the screen switches to playing, SetMusicPlayCurrentTime(240, 1)
                // is sent and the five-step hanPlayrun sequence restarts; any other value shows
                // paused.
                if (Integer.valueOf(SPUtils.get(context, "fPlayState", 0).toString()) == 0) {
                    fragment_music_iv_play.setSelected(true);
                    hanSetAnimation.sendEmptyMessage(0);
                    app.SetMusicPlayCurrentTime(240, 1);
                    //获取实时播放头情况
                    PlaySendId = -1;
                    if (timerGetPlayRun != null) {
                        timerGetPlayRun.cancel();
                    }
                    hanPlayrun.sendEmptyMessage(5);
                } else {
                    fragment_music_iv_play.setSelected(false);
                    hanSetAnimation.sendEmptyMessage(1);
                }
            } else if (action.equals("fPlayVoice")) {
                fragment_sb_music_voice.setProgress(Integer.valueOf(SPUtils.get(context, "fPlayVoice", 0).toString()));
            } else if (action.equals("SongId")) {
                fragment_music_iv_play.setSelected(true);
                hanSetAnimation.sendEmptyMessage(0);
                //获取实时播放头情况
                PlaySendId = -1;
                if (timerGetPlayRun != null) {
                    timerGetPlayRun.cancel();
                }
                hanPlayrun.sendEmptyMessage(5);
            } else if (action.equals("NextSongId") | action.equals("LastSongId")) {
                // Picks index 0, 1 or 2 of images, the same as the previous and next buttons.
                fragment_music_pic.setImageResource(images[generator.nextInt(images.length - 1)]);
                Log.e("Musicfragment", "=======收到上下曲========");
                //获取实时播放头情况
                PlaySendId = -1;
                if (timerGetPlayRun != null) {
                    timerGetPlayRun.cancel();
                }
                hanPlayrun.sendEmptyMessage(5);
            } else if (action.equals("SettingSongTimer")) {
                // The toast is shown only when MusicTimerTog is stored as true; a stored value of
                // 1 reports success and any other value failure.
                if ((boolean) SPUtils.get(context, "MusicTimerTog", false)) {
                    if (Integer.valueOf(SPUtils.get(context, "SettingSongTimer", 0).toString()) == 1) {
                        T.showShort(context, getResources().getString(R.string.play_music_timer_success));
                    } else {
                        T.showShort(context, getResources().getString(R.string.play_music_timer_fail));
                    }
                }
            } else if (action.equals("SongWrong")) {
                // Error codes 5, 6 and 7 also clear the local song database, so the list is
                // rebuilt after a card change. Code 6 stops the spin directly. Codes not listed
                // are ignored.
                switch (Integer.valueOf(SPUtils.get(context, "SongWrong", 0).toString())) {
                    // Codes 1 and 9 only show their message and stop the spin through
                    // hanSetAnimation.
                    case 1:
                        T.showShort(context, getResources().getString(R.string.song_index_no));
                        fragment_music_iv_play.setSelected(false);
                        hanSetAnimation.sendEmptyMessage(1);
                        break;
                    case 9:
                        T.showShort(context, getResources().getString(R.string.spi_o));
                        fragment_music_iv_play.setSelected(false);
                        hanSetAnimation.sendEmptyMessage(1);
                        break;
                    case 5:
                        T.showShort(context, getResources().getString(R.string.please_tf));
                        fragment_music_iv_play.setSelected(false);
                        hanSetAnimation.sendEmptyMessage(1);

                        SongsDB songsDB = new SongsDB(context);
                        songsDB.DeleteAllSong(context);
                        break;
                    case 7:
                        T.showShort(context, getResources().getString(R.string.please_tf));
                        fragment_music_iv_play.setSelected(false);
                        hanSetAnimation.sendEmptyMessage(1);

                        SongsDB songsDB7 = new SongsDB(context);
                        songsDB7.DeleteAllSong(context);
                        break;
                    case 6:
                        T.showShort(context, getResources().getString(R.string.tf_no_song));
                        fragment_music_iv_play.setSelected(false);
                        //停止动画
                        SetNextLastMusicbg();
                        fragment_music_pic.clearAnimation();
                        fragment_music_p.setImageResource(R.mipmap.music_p2);
                        app.IsAnimationPlay = false;

                        SongsDB songsDB1 = new SongsDB(context);
                        songsDB1.DeleteAllSong(context);
                        break;
                }
            } else if (action.equals("LowBattery")) {
                T.showShort(context, getResources().getString(R.string.lowbattery));
                fragment_music_iv_play.setSelected(false);
                hanSetAnimation.sendEmptyMessage(1);
            } else if (action.equals("SpiPlaySongId")) {
                //获取SPI歌曲列表中的标题
                SetSpiSong(Integer.valueOf(SPUtils.get(context, "SpiPlaySongId", 0).toString()));

                //获取实时播放头情况
                PlaySendId = -1;
                if (timerGetPlayRun != null) {
                    timerGetPlayRun.cancel();
                }
                hanPlayrun.sendEmptyMessage(5);
            }

        }
    };


    /**
     * Static because it uses no fragment state; it lists the same seventeen actions the receiver
     * branches on, so an action added in one place has to be added in the other.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.M006.ACTION_GATT_DISCONNECTED_A");
        intentFilter.addAction("com.M006.ACTION_GATT_SERVICES_DISCOVERED_A");
        intentFilter.addAction("PlayMode");
        intentFilter.addAction("PlayState");
        intentFilter.addAction("PlayVoice");
        intentFilter.addAction("PlaySize");
        intentFilter.addAction("CurrtenPlayTime");
        intentFilter.addAction("CurrtenPlaySong");
        intentFilter.addAction("fPlayState");
        intentFilter.addAction("fPlayVoice");
        //歌曲播放头变更
        intentFilter.addAction("SongId");
        //上一首歌曲ID
        intentFilter.addAction("LastSongId");
        //下一首歌曲ID
        intentFilter.addAction("NextSongId");
        intentFilter.addAction("SettingSongTimer");
        intentFilter.addAction("SongWrong");
        intentFilter.addAction("LowBattery");
        intentFilter.addAction("SpiPlaySongId");
        return intentFilter;
    }

    //获取SPI歌曲列表中的标题
    private void SetSpiSong(int spi) {
        // Numbers 1 to 10 choose the matching built-in title; any other number leaves the current
        // title unchanged.
        switch (spi) {
            case 1:
                fragment_tv_music_current_song.setText(getResources().getString(R.string.song1));
                break;
            case 2:
                fragment_tv_music_current_song.setText(getResources().getString(R.string.song2));
                break;
            case 3:
                fragment_tv_music_current_song.setText(getResources().getString(R.string.song3));
                break;
            case 4:
                fragment_tv_music_current_song.setText(getResources().getString(R.string.song4));
                break;
            case 5:
                fragment_tv_music_current_song.setText(getResources().getString(R.string.song5));
                break;
            case 6:
                fragment_tv_music_current_song.setText(getResources().getString(R.string.song6));
                break;
            case 7:
                fragment_tv_music_current_song.setText(getResources().getString(R.string.song7));
                break;
            case 8:
                fragment_tv_music_current_song.setText(getResources().getString(R.string.song8));
                break;
            case 9:
                fragment_tv_music_current_song.setText(getResources().getString(R.string.song9));
                break;
            case 10:
                fragment_tv_music_current_song.setText(getResources().getString(R.string.song10));
                break;
        }
    }

    /**
     * 1 shows the order icon and 2 the random icon; every other value, including the default 0,
     * falls to the loop icon. Exactly one of the three icons ends up visible, which WritePlayState
     * relies on.
     */
    private void SetMusicMode(int mode) {
        if (mode == 1) {
            fragment_iv_order.setVisibility(View.VISIBLE);
            fragment_iv_loop.setVisibility(View.INVISIBLE);
            fragment_iv_random.setVisibility(View.INVISIBLE);
        } else if (mode == 2) {
            fragment_iv_random.setVisibility(View.VISIBLE);
            fragment_iv_loop.setVisibility(View.INVISIBLE);
            fragment_iv_order.setVisibility(View.INVISIBLE);
        } else {
            fragment_iv_loop.setVisibility(View.VISIBLE);
            fragment_iv_order.setVisibility(View.INVISIBLE);
            fragment_iv_random.setVisibility(View.INVISIBLE);
        }
    }

    //当播放状态变更时，进行响应的处理
    private void SetMusicState(int state) {
        // 0 shows playing and starts the spin; 1 and 2 both show paused. Other values change
        // nothing, so the screen keeps its current look.
        if (state == 0) {
            fragment_music_iv_play.setSelected(true);
            hanSetAnimation.sendEmptyMessage(0);
        } else if (state == 1) {
            fragment_music_iv_play.setSelected(false);
            hanSetAnimation.sendEmptyMessage(1);
        } else if (state == 2) {
            fragment_music_iv_play.setSelected(false);
            hanSetAnimation.sendEmptyMessage(1);
        }
    }


    /**
     * All three timers are stopped here, and both step counters are reset, so the next onStart
     * sends the song-info sequence from step 0.
     */
    @Override
    public void onPause() {
        // SetMusicPlayCurrentTime(240, 0) is sent as the fragment leaves the screen, the same call
        // the buttons make before their delayed writes.
        super.onPause();
        //清除播放状态
        app.SetMusicPlayCurrentTime(240, 0);
        if (timer != null) {
            timer.cancel();
        }
        if (timerGetSongInfo != null) {
            timerGetSongInfo.cancel();
        }
        if (timerGetPlayRun != null) {
            timerGetPlayRun.cancel();
        }
        PlaySendId = -1;
        SendId = -1;
        // Cleared so that the next message 0 to hanSetAnimation starts the spin again instead of
        // being skipped.
        app.IsAnimationPlay = false;
        Log.e("tag", "---MusicFragment--onPause-");
    }

    @Override
    public void onDestroy() {
        // Unregisters through the context saved in onCreateView, the same one used to register.
        super.onDestroy();
        if (mGattUpdateReceiver != null)
            context.unregisterReceiver(mGattUpdateReceiver);
        Log.e("tag", "---MusicFragment--ondestory-");
    }

    /**
     * Message 5 starts a timed sequence, and messages 0 to 4 are its steps: 0 to 2 each make one
     * Bluetooth write, 3 sends SetMusicPlayCurrentTime(240, 1), and 4 cancels the timer and resets
     * the counter.
     */
    Handler hanPlayrun = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Log.e("Musicfragment", "=======收到hanPlayrun======="+msg.what);
            switch (msg.what) {
                case 0:
                    app.Write_ble(224, 7);
                    break;
                case 1:
                    app.Write_ble(224, 5);
                    break;
                case 2:
                    app.Write_ble(224, 3);
                    break;
                case 3:
                    app.SetMusicPlayCurrentTime(240, 1);
                    break;
                case 4:
                    // A Timer that is already cancelled ignores a further cancel, so stopping it
                    // here after the task has stopped itself changes nothing.
                    timerGetPlayRun.cancel();
                    PlaySendId = -1;
                    break;
                case 5:
                    // A sequence still running from an earlier message 5 is stopped, and the new
                    // one starts from step 0.
                    if (timerGetPlayRun != null) timerGetPlayRun.cancel();
                    PlaySendId = -1;
                    timerGetPlayRun = new Timer();
                    // Ticks at 1000 ms and then every 500 ms post 0, 1, 2, 3 and 4 at 1.0, 1.5,
                    // 2.0, 2.5 and 3.0 s. The task stops itself after posting 4, so the counter
                    // never reaches 5 and the sequence cannot restart itself.
                    timerGetPlayRun.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            //下一个要发送的内容序号
                            PlaySendId++;
                            //发送蓝牙命令
                            hanPlayrun.sendEmptyMessage(PlaySendId);
                            if (PlaySendId >= 4) {
                                timerGetPlayRun.cancel();
                                PlaySendId = -1;
                                return;
                            }
                        }
                    }, 1000, 500);
                    break;
            }
        }
    };

    /**
     * Run on a new thread by the previous button so the 300 ms pause does not block the UI: it
     * sends SetMusicPlayCurrentTime(240, 0), waits, then writes 5. An interrupt during the sleep
     * is caught and the write is skipped.
     */
    Runnable getPlayRunlast = new Runnable() {
        @Override
        public void run() {
            try {
                app.SetMusicPlayCurrentTime(240, 0);
                Thread.sleep(300);
                app.Write_ble(240, 5);
            } catch (Exception e) {
            }
        }
    };
    /**
     * Same steps as getPlayRunlast but writes 6 for the next track; any exception is printed, and
     * if the sleep is interrupted the write is skipped.
     */
    Runnable getPlayRunNext = new Runnable() {
        @Override
        public void run() {
            try {
                app.SetMusicPlayCurrentTime(240, 0);
                Thread.sleep(300);
                app.Write_ble(240, 6);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
}
