/*
 * Shows one row per song map with its song_name. The row whose position equals the shared
 * MyApplication.PlayTfSongItem is marked selected on both the play icon and the song text. Rows
 * are recycled through a ViewHolder kept in each view's tag. The list is kept by reference, so
 * edits to it show once the adapter is notified.
 */
package com.example.tangela.m006_android_project.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.tangela.m006_android_project.R;
import com.example.tangela.m006_android_project.application.MyApplication;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 所有歌曲列表适配器
 */

public class AllMusicListAdapter extends BaseAdapter
{

	private Context context;
	
	private Activity activity;
	
	private LayoutInflater inflater;
	
	/**
	 * Each map needs a "song_name" entry, of which only the toString value is used.
	 */
	private ArrayList<HashMap<String, Object>> lists;
	

	public AllMusicListAdapter(Context context,ArrayList<HashMap<String, Object>> song_list)
	{
		super();
		this.context = context;
		this.activity = activity;
		this.inflater = LayoutInflater.from(context);
		this.lists = song_list;
	}

	@Override
	public int getCount() {
		return lists.size();
	}

	@Override
	public Object getItem(int arg0) {
		// Returns the position, not the song map.
		return arg0;
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {

			convertView = inflater.inflate(R.layout.item_all_music_song, null);

			holder = new ViewHolder();

			holder.tv_all_music_item_song = (TextView) convertView.findViewById(R.id.tv_all_music_item_song);
			
			holder.iv_all_music_item_play = (ImageView) convertView.findViewById(R.id.iv_all_music_item_play);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		holder.tv_all_music_item_song.setText(lists.get(position).get("song_name").toString());
		holder.tv_all_music_item_song.setSelected(true);
		
		// Both branches set selection explicitly because a recycled row keeps the state of the
		// song it showed before. Only the matching row stays selected, which overrides the
		// setSelected(true) just above for every other row.
		if(MyApplication.PlayTfSongItem==position)
		{
			holder.iv_all_music_item_play.setSelected(true);
			holder.tv_all_music_item_song.setSelected(true);
		}else
		{
			holder.iv_all_music_item_play.setSelected(false);
			holder.tv_all_music_item_song.setSelected(false);
		}
		
		return convertView;
	}
	
	public interface Callback
	{
		public void click(View v);
	}
	
	
	class ViewHolder {

		TextView tv_all_music_item_song;	//歌名
		
		ImageView iv_all_music_item_play;//当前播放的歌曲



	}
}
