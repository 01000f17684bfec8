/*
 * Lists the songs stored by NightSongsDB in a pull-to-refresh XListView and reloads that list from
 * the database whenever it may have changed. geneItems only appends cursor rows to the shared
 * items list, so each path empties items before calling it. Reloads come from becoming visible,
 * pull-to-refresh, load-more, a swipe delete and the "NightMusicUpdate" broadcast. A delete also
 * sends the remaining song ids to MyApplication.WriteMusicList as a frame with command 177.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.example.tangela.m006_android_project.R;
import com.example.tangela.m006_android_project.adapter.ItemAdapter;
import com.example.tangela.m006_android_project.application.MyApplication;
import com.example.tangela.m006_android_project.db.NightSongsDB;
import com.example.tangela.m006_android_project.listview.XListView;
import com.example.tangela.m006_android_project.util.DateUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class NightMusicListFragment  extends Fragment implements
        XListView.IXListViewListener, XListView.RemoveListener,
        AdapterView.OnItemClickListener {

    private XListView mListView;
    private Handler mHandler;
    /**
     * One map per row, with keys "song_id" (Integer) and "song_name" (String). It is passed to
     * each new ItemAdapter through setData and refilled in place.
     */
    private ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
    private ItemAdapter adapter;
    private static int refreshCnt = 0;
    Context context;
    MyApplication app;
    NightSongsDB nightSongsDB;
    private int start = 20;


    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_music_list_night,null);
        context=this.getContext();
        app= (MyApplication) getActivity().getApplication();
        nightSongsDB=new NightSongsDB(context);
        // context and nightSongsDB must be set first, because init queries the database through
        // them.
        init(v);
        mHandler = new Handler();
        // Paired with the unregister call in onDestroy on the same context.
        context.registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        return v;
    }

    private void init(View v) {
        mListView = (XListView) v.findViewById(R.id.xListView_night);
        mListView.setPullLoadEnable(true);
        mListView.setRemoveListener(this);
        mListView.setOnItemClickListener(this);
        mListView.setXListViewListener(this);
        // items is still empty at this point, so one append fills it without a prior clear.
        geneItems();
        adapter = new ItemAdapter(context);
        adapter.setData(items);
        mListView.setAdapter(adapter);
    }
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            // The clear is required because geneItems only appends; without it every song would be
            // listed twice.
            items.clear();
            geneItems();
            adapter = new ItemAdapter(context);
            adapter.setData(items);
            mListView.setAdapter(adapter);
            onLoad();

        } else {
            mListView.isSlide=false;
            // itemView may be null, so tv_coating is shown only when a row view exists.
            if( mListView.itemView!=null){
                mListView.itemView.findViewById(R.id.tv_coating).setVisibility(View.VISIBLE);
            }

        }
    }

    private void geneItems() {
        // Adds one map per cursor row and never clears, so callers empty items first. Column 0 is
        // read as the song id and column 1 as the name.
        Cursor c=nightSongsDB.QueryAllSong(context);
        while (c.moveToNext()){
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("song_id",c.getInt(0));
            map.put("song_name",c.getString(1));
            items.add(map);
        }
        c.close();
    }

    private void onLoad() {
        // Stops the refresh and load-more indicators and stamps the current time after each
        // reload.
        mListView.stopRefresh();
        mListView.stopLoadMore();
        mListView.setRefreshTime(DateUtil.getCurrentDateymdhms());
    }


    @Override
    public void onRefresh() {
        // The Handler belongs to the thread that ran onCreateView, so the rebuild runs there after
        // 2000 ms.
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
                // Load-more re-reads the full table instead of adding a page, then notifies the
                // existing adapter.
                items.clear();
                geneItems();
                adapter.notifyDataSetChanged();
                onLoad();
            }
        }, 2000);
    }

    @Override
    public void removeItem(int position) {
        mListView.isSlide=false;
        mListView.itemView.findViewById(R.id.tv_coating).setVisibility(View.VISIBLE);
        // position is one above the index in items: position 1 deletes the song id stored in
        // items.get(0).
        nightSongsDB.DeleteSong(context,(Integer) items.get(position-1).get("song_id"));
        items.clear();
        // Re-read after the delete so the frame below lists only the songs still in the table.
        geneItems();
        adapter.notifyDataSetChanged();
        app.WriteMusicList(WriteBleByte(177,items));
    }
    /**
     * Frame layout: byte 0 is cmd, byte 1 is twice the song count, then each id as a high and a
     * low byte. Example: a single id 513 gives [cmd, 2, 2, 1], since 513/256 is 2 and 513%256 is
     * 1. An empty list gives [cmd, 0]. The byte casts keep only the low 8 bits, so 177 is stored
     * as -79.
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
            // Re-reads the night table into items, then redraws the rows.
            if (intent.getAction().equals("NightMusicUpdate")) {
                // Cleared first for the same reason as in onHiddenChanged.
                items.clear();
                geneItems();
                adapter.notifyDataSetChanged();
            }
        }
    };
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        // Matches only "NightMusicUpdate", the action that onReceive compares against.
        intentFilter.addAction("NightMusicUpdate");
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
