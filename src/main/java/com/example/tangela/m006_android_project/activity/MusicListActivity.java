/*
 * Shows a music-list screen with four tabs, each backed by a fragment that is created on first use
 * and swapped into one container with show/hide transactions. Each time the screen starts, a timer
 * sends two commands through app.Write_ble. For the whole life of the activity, a receiver listens
 * for two broadcasts. Each broadcast rebuilds the night or the morning song table from a
 * dash-separated id string stored in SPUtils, resolving every id to a name through songsDB. The
 * receiver is registered in onCreate and only unregistered in onDestroy, so tables keep updating
 * while the activity is paused.
 */
package com.example.tangela.m006_android_project.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.tangela.m006_android_project.R;
import com.example.tangela.m006_android_project.application.MyApplication;
import com.example.tangela.m006_android_project.db.LoveSongsDB;
import com.example.tangela.m006_android_project.db.MorningSongsDB;
import com.example.tangela.m006_android_project.db.NightSongsDB;
import com.example.tangela.m006_android_project.db.SongsDB;
import com.example.tangela.m006_android_project.fragment.AllMusicListFragment;
import com.example.tangela.m006_android_project.fragment.LoveMusicListFragment;
import com.example.tangela.m006_android_project.fragment.MorningMusicListFragment;
import com.example.tangela.m006_android_project.fragment.NightMusicListFragment;
import com.example.tangela.m006_android_project.util.SPUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class MusicListActivity extends AppCompatActivity {
    Context context;
    SongsDB songsDB;
    Timer timer;
    MyApplication app;
    ArrayList<HashMap<String, Object>> LoveMusicLists,MorningMusicLists,NightMusicLists;
    LoveSongsDB loveSongsDB;
    MorningSongsDB morningSongsDB;
    NightSongsDB nightSongsDB;
    TextView tv_music_list_title_all,tv_music_list_title_love,tv_music_list_title_morning,tv_music_list_title_night;
    ImageView iv_music_list_all,iv_music_list_love,iv_music_list_morning,iv_music_list_night;
    AllMusicListFragment allMusicListFragment;
    LoveMusicListFragment loveMusicListFragment;
    MorningMusicListFragment morningMusicListFragment;
    NightMusicListFragment nightMusicListFragment;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music_list);
        context=this;
        app=(MyApplication) getApplication();
        // songsDB is the lookup source: the receiver asks it for the name of each synced id before
        // writing that id into the night or morning table.
        songsDB = new SongsDB(context);
        //我的收藏，同步到普通闹钟，今生，梦境
        loveSongsDB = new LoveSongsDB(context);
        morningSongsDB = new MorningSongsDB(context);
        nightSongsDB = new NightSongsDB(context);
        LoveMusicLists=new ArrayList<>();
        MorningMusicLists=new ArrayList<>();
        NightMusicLists=new ArrayList<>();
        // A recreated screen gets back the fragments it held; they are kept, not added again.
        for (Fragment f : getSupportFragmentManager().getFragments()) {
            if (f instanceof AllMusicListFragment) allMusicListFragment = (AllMusicListFragment) f;
            if (f instanceof LoveMusicListFragment) loveMusicListFragment = (LoveMusicListFragment) f;
            if (f instanceof MorningMusicListFragment) morningMusicListFragment = (MorningMusicListFragment) f;
            if (f instanceof NightMusicListFragment) nightMusicListFragment = (NightMusicListFragment) f;
        }
        init();
        // Registered here and unregistered in onDestroy, so the pair spans the whole activity
        // lifetime rather than only the visible period.
        registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
    }

    private void init() {
        tv_music_list_title_all = (TextView) findViewById(R.id.tv_music_list_title_all);
        iv_music_list_all = (ImageView) findViewById(R.id.iv_music_list_all);

        tv_music_list_title_love = (TextView) findViewById(R.id.tv_music_list_title_love);
        iv_music_list_love = (ImageView) findViewById(R.id.iv_music_list_love);

        tv_music_list_title_morning = (TextView) findViewById(R.id.tv_music_list_title_morning);
        iv_music_list_morning = (ImageView) findViewById(R.id.iv_music_list_morning);

        tv_music_list_title_night = (TextView) findViewById(R.id.tv_music_list_title_night);
        iv_music_list_night = (ImageView) findViewById(R.id.iv_music_list_night);
        // Starting on tab 0 means the all-songs fragment is always created and shown when the
        // screen opens, before any click.
        SetLinearlayoutSel(0);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A new Timer is built on every onStart because onPause cancels the previous one, and a
        // cancelled Timer cannot schedule again.
        timer=new Timer();
        // One-shot task that runs 200 ms after onStart on the timer's background thread, not on
        // the UI thread.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    app.Write_ble(0xE0,3);
                    // Keeps a 200 ms gap between the two writes. Any exception, including an
                    // interrupt here, is swallowed, so a failure in the first write also skips the
                    // second.
                    Thread.sleep(200);
                    app.Write_ble(0xAC,0);
                } catch (Exception e) {

                }
            }
        },200);
    }


    /**
     * Click handler for the back button and the four tab rows. A view id not listed here does
     * nothing.
     */
    public void MusicListBtn(View view) {
        switch (view.getId()){
            case R.id.iv_music_list_back://go back
                finish();
                break;
            case R.id.ly_music_list_title_all://全部列表
                SetLinearlayoutSel(0);
                break;
            case R.id.ly_music_list_title_love://我的收藏
                SetLinearlayoutSel(1);
                break;
            case R.id.ly_music_list_title_morning://普通闹钟
                SetLinearlayoutSel(2);
                break;
            case R.id.ly_music_list_title_night://今生，梦境播放列表
                SetLinearlayoutSel(3);
                break;
        }
    }
    //设置四个linearlayout的点击状态
    private void SetLinearlayoutSel(int i) {
        // Every tab is cleared first so exactly one ends up selected. A value outside 0–3 leaves
        // all four cleared and leaves the shown fragment unchanged.
        tv_music_list_title_all.setSelected(false);
        iv_music_list_all.setVisibility(View.INVISIBLE);
        tv_music_list_title_love.setSelected(false);
        iv_music_list_love.setVisibility(View.INVISIBLE);
        tv_music_list_title_morning.setSelected(false);
        iv_music_list_morning.setVisibility(View.INVISIBLE);
        tv_music_list_title_night.setSelected(false);
        iv_music_list_night.setVisibility(View.INVISIBLE);
        switch (i) {
            case 0:
                tv_music_list_title_all.setSelected(true);
                iv_music_list_all.setVisibility(View.VISIBLE);
                initFragmentall();//全部列表
                break;
            case 1:
                tv_music_list_title_love.setSelected(true);
                iv_music_list_love.setVisibility(View.VISIBLE);
                initFragmentlove();//我的收藏
                break;
            case 2:
                tv_music_list_title_morning.setSelected(true);
                iv_music_list_morning.setVisibility(View.VISIBLE);
                initFragmentmorning(); //普通闹钟
                break;
            case 3:
                tv_music_list_title_night.setSelected(true);
                iv_music_list_night.setVisibility(View.VISIBLE);
                initFragmentnight();// 今生，梦境
                break;
            default:
                break;
        }

    }
    //全部列表
    private void initFragmentall() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // The fragment is created and added only on the first visit, so later visits reuse the
        // same instance and keep its state. hideFragment also hides the fragment just added, but
        // the show queued after it is applied later in the same transaction, so that fragment ends
        // visible.
        if (allMusicListFragment == null) {
            allMusicListFragment =new AllMusicListFragment();
            transaction.add(R.id.fragment_view,allMusicListFragment);
        }
        hideFragment(transaction);//隐藏fragment
        transaction.show(allMusicListFragment);//展现的fragment
        transaction.commit();//提交
    }
    //我的收藏
    private void initFragmentlove() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (loveMusicListFragment == null) {
            loveMusicListFragment = new LoveMusicListFragment();
            transaction.add(R.id.fragment_view, loveMusicListFragment);
        }
        hideFragment(transaction);//隐藏fragment
        transaction.show(loveMusicListFragment);//展现的fragment
        transaction.commit();//提交
    }
    //普通闹钟
    private void initFragmentmorning() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (morningMusicListFragment == null) {
            morningMusicListFragment = new MorningMusicListFragment();
            transaction.add(R.id.fragment_view, morningMusicListFragment);
        }
        hideFragment(transaction);//隐藏fragment
        transaction.show(morningMusicListFragment);//展现的fragment
        transaction.commit();//提交
    }
    //今生，梦境
    private void initFragmentnight() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (nightMusicListFragment == null) {
            nightMusicListFragment = new NightMusicListFragment();
            transaction.add(R.id.fragment_view, nightMusicListFragment);
        }
        hideFragment(transaction);//隐藏fragment
        transaction.show(nightMusicListFragment);//展现的fragment
        transaction.commit();//提交
    }
    //隐藏fragment
    private void hideFragment(FragmentTransaction transaction) {
        if (allMusicListFragment != null) {
            transaction.hide(allMusicListFragment);
        }
        if (loveMusicListFragment!= null) {
            transaction.hide(loveMusicListFragment);
        }
        if (morningMusicListFragment != null) {
            transaction.hide(morningMusicListFragment);
        }
        if (nightMusicListFragment != null) {
            transaction.hide(nightMusicListFragment);
        }
    }
    /**
     * Static accumulator used by countStr. It is shared across all instances and must be reset to
     * 0 before each count, as both receiver branches do, or earlier totals leak into the result.
     */
    private static int counter = 0;
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if(action.equals("NightSongSycn")){
                Log.e("tag","=MusicListActivity==mGattUpdateReceiver=NightSongSycn="+SPUtils.get(context, "NightSongSycn", ""));
                // The command is written before the table is touched, and it is written whether
                // the stored list is empty or not.
                app.Write_ble(0xAD,0);

                // An empty stored value means the synced list is empty, so the table is only
                // cleared.
                if (SPUtils.get(context,"NightSongSycn","").equals("")){
                    nightSongsDB.DeleteAllNightSong(context);
                }else {
                    // The table is cleared before rebuilding, so ids missing from the new string
                    // do not survive from an earlier sync.
                    nightSongsDB.DeleteAllNightSong(context);
                    counter = 0;

                    //当前播放列表长度
                    int NightSonglen = countStr(SPUtils.get(context,"NightSongSycn","").toString(),"-");
                    Log.e("MusicListActivity","=MusicListActivity==mGattUpdateReceiver=NightSongSycn=NightSonglen==="+NightSonglen);
                    int NightList[] = new int[NightSonglen];
                    for (int i=0;i<NightSonglen;i++){
                        // The stored string is re-read and re-split on each pass. Taking
                        // "12-7-30-" as the example, the pieces at indexes 0–2 are 12, 7 and 30. A
                        // non-numeric piece throws NumberFormatException out of onReceive.
                        NightList[i]=Integer.valueOf(SPUtils.get(context,"NightSongSycn","").toString().split("-")[i]);
                    }
                    for (int j = 0; j < NightList.length; j++) {
                        // Column 0 of each matching row is taken as the song name and stored with
                        // the same id. An id with no row adds nothing, and each cursor is closed
                        // before the next id is queried.
                        Cursor cn = songsDB.QuerybyId(context,NightList[j]);
                        while (cn.moveToNext()){
                            Log.e("MusicListActivity","=MusicListActivity==mGattUpdateReceiver=NightSongSycn="+NightList[j]+"--歌名-"+cn.getString(0));
                            nightSongsDB.UpdateSong(context,NightList[j],cn.getString(0));
                        }
                        cn.close();
                    }
                }
            }else if(action.equals("MorningSongSycn")){
                // Same flow as the night branch but with its own command, preference key and
                // table.
                app.Write_ble(0xA0,0);
                Log.e("tag","=MusicListActivity==mGattUpdateReceiver=MorningSongSycn="+SPUtils.get(context, "MorningSongSycn", ""));
                if (SPUtils.get(context,"MorningSongSycn","").equals("")){
                    morningSongsDB.DeleteAllMorningSong(context);
                }else {
                    morningSongsDB.DeleteAllMorningSong(context);
                    // Reset here for the same reason as in the night branch: counter is static and
                    // still holds the total from any earlier count.
                    counter = 0;
                    //当前播放列表长度
                    int MorningSonglen = countStr(SPUtils.get(context,"MorningSongSycn","").toString(),"-");
                    // The array is sized by the dash count, so only that many leading pieces of
                    // the string are parsed.
                    int MorningList [] = new int[MorningSonglen];
                    Log.e("MusicListActivity","=MusicListActivity==mGattUpdateReceiver=MorningSongSycn===MorningSonglen="+SPUtils.get(context,"MorningSongSycn","")+"--"+MorningSonglen+"=MorningList="+MorningList.length);
                    for (int i=0;i<MorningSonglen;i++){
                        MorningList[i]=Integer.valueOf(SPUtils.get(context,"MorningSongSycn","").toString().split("-")[i]);
                    }
                    for (int j = 0; j < MorningList.length; j++) {
                        Cursor cn = songsDB.QuerybyId(context,MorningList[j]);
                        while (cn.moveToNext()){
                            Log.e("MusicListActivity","=MusicListActivity==mGattUpdateReceiver=MorningSongSycn="+MorningList[j]+"--歌名-"+cn.getString(0));
                            morningSongsDB.UpdateSong(context,MorningList[j],cn.getString(0));
                        }
                        cn.close();
                    }
                }
            }
        }
    };
    private static IntentFilter makeGattUpdateIntentFilter() {
        // Only these two custom action strings reach the receiver.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("NightSongSycn");
        intentFilter.addAction("MorningSongSycn");
        return intentFilter;
    }
    // Counts occurrences of str in target recursively, accumulating in the static counter
    public static int countStr(String target, String str) {
        if (target.indexOf(str) != -1) {
            if (target.indexOf(str) != -1) {
                counter++;
                countStr(target.substring(target.indexOf(str) + str.length()), str);
                return counter;
            }
        }
        return 0;
    }
    @Override
    protected void onPause() {
        super.onPause();
        Log.e("musiclistactivity","=======onPause====同步音乐列表===");
        // Cancelling drops the scheduled writes if they have not yet run when the screen loses
        // focus.
        timer.cancel();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e("musiclistactivity","=======onDestroy====同步音乐列表===");
        // The field is final and set when the object is built, so this check always passes. The
        // unregister matches the registerReceiver call in onCreate.
        if (mGattUpdateReceiver!=null){
            unregisterReceiver(mGattUpdateReceiver);
        }
    }
}
