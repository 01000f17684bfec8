/*
 * Lists the songs stored in SongsDB and returns the chosen one's name to SettingRingActivity. init
 * copies every row of QueryAllSong into "song_id"/"song_name" maps that feed TfSongListAdapter.
 * Tapping a row stores its position in MyApplication.CurrentTfSongItem. The confirm icon looks
 * that position up in the database and returns the name as "TfSong" with result code 204.
 */
package com.example.tangela.m006_android_project.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.example.tangela.m006_android_project.R;
import com.example.tangela.m006_android_project.adapter.TfSongListAdapter;
import com.example.tangela.m006_android_project.application.MyApplication;
import com.example.tangela.m006_android_project.db.SongsDB;

import java.util.ArrayList;
import java.util.HashMap;

public class TfSongActivity extends AppCompatActivity implements TfSongListAdapter.Callback {

    Context context;
    SongsDB songsDB;
    ListView list_tf_song;
    ArrayList<HashMap<String, Object>> lists;
    TfSongListAdapter tfSongListAdapter;
    String TfSong="";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_song_ring_tf);
        context = this;
        init();
    }

    private void init() {
        songsDB = new SongsDB(context);
        lists = new ArrayList<HashMap<String, Object>>();
        list_tf_song = (ListView) findViewById(R.id.list_tf_song);
        Cursor cu = songsDB.QueryAllSong(context);
        while (cu.moveToNext()) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("song_id", cu.getInt(0));
            map.put("song_name", cu.getString(1));
            lists.add(map);
        }
        // The cursor can be closed here because lists already holds copies of both columns.
        cu.close();

        tfSongListAdapter = new TfSongListAdapter(context, lists, this);
        list_tf_song.setAdapter(tfSongListAdapter);

        list_tf_song.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is kept in a class-level field of MyApplication, so it outlives
                // this screen and is what the confirm icon reads. The list is redrawn so the rows
                // can reflect the new position.
                MyApplication.CurrentTfSongItem = position;
                tfSongListAdapter.notifyDataSetChanged();

            }
        });
    }

    public void TfRingBtn(View v) {
        switch (v.getId()) {
            case R.id.iv_tf_ring_delete:
                finish();
                break;
            case R.id.iv_tf_ring_hook:
                // Assumes song ids follow list order from 1: tapping position 0 queries id 1. If
                // no row matches, TfSong keeps its earlier value; if several match, the last row's
                // first column wins.
                Cursor cu=songsDB.QuerybyId(context,MyApplication.CurrentTfSongItem+1);
                while (cu.moveToNext()){
                    TfSong=cu.getString(0);
                }
                cu.close();
                Intent i = new Intent();
                i.putExtra("TfSong", TfSong);
                setResult(204, i);
                finish();
                break;
        }
    }

    @Override
    public void click(View v) {
        // Expects the adapter to tag each view with an Integer row position. The hook icon case
        // only logs and does not change the selection.
        int position = (Integer) v.getTag();
        switch (v.getId()) {
            case R.id.iv_tf_item_hook:
                Log.e("内部item--2-->", position + "===" + "iv_tf_item_hook");
                break;
            default:
                break;
        }
    }
}
