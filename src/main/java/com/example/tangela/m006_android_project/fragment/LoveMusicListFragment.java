/*
 * Lists favourite songs from LoveSongsDB in a list that supports pull-to-refresh and
 * swipe-to-delete. geneItems reloads items from the database, keeping each row's id and name, and
 * init, refresh, load-more, deletion and the LoveMusicUpdate broadcast all use it. After a
 * deletion, the remaining song ids are packed by WriteBleByte and sent through app.WriteMusicList.
 * The receiver is registered in onCreateView and unregistered in onDestroy with the same stored
 * context.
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
import com.example.tangela.m006_android_project.db.LoveSongsDB;
import com.example.tangela.m006_android_project.listview.XListView;
import com.example.tangela.m006_android_project.util.DateUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class LoveMusicListFragment extends Fragment implements XListView.IXListViewListener, XListView.RemoveListener, AdapterView.OnItemClickListener {

    private XListView mListView;
    private ItemAdapter adapter;
    private ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
    private Handler mHandler;
    private int start = 6;
    /**
     * Static, so it is shared by every instance of this fragment; each refresh increments it.
     */
    private static int refreshCnt = 0;
    LoveSongsDB loveSongsDB;
    Context context;
    MyApplication app;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_music_list_love, null);
        context = getContext();
        app = (MyApplication) getActivity().getApplication();
        loveSongsDB = new LoveSongsDB(context);
        init(v);
        mHandler = new Handler();
        // Registered after init, so the adapter the receiver notifies already exists.
        context.registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        return v;
    }

    private void init(View v) {
        mListView = (XListView) v.findViewById(R.id.xListView_love);
        mListView.setPullLoadEnable(true);
        mListView.setRemoveListener(this);
        mListView.setOnItemClickListener(this);
        mListView.setXListViewListener(this);
        geneItems();
        adapter = new ItemAdapter(context);
        adapter.setData(items);
        mListView.setAdapter(adapter);
    }

    private void geneItems() {
        // Clearing first means repeated loads replace the rows instead of appending duplicates.
        items.clear();
        Cursor c = loveSongsDB.QueryAllSong(context);
        while (c.moveToNext()) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("song_id", c.getInt(0));
            map.put("song_name", c.getString(1));
            items.add(map);
        }
        c.close();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Log.e("tag", "========================loveMusicListFragment=hidden=====" + hidden);
        // The swipe state is cleared only when the fragment is hidden, but the swiped row's cover
        // view is restored on any visibility change, provided a swiped item view exists.
        if (hidden == true) {
            mListView.isSlide = false;
        }
        if (mListView.itemView != null) {
            mListView.itemView.findViewById(R.id.tv_coating).setVisibility(View.VISIBLE);
        }
    }

    private void onLoad() {
        mListView.stopRefresh();
        mListView.stopLoadMore();
        mListView.setRefreshTime(DateUtil.getCurrentDateymdhms());
    }

    @Override
    public void onRefresh() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                start = ++refreshCnt;
                geneItems();
                // A refresh reloads from the database and installs a new adapter over the same
                // items list.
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
            @Override
            public void run() {
                geneItems();
                adapter.notifyDataSetChanged();
                onLoad();
            }
        }, 2000);
    }

    // 删除监听事件
    @Override
    public void removeItem(int position) {
        Log.e("lovemusicfragment", "==removeItem=position===" + position + "----" + items.size());
        // position is treated as one past the index into items, e.g. list position 1 refers to
        // items.get(0).
        Log.e("lovemusicfragment", "---" + items.get(position - 1).get("song_id") + "---" + items.get(position - 1).get("song_name"));
        mListView.isSlide = false;
        mListView.itemView.findViewById(R.id.tv_coating).setVisibility(View.VISIBLE);
        loveSongsDB.DeleteSong(context, (Integer) items.get(position - 1).get("song_id"));
        items.clear();
        geneItems();
        adapter.notifyDataSetChanged();
        // The packet is built after the reload, so it lists exactly the songs left in the
        // database, sent with command 0xa4.
        app.WriteMusicList(WriteBleByte(0xa4, items));
        //删除某一项，重新读取数据库
    }

    //组装音乐id滴命令
    private byte[] WriteBleByte(int command, ArrayList<HashMap<String, Object>> listsnowlist) {
        // Packet layout: byte 0 is the command, byte 1 is the payload length (two bytes per song),
        // then each song id as a high byte (id / 256) and a low byte (id % 256). For example, ids
        // 300 and 5 with command 0xa4 give a4 04 01 2C 00 05. The byte casts keep only the low
        // eight bits, so ids are expected to be between 0 and 65535.
        int arrayLength = listsnowlist.size();
        byte[] returnByte = new byte[arrayLength * 2 + 2];
        returnByte[0] = (byte) command;
        returnByte[1] = (byte) (arrayLength * 2);
        // An empty list yields just the two bytes: the command and a length of 0.
        if (arrayLength > 0) {
            for (int i = 0; i < arrayLength; i++) {
                returnByte[i * 2 + 2] = (byte) ((int) listsnowlist.get(i).get("song_id") / 256);
                returnByte[i * 2 + 3] = (byte) ((int) listsnowlist.get(i).get("song_id") % 256);
            }
        }
        return returnByte;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Only LoveMusicUpdate is subscribed; it reloads from the database and redraws the
            // existing adapter.
            if (action.equals("LoveMusicUpdate")) {
                geneItems();
                adapter.notifyDataSetChanged();
            }
        }
    };

    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("LoveMusicUpdate");
        return intentFilter;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mGattUpdateReceiver != null) {
            context.unregisterReceiver(mGattUpdateReceiver);
        }
    }

}
