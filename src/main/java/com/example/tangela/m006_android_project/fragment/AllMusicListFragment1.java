/*
 * Shows a song list that supports pull-to-refresh, load-more and swipe removal through an
 * ItemAdapter bound to items. Refresh and load-more each post work delayed by 2 seconds on
 * mHandler; they call geneItems, redraw the list, and then onLoad stops the indicators and stamps
 * the refresh time. A swipe removal drops the row from items and redraws the list.
 */
package com.example.tangela.m006_android_project.fragment;

import android.content.Context;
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
import com.example.tangela.m006_android_project.db.SongsDB;
import com.example.tangela.m006_android_project.listview.XListViewnoDelete;
import com.example.tangela.m006_android_project.util.DateUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class AllMusicListFragment1 extends Fragment implements XListViewnoDelete.IXListViewListener, XListViewnoDelete.RemoveListener, AdapterView.OnItemClickListener {

    private XListViewnoDelete mListView;
    private ItemAdapter adapter;
    private ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
    private Handler mHandler;
    private int start = 0;
    /**
     * Static, so the count is shared by every instance of this fragment; each refresh increments
     * it and copies the value into start.
     */
    private static int refreshCnt = 0;
    SongsDB songsDB;
    Context context;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_music_list_all, null);
        context = getContext();
        songsDB = new SongsDB(context);
        init(v);
        // Both refresh callbacks post through mHandler, so it must exist before the user can
        // trigger them.
        mHandler = new Handler();
        return v;
    }

    private void init(View v) {
        mListView.setPullLoadEnable(true);
        mListView.setRemoveListener(this);
        mListView.setOnItemClickListener(this);
        mListView.setXListViewListener(this);
        adapter = new ItemAdapter(context);
        adapter.setData(items);
        mListView.setAdapter(adapter);
    }

    private void geneItems() {
    }

    /**
     * Runs after each delayed reload to stop both indicators and record the time shown in the list
     * header.
     */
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
                items.clear();
                geneItems();
                // Refresh installs a new adapter over the cleared items, whereas load-more only
                // notifies the existing one.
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
        // The swipe state is reset and the row's cover view is shown again before removal;
        // position is used as a direct index into items.
        mListView.isSlide = false;
        mListView.itemView.findViewById(R.id.tv_coating).setVisibility(View.VISIBLE);
        items.remove(position);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Log.e("allmusicfragment", "===position==" + position);
    }
}
