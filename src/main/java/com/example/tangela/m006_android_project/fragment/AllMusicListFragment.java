/*
 * Lists the songs stored on a Bluetooth music device, plays one when its row is tapped, and adds a
 * long-pressed song to the love, morning or night playlist. Songs are read from SongsDB into the
 * list behind the adapter. Taps and playlist saves go out through MyApplication's static write
 * methods, and each playlist is sent as a packet built by WriteBleByte. A receiver registered in
 * onCreateView and removed in onDestroy reacts to device broadcasts: it moves the highlighted row
 * through the shared MyApplication.PlayTfSongItem, and it runs a full resync that empties SongsDB,
 * requests song names one per "GetAllSong" broadcast on worker threads, and returns to the UI
 * thread through pushHan, with a ten-minute timeout.
 */
package com.example.tangela.m006_android_project.fragment;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.tangela.m006_android_project.R;
import com.example.tangela.m006_android_project.adapter.AllMusicListAdapter;
import com.example.tangela.m006_android_project.application.MyApplication;
import com.example.tangela.m006_android_project.db.LoveSongsDB;
import com.example.tangela.m006_android_project.db.MorningSongsDB;
import com.example.tangela.m006_android_project.db.NightSongsDB;
import com.example.tangela.m006_android_project.db.SongsDB;
import com.example.tangela.m006_android_project.util.SPUtils;
import com.example.tangela.m006_android_project.util.T;
import com.example.tangela.m006_android_project.view.GifView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class AllMusicListFragment extends Fragment {

    MyApplication app;
    /**
     * Result dialog for a sync, created on first use in SycnAllSongDialog(int) and reused
     * afterwards.
     */
    Dialog SycnAllSongDialog;
    /**
     * Ten-minute timeout for a running sync. It is armed when the song total arrives, replaced if
     * another total arrives, and cancelled when the sync finishes or the fragment pauses.
     */
    Timer SycnSongTimer;
    SongsDB songsDB;
    LoveSongsDB loveSongsDB;
    MorningSongsDB morningSongsDB;
    NightSongsDB nightSongsDB;
    int TFPlaySongId = 0;
    AllMusicListAdapter allMusicListAdapter;
    /**
     * Rows for the list view, each holding "song_id" (int) and "song_name" (String). pushHan
     * clears and refills this same object and then calls notifyDataSetChanged.
     */
    ArrayList<HashMap<String, Object>> lists;
    Context context;
    ListView list_all_music;
    /**
     * Song count last reported by the "SongTotalNum" broadcast. GetSongTotalNum compares the
     * 1-based item number against it, so with a total of 3, items 1, 2 and 3 are requested and
     * item 4 ends the sync.
     */
    int SongTotalNumber = 0;
    /**
     * Row count of SongsDB read on "LoveSongListSycn"; zero means the local song list is empty and
     * a sync is started.
     */
    int AllSongLen = 0;
    Button btn_save_music_list;
    //心爱音乐列表
    ArrayList<HashMap<String, Object>> LoveMusicLists;
    //晨读音乐列表
    ArrayList<HashMap<String, Object>> MorningMusicLists;
    //夜读音乐列表
    ArrayList<HashMap<String, Object>> NightMusicLists;
    //该音乐是否能添加至列表
    int loveSongCount = 0;
    /**
     * Like loveSongCount, these hold the playlist row count read just before an insert, and are
     * compared against that playlist's limit in the save listener.
     */
    int morningSongCount = 0;
    int nightSongCount = 0;

    /**
     * Views inside the playlist dialog. They are assigned once, when MusicListDialog is first
     * built, and keep their selected state across later openings.
     */
    private ImageView iv_repeat_all_music_list, iv_repeat_love_music_list, iv_repeat_morning_music_list, iv_repeat_night_music_list;
    private RelativeLayout rl_repeat_all_music_list, rl_repeat_love_music_list, rl_repeat_morning_music_list, rl_repeat_night_music_list, rl_repeat_nothing;

    /**
     * Creates the playlist databases and empty playlist buffers before init(v), because init reads
     * SongsDB straight away to fill the list. The receiver registered here is unregistered in
     * onDestroy, so the two calls stay paired across the fragment's life.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // 不同的地方在这里，创建View的方法变成onCreateView了
        View v = inflater.inflate(R.layout.fragment_music_list_all, null);
        context = getContext();
        app = (MyApplication) getActivity().getApplication();
        songsDB = new SongsDB(context);
        loveSongsDB = new LoveSongsDB(context);
        morningSongsDB = new MorningSongsDB(context);
        nightSongsDB = new NightSongsDB(context);
        LoveMusicLists = new ArrayList<HashMap<String, Object>>();
        MorningMusicLists = new ArrayList<HashMap<String, Object>>();
        NightMusicLists = new ArrayList<HashMap<String, Object>>();
        init(v);

        Log.e("AllMusicListfragment", "------onCreateView--");

        // Sends command 0xE0 with value 3 to the device every time the view is created.
        MyApplication.Write_ble(0xE0, 3);
        context.registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Wires the sync button, loads every song from SongsDB into lists, and attaches the adapter
     * plus the tap and long-press listeners.
     */
    private void init(View v) {
        lists = new ArrayList<>();
        list_all_music = (ListView) v.findViewById(R.id.list_all_music);
        tv_sync_all_song = (TextView) v.findViewById(R.id.tv_sync_all_song);
        // Starting a sync: item 1 and IsGetAllSong=true let the first run of GetSongTotalNum
        // request the first name; the real fetch starts only when the "SongTotalNum" broadcast
        // arrives.
        tv_sync_all_song.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyApplication.GetAllSongItem = 1;
                MyApplication.IsGetAllSong = true;
                MyApplication.Write_ble(0xE0, 8);
                DialogWaitting();
            }
        });
        // Column 0 is read as the song id and column 1 as the name; pushHan case 0 reads SongsDB
        // the same way.
        Cursor c = songsDB.QueryAllSong(context);
        while (c.moveToNext()) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("song_id", c.getInt(0));
            map.put("song_name", c.getString(1));
            lists.add(map);
        }
        c.close();
        allMusicListAdapter = new AllMusicListAdapter(context, lists);
        list_all_music.setAdapter(allMusicListAdapter);
        list_all_music.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.e("allmusicfragment", position + "===setOnItemClickListener===" + lists.get(position).get("song_name"));
                //判断当前App和蓝牙是否已连接
                if (!(MyApplication.right_ble == null | !SPUtils.get(context, "M006_tv_contect", getResources().getString(R.string.tv_contect)).toString().equals(getResources().getString(R.string.tv_contected)))) {
                    // Tapping the row that is already marked as playing sends 0xF0/4 and clears
                    // the highlight, acting as a toggle.
                    if (MyApplication.PlayTfSongItem == position) {
                        MyApplication.Write_ble(0xF0, 4);
                        MyApplication.PlayTfSongItem = -1;
                        allMusicListAdapter.notifyDataSetChanged();
                    } else {
                        // The device is sent position+1, a 1-based number; the PlayState handler
                        // subtracts 1 from TFPlaySongId to get back to a row, so song 3 maps to
                        // row 2.
                        MyApplication.WritePlaySongId(0xF0, position + 1);
                        // The play mode is written 500 ms after the song command, on the Timer
                        // thread, using the stored "PlayMode" (default 0). Each tap replaces the
                        // timer field, and onPause cancels it.
                        timer = new Timer();
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                WritePlayState(Integer.valueOf(SPUtils.get(context, "PlayMode", 0).toString()));
                            }
                        }, 500);
                        MyApplication.PlayTfSongItem = position;
                        allMusicListAdapter.notifyDataSetChanged();
                    }
                } else {
                    T.showShort(context, getResources().getString(R.string.blue_unconnect));
                }
            }
        });
        //设置长按每一项的监听事件
        list_all_music.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Log.e("allmusicfragment", position + "===setOnItemLongClickListener===" + lists.get(position).get("song_name"));
                // A long press opens the playlist dialog for this row and returns true, so no tap
                // is also delivered.
                MusicListDialog(position);
                return true;
            }
        });
    }

    /**
     * Passes modes 0, 1 and 2 through unchanged and sends 0 for any other value; for example, a
     * stored mode of 5 writes 0.
     */
    private void WritePlayState(int PlayMode) {
        if (PlayMode == 0) {
            MyApplication.WriteMusicPlayMode(0xf0, 0);
        } else if (PlayMode == 2) {
            MyApplication.WriteMusicPlayMode(0xF0, 2);
        } else if (PlayMode == 1) {
            MyApplication.WriteMusicPlayMode(0xF0, 1);
        } else {
            MyApplication.WriteMusicPlayMode(0xF0, 0);
        }
    }

    /**
     * Timer for the delayed play-mode write, cancelled and cleared in onPause.
     */
    Timer timer;
    Dialog MusicListDialog;

    /**
     * Shows the add-to-playlist dialog for row po. The dialog is inflated and styled only on the
     * first call; later calls reuse it and only rebind the save button, because its listener has
     * to capture the new po.
     */
    public void MusicListDialog(final int po) {
        if (MusicListDialog == null) {
            // 获取Dialog布局
            View dialog_music_lost = LayoutInflater.from(context).inflate(R.layout.dialog_music_list, null);

            // The "all music" and "nothing" choices, and their divider views, are hidden here
            // because the dialog only adds to the three playlists.
            rl_repeat_all_music_list = (RelativeLayout) dialog_music_lost.findViewById(R.id.rl_repeat_all_music_list);
            rl_repeat_all_music_list.setVisibility(View.GONE);
            rl_repeat_nothing = (RelativeLayout) dialog_music_lost.findViewById(R.id.rl_repeat_nothing);
            rl_repeat_nothing.setVisibility(View.GONE);
            dialog_music_lost.findViewById(R.id.view_nothing_down).setVisibility(View.GONE);
            dialog_music_lost.findViewById(R.id.view_allmusic).setVisibility(View.GONE);
            rl_repeat_love_music_list = (RelativeLayout) dialog_music_lost.findViewById(R.id.rl_repeat_love_music_list);
            rl_repeat_morning_music_list = (RelativeLayout) dialog_music_lost.findViewById(R.id.rl_repeat_morning_music_list);
            rl_repeat_night_music_list = (RelativeLayout) dialog_music_lost.findViewById(R.id.rl_repeat_night_music_list);

            iv_repeat_all_music_list = (ImageView) dialog_music_lost.findViewById(R.id.iv_repeat_all_music_list);
            iv_repeat_love_music_list = (ImageView) dialog_music_lost.findViewById(R.id.iv_repeat_love_music_list);
            iv_repeat_morning_music_list = (ImageView) dialog_music_lost.findViewById(R.id.iv_repeat_morning_music_list);
            iv_repeat_night_music_list = (ImageView) dialog_music_lost.findViewById(R.id.iv_repeat_night_music_list);

            // The three row listeners act as a radio group: each selects its own icon and clears
            // the others, and the save button reads which icon is selected.
            rl_repeat_love_music_list.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    iv_repeat_all_music_list.setSelected(false);
                    iv_repeat_love_music_list.setSelected(true);
                    iv_repeat_morning_music_list.setSelected(false);
                    iv_repeat_night_music_list.setSelected(false);
                }
            });
            rl_repeat_morning_music_list.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    iv_repeat_all_music_list.setSelected(false);
                    iv_repeat_love_music_list.setSelected(false);
                    iv_repeat_morning_music_list.setSelected(true);
                    iv_repeat_night_music_list.setSelected(false);
                }
            });
            rl_repeat_night_music_list.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    iv_repeat_all_music_list.setSelected(false);
                    iv_repeat_love_music_list.setSelected(false);
                    iv_repeat_morning_music_list.setSelected(false);
                    iv_repeat_night_music_list.setSelected(true);
                }
            });


            Button btn_cancel_music_list = (Button) dialog_music_lost.findViewById(R.id.btn_cancel_music_list);
            btn_cancel_music_list.setVisibility(View.VISIBLE);
            btn_cancel_music_list.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //关闭
                    MusicListDialog.dismiss();
                }
            });
            //选择完歌单后按钮监听
            btn_save_music_list = (Button) dialog_music_lost.findViewById(R.id.btn_save_music_list);


            MusicListDialog = new Dialog(context, R.style.WarmRemindDialog);
            /*去掉Dialog标题*/
            MusicListDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // 各组通用部分
            MusicListDialog.setContentView(dialog_music_lost);
            MusicListDialog.setCanceledOnTouchOutside(false);
            // 加入返回按钮监听事件
            MusicListDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {

                    }
                    return false;
                }
            });
            // 设置dialog大小
            Window window = MusicListDialog.getWindow();
            window.setGravity(Gravity.CENTER);
            WindowManager.LayoutParams wl = window.getAttributes();
            // 设置宽度
            wl.width = window.getWindowManager().getDefaultDisplay().getWidth() - 100;
            window.setAttributes(wl);
        }
        Log.e("allmusicfragment", "===dialog==po=" + po);
        // Rebound on every call so the click uses this call's po rather than the row captured when
        // the dialog was first built.
        btn_save_music_list.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Same connection test as the row tap: nothing is written to a database unless the
                // device is present and marked connected.
                if (!(MyApplication.right_ble == null | !SPUtils.get(context, "M006_tv_contect", getResources().getString(R.string.tv_contect)).toString().equals(getResources().getString(R.string.tv_contected)))) {
                    // The love playlist accepts the insert while it holds 50 or fewer rows,
                    // counted before UpdateSong runs.
                    if (iv_repeat_love_music_list.isSelected()) {
                        Cursor count = loveSongsDB.QueryAllSong(context);
                        loveSongCount = count.getCount();
                        count.close();
                        if (loveSongCount <= 50) {
                            LoveMusicLists.clear();
                            loveSongsDB.UpdateSong(context, (int) lists.get(po).get("song_id"), lists.get(po).get("song_name").toString());

                            // After the insert, the whole love playlist is read back, because the
                            // device is sent the complete list rather than only the new song.
                            Cursor cl = loveSongsDB.QueryAllSong(context);
                            while (cl.moveToNext()) {
                                HashMap<String, Object> map = new HashMap<String, Object>();
                                map.put("song_id", cl.getInt(0));
                                Log.e("musiclistactivity", "======setOnClickListener=====最爱音乐列表===" + cl.getInt(0));
                                map.put("song_name", cl.getString(1));
                                LoveMusicLists.add(map);
                            }
                            cl.close();
                            try {
                                Log.e("MusicListActivty", "===WriteBleByte(0xA4,LoveMusicLists).length===" + WriteBleByte(0xA4, LoveMusicLists).length);
                                // Packets longer than 20 bytes are split into 20-byte writes plus
                                // a remainder. For example, 52 bytes go out as 0–20, 20–40 and
                                // 40–52; 40 bytes give exactly two chunks; 20 bytes or fewer go
                                // out in a single write.
                                if (WriteBleByte(0xA4, LoveMusicLists).length > 20) {
                                    int le = WriteBleByte(0xA4, LoveMusicLists).length / 20;
                                    int len = WriteBleByte(0xA4, LoveMusicLists).length % 20;
                                    for (int i = 0; i < le; i++) {
                                        MyApplication.WriteMusicList(Arrays.copyOfRange(WriteBleByte(0xA4, LoveMusicLists), i * 20, (i + 1) * 20));
                                    }
                                    if (len > 0) {
                                        MyApplication.WriteMusicList(Arrays.copyOfRange(WriteBleByte(0xA4, LoveMusicLists), WriteBleByte(0xA4, LoveMusicLists).length - len, WriteBleByte(0xA4, LoveMusicLists).length));
                                    }
                                } else {
                                    for (int i = 0; i < WriteBleByte(0xA4, LoveMusicLists).length; i++) {
                                        Log.e("MusicListActivty", (WriteBleByte(0xA4, LoveMusicLists)[i] & 0xff) + "======");
                                    }
                                    MyApplication.WriteMusicList(WriteBleByte(0xA4, LoveMusicLists));
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        } else {
                            T.showShort(context, getResources().getString(R.string.love_music_over));
                        }
                        // The dialog closes and "LoveMusicUpdate" is broadcast whether or not the
                        // limit allowed the insert.
                        MusicListDialog.dismiss();
                        context.sendBroadcast(new Intent("LoveMusicUpdate"));
                    } else if (iv_repeat_morning_music_list.isSelected()) {
                        Cursor count = morningSongsDB.QueryAllSong(context);
                        morningSongCount = count.getCount();
                        count.close();
                        // Morning and night playlists accept the insert at 9 or fewer existing
                        // rows, and their packet is sent in one write with no 20-byte split.
                        if (morningSongCount <= 9) {
                            MorningMusicLists.clear();
                            morningSongsDB.UpdateSong(context, (int) lists.get(po).get("song_id"), lists.get(po).get("song_name").toString());
                            Cursor cM = morningSongsDB.QueryAllSong(context);
                            while (cM.moveToNext()) {
                                HashMap<String, Object> map = new HashMap<String, Object>();
                                Log.e("musiclistactivity", "=======setOnClickListener====晨读音乐列表===" + cM.getInt(0));
                                map.put("song_id", cM.getInt(0));
                                map.put("song_name", cM.getString(1));
                                MorningMusicLists.add(map);
                            }
                            cM.close();
                            MyApplication.WriteMusicList(WriteBleByte(0xB0, MorningMusicLists));
                        } else {
                            T.showShort(context, getResources().getString(R.string.morning_music_over));
                        }
                        MusicListDialog.dismiss();
                        context.sendBroadcast(new Intent("MorningMusicUpdate"));
                    } else if (iv_repeat_night_music_list.isSelected()) {
                        Cursor count = nightSongsDB.QueryAllSong(context);
                        nightSongCount = count.getCount();
                        count.close();
                        if (nightSongCount <= 9) {
                            NightMusicLists.clear();
                            nightSongsDB.UpdateSong(context, (int) lists.get(po).get("song_id"), lists.get(po).get("song_name").toString());
                            Cursor cn = nightSongsDB.QueryAllSong(context);
                            while (cn.moveToNext()) {
                                HashMap<String, Object> map = new HashMap<String, Object>();
                                Log.e("musiclistactivity", "=======setOnClickListener====夜读音乐列表===" + cn.getInt(0));
                                map.put("song_id", cn.getInt(0));
                                map.put("song_name", cn.getString(1));
                                NightMusicLists.add(map);
                            }
                            cn.close();
                            MyApplication.WriteMusicList(WriteBleByte(0xB1, NightMusicLists));
                        } else {
                            T.showShort(context, getResources().getString(R.string.night_music_over));
                        }
                        MusicListDialog.dismiss();
                        context.sendBroadcast(new Intent("NightMusicUpdate"));
                    } else {
                        T.showShort(context, getResources().getString(R.string.music_list_warm));
                    }
                } else {
                    T.showShort(context, getResources().getString(R.string.blue_unconnect));
                }
            }
        });

        MusicListDialog.show();
    }


    /**
     * Builds [command, 2×count, then two bytes per song id, high byte first]. For example, ids 300
     * and 5 with command 0xB0 give {0xB0, 4, 1, 44, 0, 5}, since 300/256 = 1 and 300%256 = 44. The
     * length byte is a cast, so only its low 8 bits are kept.
     */
    private byte[] WriteBleByte(int command, ArrayList<HashMap<String, Object>> lists) {
        int length = lists.size();
        byte[] data = new byte[length * 2 + 2];
        data[0] = (byte) command;
        data[1] = (byte) (length * 2);
        if (length > 0) {
            for (int i = 0; i < length; i++) {
                data[i * 2 + 2] = (byte) ((int) lists.get(i).get("song_id") / 256);
                data[i * 2 + 3] = (byte) ((int) lists.get(i).get("song_id") % 256);
            }
        }
        return data;
    }

    /**
     * Runs one step of the name fetch on its own thread, started once per "SongTotalNum" or
     * "GetAllSong" broadcast. It never changes GetAllSongItem except resetting it to 1 at the end;
     * each step reads the shared item number and IsGetAllSong flag as they stand at that moment.
     */
    Runnable GetSongTotalNum = new Runnable() {
        @Override
        public void run() {
            int i = MyApplication.GetAllSongItem;
            if (i <= SongTotalNumber) {
                if (i == 1) {
                    MyApplication.IsGetSongName = true;
                }
                Log.e("music", MyApplication.IsGetAllSong + "===获取歌名String=mainactivity=i=" + i);
                // The flag is cleared before the request, so the same item is requested at most
                // once until the flag is set true again.
                if (MyApplication.IsGetAllSong) {
                    MyApplication.IsGetAllSong = false;
                    MyApplication.SongId = i;
                    MyApplication.WritetoSongName(0xE0, i);
                    Log.e("music", MyApplication.SongId + "===获取歌名String=mainactivity==");
                }
            } else {
                Log.e("music", MyApplication.SongId + "===保存此设备Mac地址=mainactivity==");
                pushHan.sendEmptyMessage(0);
                MyApplication.GetAllSongItem = 1;
                SPUtils.put(context, "TFPlaySongId", 1);
            }
        }
    };


    /**
     * Handles the device-event broadcasts listed in makeGattUpdateIntentFilter. Each action reads
     * its value from SPUtils rather than from the Intent, so the stored value is expected to be
     * written before the broadcast is sent.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals("PlayState")) {
                // A stored state of 0 is treated as playing; any other value, including the
                // default 2 when nothing is stored, clears the highlight.
                int playstate = Integer.valueOf(SPUtils.get(context, "PlayState", 2).toString());
                Log.e("musiclistactivity", "=====mGattUpdateReceiver==playstate====所有音乐列表===" + playstate + "---" + TFPlaySongId + "---" + Integer.valueOf(SPUtils.get(context, "TFPlaySongId", 1).toString()));
                if (playstate == 0) {
                    //正在播放
                    MyApplication.PlayTfSongItem = Integer.valueOf(SPUtils.get(context, "TFPlaySongId", 1).toString()) - 1;
                    Log.e("musiclistactivity", "=====mGattUpdateReceiver==playstate====所有音乐列表===MyApplication.PlayTfSongItem-- " + MyApplication.PlayTfSongItem);
                    list_all_music.setSelection(MyApplication.PlayTfSongItem);
                    allMusicListAdapter.notifyDataSetChanged();
                } else {
                    //暂停，停止播放
                    MyApplication.PlayTfSongItem = -1;
                    list_all_music.setSelection(MyApplication.PlayTfSongItem);
                    allMusicListAdapter.notifyDataSetChanged();
                }
            } else if (action.equals("fPlayState")) {
                // Only a nonzero "fPlayState" clears the highlight; 0 leaves the current row
                // marked.
                int fplay = Integer.valueOf(SPUtils.get(context, "fPlayState", 0).toString());
                if (fplay != 0) {
                    //正在播放
                    MyApplication.PlayTfSongItem = -1;
                    list_all_music.setSelection(MyApplication.PlayTfSongItem);
                    allMusicListAdapter.notifyDataSetChanged();
                }
            } else if (action.equals("SongTotalNum")) {
                // A new total starts a fresh sync: SongsDB is emptied, the first fetch step is
                // started, and any earlier timeout is cancelled before a new one is armed. If the
                // sync does not finish within 1000*60*10 = 600000 ms, message 1 shows the failure
                // dialog.
                SongTotalNumber = Integer.valueOf(SPUtils.get(context, "SongTotalNum", 0).toString());
                Log.e("musiclistactivity", "=====mGattUpdateReceiver==SongTotalNum==总歌曲数目=" + SongTotalNumber);
                songsDB.DeleteAllSong(context);
                new Thread(GetSongTotalNum).start();
                if (SycnSongTimer != null) SycnSongTimer.cancel();
                SycnSongTimer = new Timer();
                SycnSongTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        pushHan.sendEmptyMessage(1);
                    }
                }, 1000 * 60 * 10);
            } else if (action.equals("GetAllSong")) {
                new Thread(GetSongTotalNum).start();
            } else if (action.equals("LowBattery")) {
                MyApplication.PlayTfSongItem = -1;
                list_all_music.setSelection(MyApplication.PlayTfSongItem);
                allMusicListAdapter.notifyDataSetChanged();
            } else if (action.equals("LoveSongListSycn")) {
                // When SongsDB has no rows and right_ble is non-null, the same sync command as the
                // button is sent and the waiting dialog is shown.
                Cursor cuall = songsDB.QueryAllSong(context);
                Log.e("musiclistactivity", "==c=果所有音乐列表里面没有歌曲，则获取所有音乐歌曲数目，重新获取所有歌曲=" + cuall.getCount());
                AllSongLen = cuall.getCount();
                cuall.close();
                if (AllSongLen == 0) {
                    if (MyApplication.right_ble != null) {
                        MyApplication.Write_ble(0xE0, 8);
                        DialogWaitting();
                    }
                }
            } else if (action.equals("SongWrong")) {
                Log.e("tag", "-AllMusicListFragment--SongWrong--" + SPUtils.get(context, "SongWrong", 0));
                // Codes 5 and 7 close the waiting dialog; every other code is ignored.
                switch (Integer.valueOf(SPUtils.get(context, "SongWrong", 0).toString())) {
                    case 5:
                        if (WaittingDialog != null) {
                            WaittingDialog.dismiss();
                        }
                        break;
                    case 7:
                        if (WaittingDialog != null) {
                            WaittingDialog.dismiss();
                        }
                        break;
                }
            }
        }
    };

    TextView tv_sync_all_song;

    Dialog WaittingDialog;

    /**
     * Shows the modal sync-progress dialog with the animated GIF. It is built once and reused, and
     * is closed by pushHan or by the "SongWrong" codes 5 and 7.
     */
    private void DialogWaitting() {

        if (WaittingDialog == null) {
            // 获取Dialog布局
            View dialog_unconnect_d = LayoutInflater.from(context).inflate(R.layout.dialog_waitting, null);
            GifView gif1 = (GifView) dialog_unconnect_d.findViewById(R.id.gifview_d);
            gif1.setMovieResource(R.raw.waiting);

            TextView tv = (TextView) dialog_unconnect_d.findViewById(R.id.tv_waitting);
            tv.setText(getResources().getString(R.string.sync_music));

            WaittingDialog = new Dialog(context, R.style.WarmRemindDialog);
            /*去掉Dialog标题*/
            WaittingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // 各组通用部分
            WaittingDialog.setContentView(dialog_unconnect_d);
            WaittingDialog.setCanceledOnTouchOutside(false);
            // 加入返回按钮监听事件
            WaittingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    }
                    return false;
                }
            });
            // 设置dialog大小
            Window window = WaittingDialog.getWindow();
            window.setGravity(Gravity.CENTER);
            WindowManager.LayoutParams wl = window.getAttributes();
            // 设置宽度
            wl.width = window.getWindowManager().getDefaultDisplay().getWidth() - 100;
            window.setAttributes(wl);
        }

        WaittingDialog.show();
    }

    /**
     * Lists the action strings that mGattUpdateReceiver compares against; an action added here
     * also needs its own branch in onReceive.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("PlayState");
        intentFilter.addAction("SongTotalNum");
        intentFilter.addAction("GetAllSong");
        intentFilter.addAction("fPlayState");
        intentFilter.addAction("LowBattery");
        intentFilter.addAction("LoveSongListSycn");
        intentFilter.addAction("SongWrong");
        return intentFilter;
    }

    /**
     * Cancels both timers so a pending play-mode write or sync timeout does not run while the
     * fragment is paused.
     */
    @Override
    public void onPause() {
        // Fragment不可见时的处理逻辑在这里
        super.onPause();

        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (SycnSongTimer != null) {
            SycnSongTimer.cancel();
            SycnSongTimer = null;
        }
    }

    /**
     * A Handler created without a Looper argument is bound to the thread constructing the
     * fragment, so the worker thread and the timer thread post here to touch views and show
     * dialogs.
     */
    Handler pushHan = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Sync finished: reload lists from SongsDB, copy "device_address" into
                // "DeviceSaveAddress", refresh the view, swap the waiting dialog for the success
                // dialog, and cancel the timeout.
                case 0:
                    lists.clear();
                    Cursor c = songsDB.QueryAllSong(context);
                    while (c.moveToNext()) {
                        HashMap<String, Object> map = new HashMap<String, Object>();
                        map.put("song_id", c.getInt(0));
                        map.put("song_name", c.getString(1));
                        lists.add(map);
                    }
                    c.close();
                    SPUtils.put(context, "DeviceSaveAddress", SPUtils.get(context, "device_address", "").toString());
                    allMusicListAdapter.notifyDataSetChanged();
                    if (WaittingDialog != null) {
                        WaittingDialog.dismiss();
                    }
                    SycnAllSongDialog(1);
                    if (SycnSongTimer != null) {
                        SycnSongTimer.cancel();
                    }
                    break;
                // Timeout reached: show the failure dialog and close the waiting dialog; SongsDB
                // keeps whatever rows were saved before the timeout.
                case 1:
                    SycnAllSongDialog(0);
                    if (WaittingDialog != null) {
                        WaittingDialog.dismiss();
                    }
                    break;
            }
        }
    };

    /**
     * Unregisters the receiver registered in onCreateView, using the same stored context.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mGattUpdateReceiver != null) {
            context.unregisterReceiver(mGattUpdateReceiver);
        }
    }

    /**
     * The dialog is built once; its message text is set from sycntype on every call.
     */
    private void SycnAllSongDialog(int sycntype) {

        if (SycnAllSongDialog == null) {
            // 获取Dialog布局
            View dialog_unconnect_d = LayoutInflater.from(context).inflate(R.layout.dialog_restore, null);

            // Hides the cancel button and its view, so the confirm button is the only way to close
            // the dialog.
            dialog_unconnect_d.findViewById(R.id.restore_view).setVisibility(View.GONE);
            dialog_unconnect_d.findViewById(R.id.tv_restore_cancel).setVisibility(View.GONE);
            dialog_unconnect_d.findViewById(R.id.tv_restore_sure).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //关闭
                    SycnAllSongDialog.dismiss();
                }
            });

            SycnAllSongDialog = new Dialog(context, R.style.WarmRemindDialog);
            /*去掉Dialog标题*/
            SycnAllSongDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // 各组通用部分
            SycnAllSongDialog.setContentView(dialog_unconnect_d);
            SycnAllSongDialog.setCanceledOnTouchOutside(false);
            // 加入返回按钮监听事件
            SycnAllSongDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    }
                    return false;
                }
            });
            // 设置dialog大小
            Window window = SycnAllSongDialog.getWindow();
            window.setGravity(Gravity.CENTER);
            WindowManager.LayoutParams wl = window.getAttributes();
            // 设置宽度
            wl.width = window.getWindowManager().getDefaultDisplay().getWidth() - 100;
            window.setAttributes(wl);
        }
        // Looked up through the dialog's content view on every call, so the text can change while
        // the same dialog is reused.
        TextView textView = (TextView) SycnAllSongDialog.findViewById(R.id.textView);
        // pushHan passes 1 when the sync finishes and 0 on timeout; any nonzero value shows the
        // success text.
        if (sycntype == 0) {
            textView.setText(getResources().getString(R.string.sycn_all_song_fail));
        } else {
            textView.setText(getResources().getString(R.string.sycn_all_song_success));
        }

        SycnAllSongDialog.show();
    }


}
