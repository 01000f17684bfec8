/*
 * Shows the songs stored by MorningSongsDB in a pull-to-refresh XListView and keeps that list in
 * step with the database. Every reload goes through geneItems, which rebuilds the shared items
 * list from a cursor. Rows on screen change only after notifyDataSetChanged or after a new
 * ItemAdapter is set. Reloads come from becoming visible, pull-to-refresh, load-more, a swipe
 * delete and the "MorningMusicUpdate" broadcast. After a delete, the remaining song ids are packed
 * into a byte frame with command 176 and handed to MyApplication.WriteMusicList.
 */
package com.example.tangela.m006_android_project.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.example.tangela.m006_android_project.R;
import com.example.tangela.m006_android_project.adapter.ItemAdapter;
import com.example.tangela.m006_android_project.application.MyApplication;
import com.example.tangela.m006_android_project.db.MorningSongsDB;
import com.example.tangela.m006_android_project.listview.XListView;
import com.example.tangela.m006_android_project.util.DateUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class MorningMusicListFragment extends Fragment implements
        XListView.IXListViewListener, XListView.RemoveListener,
        AdapterView.OnItemClickListener {

    private XListView mListView;
    private Handler mHandler;
    /**
     * One map per row, with keys "song_id" (Integer) and "song_name" (String). It is handed to
     * each new ItemAdapter through setData and is refilled in place rather than replaced.
     */
    private ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
    private ItemAdapter adapter;
    private static int refreshCnt = 0;
    private int start = 10;
    Context context;
    MyApplication app;
    MorningSongsDB morningSongsDB;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_music_list_morning,null);
        context=this.getContext();
        app= (MyApplication) getActivity().getApplication();
        morningSongsDB=new MorningSongsDB(context);
        // Runs after context and morningSongsDB are set, because init loads the first rows through
        // them.
        init(v);
        mHandler = new Handler();
        // Stays registered on this context until onDestroy unregisters it.
        context.registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        return v;
    }

    private void init(View v) {
        mListView = (XListView) v.findViewById(R.id.xListView_morning);
        mListView.setPullLoadEnable(true);
        mListView.setRemoveListener(this);
        mListView.setOnItemClickListener(this);
        mListView.setXListViewListener(this);
        // Rows are loaded before the adapter is built, so the first draw already shows the
        // database contents.
        geneItems();
        adapter = new ItemAdapter(context);
        adapter.setData(items);
        mListView.setAdapter(adapter);
    }
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Log.e("tag", "========================MorningMusicListFragment=hidden=====" + hidden);
        // Becoming visible rebuilds both the rows and the adapter from the database, so edits made
        // elsewhere appear. onLoad then closes any open refresh or load-more indicator.
        if (!hidden) {
            geneItems();
            adapter = new ItemAdapter(context);
            adapter.setData(items);
            mListView.setAdapter(adapter);
            onLoad();

        } else {
            mListView.isSlide=false;
            // itemView can be null here, hence the check before touching tv_coating.
            if( mListView.itemView!=null){
                mListView.itemView.findViewById(R.id.tv_coating).setVisibility(View.VISIBLE);
            }

        }
    }
    private void geneItems() {
        // Clearing first means repeated calls never duplicate rows. Cursor column 0 is read as the
        // song id and column 1 as its name.
        items.clear();
        Cursor c=morningSongsDB.QueryAllSong(context);
        while (c.moveToNext()){
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("song_id",c.getInt(0));
            map.put("song_name",c.getString(1));
            items.add(map);
        }
        c.close();
    }

    private void onLoad() {
        // Called after each reload, so the list's indicators stop and the refresh time shows the
        // current date and time.
        mListView.stopRefresh();
        mListView.stopLoadMore();
        mListView.setRefreshTime(DateUtil.getCurrentDateymdhms());
    }


    @Override
    public void onRefresh() {
        // The Handler was created on the thread that ran onCreateView, so this reload runs on that
        // thread after 2000 ms.
        mHandler.postDelayed(new Runnable() {
            public void run() {
                start = ++refreshCnt;
                items.clear();
                geneItems();
                adapter = new ItemAdapter(context);
                adapter.setData(items);
                mListView.setAdapter(adapter);
                onLoad();
            }
        }, 2000);
    }

    @Override
    public void onLoadMore() {
        mHandler.postDelayed(new Runnable() {
            public void run() {
                // Re-reads the whole table rather than a further page, so load-more yields the
                // same rows as a refresh; only the existing adapter is notified.
                geneItems();
                adapter.notifyDataSetChanged();
                onLoad();
            }
        }, 2000);
    }

    @Override
    public void removeItem(int position) {
        // position is one above the row's index in items, so position 1 maps to items.get(0).
        Log.e("morningmusicfragment", "==removeItem=position===" + position + "---"+items.get(position - 1).get("song_id"));
        mListView.isSlide=false;
        mListView.itemView.findViewById(R.id.tv_coating).setVisibility(View.VISIBLE);
        // Deletes by song id, then re-reads the table so that items matches the database before
        // the frame is built.
        morningSongsDB.DeleteSong(context,(Integer) items.get(position-1).get("song_id"));
        geneItems();
        adapter.notifyDataSetChanged();
        // The frame carries the songs that remain, not the deleted one.
        app.WriteMusicList(WriteBleByte(176,items));
    }
    /**
     * Frame layout: byte 0 is cmd, byte 1 is the payload length at two bytes per song, then each
     * song_id as a high byte followed by a low byte. Example: ids 300 and 5 give [cmd, 4, 1, 44,
     * 0, 5], since 300/256 is 1 and 300%256 is 44. With no songs the frame is just [cmd, 0]. Each
     * cast to byte keeps only the low 8 bits, so 176 is stored as -80.
     */
    private byte[] WriteBleByte(int cmd,ArrayList<HashMap<String, Object>> list){
        int length=list.size();
        byte[] data=new byte[length*2+2];
        data[0]=((byte) cmd);
        data[1]=((byte) (length*2));
        if(length>0){
            for(int i=0;i<length;i++){
                data[i*2+2]=(byte) ((int) list.get(i).get("song_id")/256);
                data[i*2+3]=(byte) ((int) list.get(i).get("song_id")%256);
            }
        }
        for(int i=0;i<data.length;i++) {
            Log.e("Morninglist", "--length---"+length+"---" + data[i]);
        }
        return data;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

    }
    /*
    广播更新音乐列表
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Re-reads the morning table into items, then redraws the rows.
            if (intent.getAction().equals("MorningMusicUpdate")) {
                geneItems();
                adapter.notifyDataSetChanged();
            }
        }
    };
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        // Matches only "MorningMusicUpdate", the same string that onReceive checks.
        intentFilter.addAction("MorningMusicUpdate");
        return intentFilter;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mGattUpdateReceiver!=null) {
            // Unregisters from the context that registered the receiver in onCreateView.
            context.unregisterReceiver(mGattUpdateReceiver);
        }
    }

}
