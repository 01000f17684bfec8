/*
 * Runs the app's main screen: three pages (alarm, timer, music) in a swipeable pager with a tab
 * strip, plus the Bluetooth LE reconnect and device sync flows. Broadcasts drive a chain of device
 * steps: services discovered, then a firmware version check, then time sync, then six alarm reads,
 * then a song count and a stepwise fetch of song names. The handler han moves timer and
 * worker-thread events onto the main thread. Connection state is shared with MyApplication fields
 * and SPUtils keys, chiefly isContect, device_address and SongSycn.
 */
package com.example.tangela.m006_android_project;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.tangela.m006_android_project.activity.BlueActivity;
import com.example.tangela.m006_android_project.activity.DeviceActivity;
import com.example.tangela.m006_android_project.activity.SettingActivity;
import com.example.tangela.m006_android_project.adapter.MainPagerAdapter;
import com.example.tangela.m006_android_project.application.MyApplication;
import com.example.tangela.m006_android_project.ble.BluetoothManagerUtil;
import com.example.tangela.m006_android_project.db.LoveSongsDB;
import com.example.tangela.m006_android_project.db.MorningSongsDB;
import com.example.tangela.m006_android_project.db.NightSongsDB;
import com.example.tangela.m006_android_project.db.SongsDB;
import com.example.tangela.m006_android_project.dfu.DfuActivity_one;
import com.example.tangela.m006_android_project.fragment.AlarmFragment;
import com.example.tangela.m006_android_project.fragment.MusicFragment;
import com.example.tangela.m006_android_project.fragment.TimerFragment;
import com.example.tangela.m006_android_project.util.SPUtils;
import com.example.tangela.m006_android_project.util.T;
import com.example.tangela.m006_android_project.view.GifView;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity implements BluetoothManagerUtil.BlueCallBack{
    LoveSongsDB loveSongsDB;
    MorningSongsDB morningSongsDB;
    NightSongsDB nightSongsDB;
    /**
     * One-shot song-name sync timeout, replaced each time a sync starts and cancelled by message 7
     * when the sync completes.
     */
    Timer SycnSongTimer;
    /**
     * Local song-name store; all of its names are deleted before each full name sync and on some
     * SongWrong codes.
     */
    SongsDB songsDB;
    /**
     * Song count read on SongTotalNum; GetSongTotalNum keeps requesting names while the
     * application's item counter is at most this value.
     */
    int SongTotalNumber = 0;
    Dialog FimwareDialog;
    /**
     * Compared with the stored SoftwareVer preference: a stored 5 (or 0 when unset) is below 8, so
     * the update dialog is shown instead of time sync.
     */
    int NewSoftwareVer = 8;
    /**
     * True only between onResume and onPause; the SoftwareVer branch sends its time-sync writes
     * only while this is true.
     */
    boolean InMainactivity = true;
    Dialog SycnAllSongDialog;
    Dialog SycnAllSongWaittingDialog;
    /**
     * Repeating 5-second rescan timer started by message 6. It is cancelled when a connection is
     * made, when the saved device is found, by StopTime, and before the scanner or firmware
     * screens open.
     */
    Timer BlueAutoTimer;
    MyApplication app;
    Context context;
    BluetoothAdapter mBluetoothAdapter;
    /**
     * Countdown timer from StartTime; when time_num reaches zero it sends message 3, which ends
     * the reconnect attempt.
     */
    Timer istime;
    /**
     * Main-thread handler kept apart from han so the delayed reconnect runnable can be removed by
     * itself with removeCallbacks.
     */
    Handler handler;
    int time_num;
    ImageView main_blue, main_iv_alarm, main_iv_timer, main_iv_music;
    TextView main_tv_alarm, main_tv_timer, main_tv_music;
    Dialog WaittingDialog;
    MainPagerAdapter mainPagerAdapter;
    /**
     * Page order here (0 alarm, 1 timer, 2 music) must match the positions SetLy handles.
     */
    Fragment[] fragments;

    /**
     * Scan results gathered during a rescan, kept unique by device_address in blueCallBack and
     * cleared at the start of each rescan tick.
     */
    ArrayList<HashMap<String, String>> lists;
    ViewPager m_view_pager;
    BluetoothManagerUtil bluetoothManagerUtil;

    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        context = this;
        app = (MyApplication) getApplication();
        app.SetMainActivity(this);

        songsDB = new SongsDB(context);
        loveSongsDB = new LoveSongsDB(context);
        morningSongsDB = new MorningSongsDB(context);
        nightSongsDB = new NightSongsDB(context);
        handler = new Handler();
        lists = new ArrayList<>();
        init();
        // The receiver stays registered until onDestroy, so the sync chain keeps reacting while
        // other screens are in front.
        registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        //创建BluetoothAdapter
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        //开启umeng相关配置
        UMConfigure.setLogEnabled(true);//设置组件化的Log开关
        UMConfigure.setEncryptEnabled(false);//关闭日志加密传输
        MobclickAgent.setScenarioType(this, MobclickAgent.EScenarioType.E_UM_NORMAL);//场景类型设置接口
        MobclickAgent.setSessionContinueMillis(1000);//设置 Session 延时时间。
        // Created only once, with this activity as its BlueCallBack and han as its handler; scan
        // results come back through blueCallBack.
        if (bluetoothManagerUtil == null) {
            bluetoothManagerUtil = new BluetoothManagerUtil(context, this, han);

        }
    }

    /**
     * Builds the three fragments and wires page changes to SetLy, so swiping and tab clicks leave
     * the same tab selected.
     */
    private void init() {
        main_iv_alarm = (ImageView) findViewById(R.id.main_iv_alarm);
        main_tv_alarm = (TextView) findViewById(R.id.main_tv_alarm);
        main_iv_timer = (ImageView) findViewById(R.id.main_iv_timer);
        main_tv_timer = (TextView) findViewById(R.id.main_tv_timer);
        main_iv_music = (ImageView) findViewById(R.id.main_iv_music);
        main_tv_music = (TextView) findViewById(R.id.main_tv_music);
        main_blue = (ImageView) findViewById(R.id.main_blue);
        fragments = new Fragment[3];
        fragments[0] = new AlarmFragment();
        fragments[1] = new TimerFragment();
        fragments[2] = new MusicFragment();
        mainPagerAdapter = new MainPagerAdapter(getSupportFragmentManager(), fragments);
        m_view_pager = (ViewPager) findViewById(R.id.m_view_pager);
        m_view_pager.setAdapter(mainPagerAdapter);
        m_view_pager.setCurrentItem(0);
        m_view_pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                SetLy(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // Setting item 0 on a fresh pager fires no page change, so the first tab state is applied
        // directly.
        SetLy(0);

    }

    // 蓝牙连接
    Runnable runnable = new Runnable() {
        // Posted 500 ms after onStart and after a disconnect. It starts a connect (message 2) only
        // if the adapter is on, an address is saved, and the app state still equals the tv_contect
        // string that marks a disconnected device.
        public void run() {
            boolean ne = mBluetoothAdapter.isEnabled();
            Log.e("tag", "---mBluetoothAdapter.isEnabled()-" + ne);
            if (ne && !SPUtils.get(context, "device_address", "").equals("") && app.isContect.equals(getResources().getString(R.string.tv_contect))) {
                han.sendEmptyMessage(2);
            }
        }
    };
    /**
     * Main-thread dispatcher for the reconnect and sync steps. Timers, worker threads and this
     * activity post numbered messages here, so dialogs and connects always run on the UI thread.
     */
    Handler han = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    Log.e("han", "-mainactivity--han-0===");
                    app.anew_ble();
                    break;
                // Connects to the saved address and starts a 30-tick countdown. With no connect in
                // time, message 3 follows about 31 seconds later: 30 ticks count down to zero and
                // the next tick fires.
                case 2:
                    Log.e("han", "-mainactivity--han-2===" + SPUtils.get(context, "device_address", "").toString());
                    app.start_right(SPUtils.get(context, "device_address", "").toString());
                    StartTime(30);
                    break;
                // Timeout path: stops both timers and any pending connect runnable; if Bluetooth
                // is off, it also calls app.delble.
                case 3:
                    Log.e("han", "-mainactivity--han-3===" + SPUtils.get(context, "M006_tv_contect", "").toString());
                    if (SPUtils.get(context, "M006_tv_contect", "").toString().equals(getResources().getString(R.string.tv_contected))) {

                    }
                    StopTime();
                    handler.removeCallbacks(runnable);
                    if (!mBluetoothAdapter.isEnabled()) app.delble();
                    break;
                // Sent from the GetAlarmData worker thread so that the waiting dialog is shown on
                // the main thread.
                case 4:
                    DialogWaitting();
                    break;
                case 5:
                    if (!SPUtils.get(context, "device_address", "").equals("") && app.isContect.equals(getResources().getString(R.string.tv_contect))) {
                        Log.e("tag", "-han ===receiver-断开连接--自动连接--");
                        Log.e("tag", "-BlueAutoTimer -----receiver-断开连接-mBluetoothAdapter.isEnabled()-" + mBluetoothAdapter.isEnabled());
                        boolean ne = mBluetoothAdapter.isEnabled();
                        if (ne) {
                            Log.e("tag", "-receiver-断开连接-重新搜索连接-----" + lists.size());
                        }
                    }
                    break;
                case 6:
                    // A rescan timer from an earlier message 6 is stopped, not left running.
                    if (BlueAutoTimer != null) BlueAutoTimer.cancel();
                    // First tick after 5 s, then every 5 s. Each tick with the adapter on resets
                    // the countdown to 90, so message 3 comes only after ticks stop resetting it,
                    // for example 90 s after the adapter goes off.
                    BlueAutoTimer = new Timer();
                    BlueAutoTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            Log.e("tag", "-BlueAutoTimer -han--6--receiver-断开连接-mBluetoothAdapter.isEnabled()-" + mBluetoothAdapter.isEnabled());
                            boolean ne = mBluetoothAdapter.isEnabled();
                            if (ne) {
                                lists.clear();
                                // Stopping before starting restarts a scan that may already be
                                // running, so each tick begins a fresh scan.
                                bluetoothManagerUtil.scanLeDevice(false);
                                bluetoothManagerUtil.scanLeDevice(true);
                                //一分半钟时间限制
                                StartTime(90);
                                Log.e("tag", "---han-6--receiver-断开连接-重新搜索连接-----" + lists.size());
                            }
                        }
                    }, 5000, 5000);
                    break;
                // Success path, reached when GetSongTotalNum runs past the last item: it closes
                // the waiting dialog, shows success and drops the 10-minute timeout.
                case 7:
                    if (SycnAllSongWaittingDialog != null) {
                        SycnAllSongWaittingDialog.dismiss();
                    }
                    SycnAllSongDialog(1);
                    if (SycnSongTimer != null) {
                        SycnSongTimer.cancel();
                    }
                    break;
                // Sent by SycnSongTimer when names are still being fetched after 10 minutes; it
                // shows the failure text.
                case 8:
                    SycnAllSongDialog(0);
                    if (SycnAllSongWaittingDialog != null) {
                        SycnAllSongWaittingDialog.dismiss();
                    }
                    break;
            }
        }
    };
    /**
     * 子线程延时依次获取六组数据的闹钟数据
     */
    Runnable GetAlarmData = new Runnable() {
        // Runs on its own thread, with seven passes at 500 ms each. Pass 0 shows the waiting
        // dialog at once. Writes for indexes 0 to 5 go out at 0.5 s through 3.0 s. At 3.5 s the
        // dialog is closed and ScynAlarm is broadcast, which the receiver answers with write 171.
        @Override
        public void run() {
            for (int i = 0; i <= 6; i++) {
                if (i == 0) han.sendEmptyMessage(4);
                try {
                    Thread.sleep(500);
                    if (i < 6) {
                        app.Write_ble(163, i);
                    } else {
                        if (WaittingDialog != null) WaittingDialog.dismiss();
                        MainActivity.this.sendBroadcast(new Intent("ScynAlarm"));
                    }
                } catch (Exception e) {
                    // A failed write or interrupted sleep is only logged; the loop goes on to the
                    // next index.
                    e.printStackTrace();
                }
            }
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        Log.e("tag", "--Mainactivity------onStart------");
        // Devices without BLE only get a toast; otherwise the adapter is switched on if off, and
        // enabling finishes after this returns.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            T.showShort(context, getResources().getString(R.string.manage_device_cant_conn_blue));
        } else {
            if (!mBluetoothAdapter.isEnabled()) mBluetoothAdapter.enable();
        }
        Log.e("tag", "--Mainactivity------onStart------" + SPUtils.get(context, "device_address", "") + "---app.isContect=" + this.app.isContect + "--mBluetoothAdapter.isEnabled()--" + this.mBluetoothAdapter.isEnabled());
        // The single | evaluates both sides, so isContect must be non-null. Reconnect runs when a
        // BLE object exists or the state is disconnected, and an address is saved. If the adapter
        // is already on, the delayed runnable is used; if not, the 5 s rescan loop waits for it.
        if (app.right_ble != null | this.app.isContect.equals(getResources().getString(R.string.tv_contect).toString())) {
            Log.e("tag", "--Mainactivity------onStart---han.sen---");
            if (!SPUtils.get(context, "device_address", "").equals("")) {
                if (mBluetoothAdapter.isEnabled()) {
                    handler.postDelayed(runnable, 500);
                } else {
                    Log.e("tag", "--Mainactivity------onStart---han.sendEmptyMessage(6)---");
                    han.sendEmptyMessage(6);
                }
            }
        }
    }


    /**
     * Handles broadcasts from the BLE layer on the main thread. Each branch either updates
     * connection state or advances one step of the time, alarm or song sync chain.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // 断开连接
            if ("com.M006.ACTION_GATT_DISCONNECTED_A".equals(action)) {
                // The not-connected label is both stored in the app and persisted, and the
                // runnable and message 5 test against it before reconnecting.
                app.isContect = getResources().getString(R.string.tv_contect);
                SPUtils.put(context, "M006_tv_contect", app.isContect);
                SPUtils.put(context, "M006_blue_sign", "blue_sign_no");
                Log.e("tag", "-M006_-Mainactivity----" + app.isContect);
                main_blue.setImageResource(R.mipmap.blue_unconnect);

                Log.e("tag", "-M006_-Mainactivity--mGattUpdateReceiver--" + app.IsUnbind + "-----" + (!mBluetoothAdapter.isEnabled()));
                // IsUnbind is set by the firmware-update confirm, which stops reconnects.
                // Otherwise reconnect starts at once when Bluetooth is on, or the rescan loop
                // starts when it is off.
                if (!app.IsUnbind) {
                    boolean ne = mBluetoothAdapter.isEnabled();
                    if (ne) handler.postDelayed(runnable, 500);
                    else han.sendEmptyMessage(6);
                } else {
                    app.delble();
                }
                // With the adapter off and IsUnbind false, both the rescan loop and app.delble
                // run.
                if (!mBluetoothAdapter.isEnabled()) app.delble();
            } else if ("com.M006.ACTION_GATT_SERVICES_DISCOVERED_A".equals(action)) {
                // 连接成功
                app.isContect = getResources().getString(R.string.tv_contected);
                SPUtils.put(context, "M006_tv_contect", app.isContect);
                Log.e("tag", "-M006_-Mainactivity----" + app.isContect);
                main_blue.setImageResource(R.mipmap.blue_connect);
                Log.e("tag", "-M006_-Mainactivity--Receiver----BlueAutoTimer---1---" + BlueAutoTimer);
                if (BlueAutoTimer != null) {
                    Log.e("tag", "-M006_-Mainactivity--Receiver----BlueAutoTimer------" + BlueAutoTimer);
                    BlueAutoTimer.cancel();
                    // Nulled so the later null checks in this class treat the rescan loop as gone.
                    BlueAutoTimer = null;
                }
                app.IsUnbind = false;
                try {
                    if (app.right_ble != null) {
                        System.gc();
                        // The write goes out 1 s after discovery, and only when the application
                        // holds a BLE object.
                        han.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                app.Write_ble(180, 0);
                            }
                        }, 1000);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (action.equals("SoftwareVer")) {
                // A missing preference reads as 0, which is below NewSoftwareVer, so an unknown
                // version also shows the update prompt.
                int SoftwareWer = Integer.valueOf(SPUtils.get(context, "SoftwareVer", 0).toString());
                Log.e("Mainactivity", NewSoftwareVer + "=====当前软件版本========" + SoftwareWer);
                if (NewSoftwareVer > Integer.valueOf(SPUtils.get(context, "SoftwareVer", 0).toString())) {
                    DialogFimware(1);
                } else {
                    if (InMainactivity == true) {
                        app.Write_ble(161, 0);
                        Log.e("tag", "-M006_-Mainactivity--发送同步时间--");
                        app.Write_ble(0xB2, 0);
                    }
                }
            } else if (action.equals("M006SycnTime")) {
                Log.e("tag", "-M006_-Mainactivity--時間同步完成--");
                // Time sync finished; alarm reading runs off the main thread because GetAlarmData
                // sleeps between writes.
                new Thread(GetAlarmData).start();
            } else if (action.equals("ScynAlarm")) {
                app.Write_ble(171, 0);
            } else if (action.equals("SongSycn")) {//获取到了歌曲列表
                Log.e("tag", "==是否需要同步歌曲列表===" + Integer.valueOf(SPUtils.get(context, "SongSycn", 1).toString()));
                // Asks for the song count whatever the logged SongSycn flag is; the decision to
                // resync is made when SongTotalNum arrives.
                app.Write_ble(0xE0, 8);//获取歌曲总长度
            } else if (action.equals("SongTotalNum")) {//歌曲总长度
                SongTotalNumber = Integer.valueOf(SPUtils.get(context, "SongTotalNum", 0).toString());
                Log.e("tag", "======获取到歌曲的总长度=====SongTotalNumber====" + SongTotalNumber);
                Log.e("tag", "==GetAllSong===" + Integer.valueOf(SPUtils.get(context, "SongSycn", 1).toString()) + "=======" + SPUtils.get(context, "DeviceSaveAddress", "").toString().equals(SPUtils.get(context, "device_address", "").toString()));
                // A resync is needed when SongSycn is 1 (also the default when unset) or the saved
                // DeviceSaveAddress differs from device_address, for example after pairing another
                // device. Old names are then cleared, the first name is requested, and 600000 ms
                // (10 min) later message 8 fires unless message 7 cancels it.
                if ((Integer.valueOf(SPUtils.get(context, "SongSycn", 1).toString()) == 1) | (!SPUtils.get(context, "DeviceSaveAddress", "").toString().equals(SPUtils.get(context, "device_address", "").toString()))) {
                    DialogSycnAllSongWaitting();
                    songsDB.DeleteAllSong(context);//每次获取歌名前先删除之前的所有歌名本地数据
                    new Thread(GetSongTotalNum).start();
                    if (SycnSongTimer != null) SycnSongTimer.cancel();
                    SycnSongTimer = new Timer();
                    SycnSongTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            han.sendEmptyMessage(8);
                        }
                    }, 600000);

                }
            } else if (action.equals("GetAllSong")) {//同步所有歌名
                // With the same condition, each GetAllSong broadcast runs one more step, which
                // requests the item the application's counter points at.
                if ((Integer.valueOf(SPUtils.get(context, "SongSycn", 1).toString()) == 1) | (!SPUtils.get(context, "DeviceSaveAddress", "").toString().equals(SPUtils.get(context, "device_address", "").toString()))) {
                    new Thread(GetSongTotalNum).start();
                }
            } else if (action.equals("LoveMusicList")) {//收藏音乐
                // A stored 1 means success; any other value, including the default 0, shows the
                // failure toast.
                if (Integer.valueOf(SPUtils.get(context, "LoveMusicList", 0).toString()) == 1) {
                    T.showShort(context, getResources().getString(R.string.love_music_sycn_sucess));
                } else {
                    T.showShort(context, getResources().getString(R.string.love_music_sycn_fail));
                }
            } else if (action.equals("MorningMusicList")) {//起床音乐
                if (Integer.valueOf(SPUtils.get(context, "MorningMusicList", 0).toString()) == 1) {
                    T.showShort(context, getResources().getString(R.string.morning_music_sycn_sucess));
                } else {
                    T.showShort(context, getResources().getString(R.string.morning_music_sycn_fail));
                }
            } else if (action.equals("NightMusicList")) {//睡眠音乐
                if (Integer.valueOf(SPUtils.get(context, "NightMusicList", 0).toString()) == 1) {
                    T.showShort(context, getResources().getString(R.string.night_music_sycn_sucess));
                } else {
                    T.showShort(context, getResources().getString(R.string.night_music_sycn_fail));
                }
            } else if (action.equals("LowBattery")) {//设备电量过低
                T.showShort(context, getResources().getString(R.string.lowbattery));
            } else if (action.equals("SongWrong")) {//同步/浏览歌名失败
                // Codes 5, 6 and 7 also delete every local song name; codes 1 and 9 only show a
                // toast, and any other code does nothing.
                switch (Integer.valueOf(SPUtils.get(context, "SongWrong", 0).toString())) {
                    case 1:
                        T.showShort(context, getResources().getString(R.string.song_index_no));
                        break;
                    case 5:
                        T.showShort(context, getResources().getString(R.string.please_tf));
                        SongsDB songsDB = new SongsDB(context);
                        songsDB.DeleteAllSong(context);//删除本地所有歌名数据
                        break;
                    case 6:
                        T.showShort(context, getResources().getString(R.string.tf_no_song));
                        SongsDB songsDB1 = new SongsDB(context);
                        songsDB1.DeleteAllSong(context);//删除本地所有歌名数据
                        break;
                    case 7:
                        T.showShort(context, getResources().getString(R.string.please_tf));
                        SongsDB songsDB7 = new SongsDB(context);
                        songsDB7.DeleteAllSong(context);//删除本地所有歌名数据
                        break;
                    case 9:
                        T.showShort(context, getResources().getString(R.string.spi_o));
                        break;
                }
            }
        }
    };

    /**
     * 获取所有歌名String
     */
    Runnable GetSongTotalNum = new Runnable() {
        // Runs one step per thread. While GetAllSongItem is at most the total and IsGetAllSong is
        // true, it clears the flag and requests that item; if the flag is false, nothing is sent
        // this time. For a total of 3, items 1 to 3 are requested over successive steps and the
        // step that sees item 4 finishes. With a total of 0, the first step finishes at once.
        public void run() {
            int i = app.GetAllSongItem;
            if (i <= SongTotalNumber) {
                if (i == 1) app.IsGetSongName = true;
                Log.e("music", app.IsGetAllSong + "===获取歌名String=mainactivity=i=" + i);
                if (app.IsGetAllSong) {
                    app.IsGetAllSong = false;
                    app.SongId = i;
                    app.WritetoSongName(0xE0, i);// 获取歌名信息
                    SPUtils.put(context, "TFPlaySongId", 1);
                    Log.e("music", app.SongId + "===获取歌名String=mainactivity==");
                }
            } else {
                Log.e("music", app.SongId + "===保存此设备Mac地址=mainactivity==");
                // Saving the address makes the next SongTotalNum for this same device skip the
                // resync.
                SPUtils.put(context, "DeviceSaveAddress", SPUtils.get(context, "device_address", "").toString());
                // Synced: the GetAllSong branch above no longer answers another screen's sync.
                SPUtils.put(context, "SongSycn", 0);
                // The counter goes back to 1 so the next full sync starts from the first item;
                // message 7 then reports success on the main thread.
                app.GetAllSongItem = 1;
                han.sendEmptyMessage(7);
            }
        }
    };


    /**
     * Paired with onPause so the analytics session and the InMainactivity flag track exactly when
     * this screen is in front.
     */
    public void onResume() {
        super.onResume();
        Log.e("tag", "--Mainactivity------onResume------");
        InMainactivity = true;
        MobclickAgent.onResume(this);
    }

    public void onPause() {
        super.onPause();
        Log.e("tag", "--Mainactivity------onPause------");
        InMainactivity = false;
        MobclickAgent.onPause(this);
    }

    /**
     * 蓝牙开启定时器
     *
     * @param num
     */
    public void StartTime(int num) {
        // Counts num seconds on a background timer and replaces any countdown already running. For
        // num 30, ticks at 1 s through 30 s lower the count to 0, and the tick at 31 s cancels the
        // timer and sends message 3.
        time_num = num;
        if (istime != null) {
            istime.cancel();
            istime = null;
        }
        istime = new Timer();
        istime.schedule(new TimerTask() {
            public void run() {
                if (time_num > 0) time_num--;
                else {
                    istime.cancel();
                    if (istime != null) {
                        istime.purge();
                        istime = null;
                    }
                    han.sendEmptyMessage(3);
                }
            }
        }, 1000, 1000);
    }

    /**
     * Cancels the countdown and the rescan loop. BlueAutoTimer keeps its reference, so later
     * checks still see it and cancel it again, which has no further effect on an already-cancelled
     * Timer.
     */
    public void StopTime() {
        if (istime != null) {
            istime.cancel();
            istime.purge();
            istime = null;
        }
        if (BlueAutoTimer != null) {
            BlueAutoTimer.cancel();
        }
    }

    /**
     * Positions 0 to 2 each select exactly one tab's icon and label and show only that icon; any
     * other value changes nothing.
     */
    private void SetLy(int p) {
        switch (p) {
            case 0:
                m_view_pager.setCurrentItem(0);
                main_iv_alarm.setSelected(true);
                main_tv_alarm.setSelected(true);

                main_iv_timer.setSelected(false);
                main_tv_timer.setSelected(false);

                main_iv_music.setSelected(false);
                main_tv_music.setSelected(false);

                main_iv_timer.setVisibility(View.INVISIBLE);
                main_iv_alarm.setVisibility(View.VISIBLE);
                main_iv_music.setVisibility(View.INVISIBLE);
                break;
            case 1:
                m_view_pager.setCurrentItem(1);
                main_iv_alarm.setSelected(false);
                main_tv_alarm.setSelected(false);

                main_iv_timer.setSelected(true);
                main_tv_timer.setSelected(true);

                main_iv_music.setSelected(false);
                main_tv_music.setSelected(false);

                main_iv_alarm.setVisibility(View.INVISIBLE);
                main_iv_timer.setVisibility(View.VISIBLE);
                main_iv_music.setVisibility(View.INVISIBLE);
                break;
            case 2:
                m_view_pager.setCurrentItem(2);
                main_iv_alarm.setSelected(false);
                main_tv_alarm.setSelected(false);

                main_iv_timer.setSelected(false);
                main_tv_timer.setSelected(false);

                main_iv_music.setSelected(true);
                main_tv_music.setSelected(true);

                main_iv_alarm.setVisibility(View.INVISIBLE);
                main_iv_timer.setVisibility(View.INVISIBLE);
                main_iv_music.setVisibility(View.VISIBLE);
                break;
        }

    }

    /**
     * Click handler for the header and tab views, dispatched by the id of the clicked view.
     */
    public void MainBtn(View view) {
        switch (view.getId()) {
            case R.id.main_blue:
                Log.e("mainactivity", SPUtils.get(context, "M006_tv_contect", getResources().getString(R.string.tv_contect)) + "====" + SPUtils.get(context, "device_address", "") + "==");
                // The device list opens only when an address is saved and the state is connected.
                // Otherwise every pending reconnect (rescan timer, delayed runnable, all han
                // messages) is dropped first, so nothing reconnects behind the scanner screen.
                if (!((SPUtils.get(context, "device_address", "").equals("") ? false : true) & app.isContect.equals(getResources().getString(R.string.tv_contected)))) {
                    if (BlueAutoTimer != null) {
                        BlueAutoTimer.cancel();
                    }
                    handler.removeCallbacks(runnable);
                    han.removeCallbacksAndMessages(null);
                    startActivity(new Intent(MainActivity.this, BlueActivity.class));
                } else {//点击设备列表查看
                    startActivity(new Intent(MainActivity.this, DeviceActivity.class));
                }
                break;
            case R.id.main_setting:
                startActivity(new Intent(this, SettingActivity.class));
                break;
            case R.id.main_rl_alarm:
                SetLy(0);
                break;
            case R.id.main_rl_timer:
                SetLy(1);
                break;
            case R.id.main_rl_music:
                SetLy(2);
                break;
        }
    }

    /**
     * Back sends the user to the home screen instead of finishing, so this activity and its
     * receiver stay alive.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent home = new Intent(Intent.ACTION_MAIN);
            home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            home.addCategory(Intent.CATEGORY_HOME);
            startActivity(home);
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void blueCallBack(HashMap<String, String> map) {
        if (map != null) {
            ((Activity) context).runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        for (Map<String, String> m : lists) {
                            if (m.get("device_address").equals(map.get("device_address"))) {
                                return;
                            }
                        }
                        lists.add(map);
                        Log.e("tag", "-Mainactivity----blueCallBack-断开连接-重新搜索连接-----" + lists.size());
                        for (int i = 0; i < lists.size(); i++) {
                            Log.e("tag", "--Mainactivity----blueCallBack-断开连接-重新搜索连接-----" + String.valueOf(lists.get(i)));
                            // When the saved device shows up, scanning stops, message 2 connects
                            // with a 30 s countdown, and the rescan loop is cancelled.
                            if (lists.get(i).get("device_address").equals(SPUtils.get(context, "device_address", ""))) {
                                Log.e("tag", "--Mainactivity----blueCallBack-断开连接-重新搜索连接-");
                                bluetoothManagerUtil.scanLeDevice(false);
                                han.sendEmptyMessage(2);
                                BlueAutoTimer.cancel();
                            }
                        }

                    } catch (Exception e) {
                        // A map without device_address throws on the equals call, which is caught
                        // and logged here.
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    protected void onDestroy() {
        super.onDestroy();
        // The receiver field is final and set at construction, so this matches the registration
        // made in onCreate.
        if (mGattUpdateReceiver != null) {
            unregisterReceiver(mGattUpdateReceiver);
        }

        if (BlueAutoTimer != null) {
            BlueAutoTimer.cancel();
        }
        // The countdown, the song sync timeout and the pending connects end with the screen.
        StopTime();
        if (SycnSongTimer != null) SycnSongTimer.cancel();
        handler.removeCallbacks(runnable);
        han.removeCallbacksAndMessages(null);
    }

    /**
     * Actions with no branch in onReceive, such as Connected, electric and electric_state, are
     * delivered but fall through without effect.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.M006.ACTION_GATT_DISCONNECTED_A");
        intentFilter.addAction("com.M006.ACTION_GATT_SERVICES_DISCOVERED_A");
        intentFilter.addAction("Connected");
        intentFilter.addAction("M006SycnTime");
        intentFilter.addAction("electric");
        intentFilter.addAction("electric_state");
        intentFilter.addAction("SongTotalNum");
        intentFilter.addAction("GetAllSong");
        intentFilter.addAction("LoveMusicList");
        intentFilter.addAction("MorningMusicList");
        intentFilter.addAction("NightMusicList");
        intentFilter.addAction("SongSycn");
        intentFilter.addAction("ScynAlarm");
        intentFilter.addAction("LowBattery");
        intentFilter.addAction("SoftwareVer");//是否更新固件
        intentFilter.addAction("SongWrong");//同步/浏览歌名失败
        return intentFilter;
    }

    /**
     * 等待对话框
     */
    private void DialogWaitting() {
        // Built once and reused on later calls. Its width is the screen width minus 100 px, for
        // example 980 on a 1080 px screen; outside touches don't close it, but back still does
        // because the key listener returns false.
        if (WaittingDialog == null) {
            View view = LayoutInflater.from(context).inflate(R.layout.dialog_waitting, null);
            GifView gif = (GifView) view.findViewById(R.id.gifview_d);
            gif.setMovieResource(R.raw.waiting);
            TextView tv_waitting = (TextView) view.findViewById(R.id.tv_waitting);
            tv_waitting.setText(getResources().getString(R.string.sync_alarm));
            WaittingDialog = new Dialog(context, R.style.WarmRemindDialog);
            WaittingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            WaittingDialog.setContentView(view);
            WaittingDialog.setCanceledOnTouchOutside(false);
            WaittingDialog.setOnKeyListener(new Dialog.OnKeyListener() {
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    }
                    return false;
                }
            });
            Window window = WaittingDialog.getWindow();
            window.setGravity(Gravity.CENTER);
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = window.getWindowManager().getDefaultDisplay().getWidth() - 100;
            window.setAttributes(params);
        }
        WaittingDialog.show();
    }

    int FimwareVer = 0;

    public void DialogFimware(int type) {
        Log.e("Mainactivity", NewSoftwareVer + "=====当前软件版本===DialogFimware====i=" + type);
        // Kept in a field because the click listener is created only once and must read the type
        // of the latest call.
        FimwareVer = type;
        if (FimwareDialog == null) {
            View view = LayoutInflater.from(context).inflate(R.layout.dialog_fimware, null);
            tv_fimware_warm = (TextView) view.findViewById(R.id.tv_fimware_warm);
            view.findViewById(R.id.tv_fimware_cancel).setVisibility(View.GONE);
            view.findViewById(R.id.fimware_view).setVisibility(View.GONE);

            view.findViewById(R.id.tv_fimware_sure).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Confirming an update sets IsUnbind so the disconnect branch won't reconnect,
                    // drops all pending reconnect work and opens the update screen; any other type
                    // only closes the dialog.
                    if (FimwareVer == 1) {
                        app.IsUnbind = true;
                        if (BlueAutoTimer != null) BlueAutoTimer.cancel();
                        handler.removeCallbacks(runnable);
                        han.removeCallbacksAndMessages(null);
                        startActivity(new Intent(context, DfuActivity_one.class));
                    }
                    FimwareDialog.dismiss();
                }
            });
            FimwareDialog = new Dialog(context, R.style.WarmRemindDialog);
            FimwareDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            FimwareDialog.setContentView(view);
            FimwareDialog.setCanceledOnTouchOutside(false);
            FimwareDialog.setOnKeyListener(new Dialog.OnKeyListener() {
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Dismissing with back goes on to the time sync writes, the same path taken
                    // when no update is needed.
                    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                        if (FimwareDialog.isShowing()) FimwareDialog.dismiss();
                        app.Write_ble(161, 0);
                        Log.e("tag", "-M006_-Mainactivity--发送同步时间--");
                        app.Write_ble(0xB2, 0);
                    }
                    return false;
                }
            });
            Window window = FimwareDialog.getWindow();
            window.setGravity(Gravity.CENTER);
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = window.getWindowManager().getDefaultDisplay().getWidth() - 100;
            window.setAttributes(params);
        }
        // Text is set on every call because the same dialog instance is reused across calls.
        if (type == 1) {
            tv_fimware_warm.setText(getResources().getString(R.string.fimware_text_yes));
        } else {
            tv_fimware_warm.setText(getResources().getString(R.string.fimware_text_no));
        }
        FimwareDialog.show();
    }

    /**
     * Assigned when the firmware dialog is first built and reused by every later DialogFimware
     * call.
     */
    TextView tv_fimware_warm;

    /**
     * 同步所有歌名的等待对话框
     */
    private void DialogSycnAllSongWaitting() {
        // Same lazy, reused pattern as DialogWaitting, with the song-sync text; it is closed by
        // message 7 or message 8.
        if (SycnAllSongWaittingDialog == null) {
            View view = LayoutInflater.from(context).inflate(R.layout.dialog_waitting, null);
            GifView gif = (GifView) view.findViewById(R.id.gifview_d);
            gif.setMovieResource(R.raw.waiting);
            TextView tv_waitting = (TextView) view.findViewById(R.id.tv_waitting);
            tv_waitting.setText(getResources().getString(R.string.sync_music));
            SycnAllSongWaittingDialog = new Dialog(context, R.style.WarmRemindDialog);
            SycnAllSongWaittingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            SycnAllSongWaittingDialog.setContentView(view);
            SycnAllSongWaittingDialog.setCanceledOnTouchOutside(false);
            SycnAllSongWaittingDialog.setOnKeyListener(new Dialog.OnKeyListener() {
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    }
                    return false;
                }
            });
            Window window = SycnAllSongWaittingDialog.getWindow();
            window.setGravity(Gravity.CENTER);
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = window.getWindowManager().getDefaultDisplay().getWidth() - 100;
            window.setAttributes(params);
        }
        SycnAllSongWaittingDialog.show();
    }

    /**
     * 同步歌名结果对话框
     */
    private void SycnAllSongDialog(int sycntype) {
        // sycntype 0 shows the failure text and any other value shows success; the dialog is built
        // once, and its only button dismisses it.
        if (SycnAllSongDialog == null) {
            View view = LayoutInflater.from(context).inflate(R.layout.dialog_restore, null);
            view.findViewById(R.id.restore_view).setVisibility(View.GONE);
            view.findViewById(R.id.tv_restore_cancel).setVisibility(View.GONE);
            view.findViewById(R.id.tv_restore_sure).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    SycnAllSongDialog.dismiss();
                }
            });
            SycnAllSongDialog = new Dialog(context, R.style.WarmRemindDialog);
            SycnAllSongDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            SycnAllSongDialog.setContentView(view);
            SycnAllSongDialog.setCanceledOnTouchOutside(false);
            SycnAllSongDialog.setOnKeyListener(new Dialog.OnKeyListener() {
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    }
                    return false;
                }
            });
            Window window = SycnAllSongDialog.getWindow();
            window.setGravity(Gravity.CENTER);
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = window.getWindowManager().getDefaultDisplay().getWidth() - 100;
            window.setAttributes(params);
        }
        // 每次显示时按本次结果更新文字
        TextView textView = (TextView) SycnAllSongDialog.findViewById(R.id.textView);
        if (sycntype == 0)
            textView.setText(getResources().getString(R.string.sycn_all_song_fail));
        else
            textView.setText(getResources().getString(R.string.sycn_all_song_success));
        SycnAllSongDialog.show();
    }

}
