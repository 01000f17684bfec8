/*
 * Lists song maps by song_name and shows the hook icon only on the row whose position equals the
 * shared MyApplication.CurrentTfSongItem. Views are recycled through a ViewHolder stored in each
 * row's tag. onClick hands any view it receives to the Callback given in the constructor; getView
 * sets no click listeners.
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

public class TfSongListAdapter extends BaseAdapter implements View.OnClickListener
{

	private Context context;
	
	private Activity activity;
	
	private LayoutInflater inflater;
	
	/**
	 * Each map needs a "song_name" entry; it is kept by reference, so changes to it show once the
	 * adapter is notified.
	 */
	private ArrayList<HashMap<String, Object>> lists;

	private Callback mCallback;
	
	public TfSongListAdapter(Context context,ArrayList<HashMap<String, Object>> song_list,Callback callback)
	{
		super();
		this.context = context;
		this.activity = activity;
		this.inflater = LayoutInflater.from(context);
		this.lists = song_list;
		this.mCallback = callback;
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

			convertView = inflater.inflate(R.layout.item_tf_song, null);

			holder = new ViewHolder();

			holder.tv_tf_item_song = (TextView) convertView.findViewById(R.id.tv_tf_item_song);
			
			holder.iv_tf_item_hook=(ImageView) convertView.findViewById(R.id.iv_tf_item_hook);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		holder.tv_tf_item_song.setText(lists.get(position).get("song_name").toString());
		holder.tv_tf_item_song.setSelected(true);
		// Visibility is set in both cases because a recycled row would otherwise keep the hook
		// from the row it showed earlier. INVISIBLE keeps the row's layout unchanged.
		if(MyApplication.CurrentTfSongItem==position){			
			holder.iv_tf_item_hook.setVisibility(View.VISIBLE);
		}else{
			holder.iv_tf_item_hook.setVisibility(View.INVISIBLE);
		}
		return convertView;
	}
	

	@Override
	public void onClick(View v)
	{
		// Passes the clicked view to the callback unchanged; mCallback must be non-null here.
		mCallback.click(v);
	}

	public interface Callback
	{
		public void click(View v);
	}

	class ViewHolder {

		TextView tv_tf_item_song;	//歌名
		
		ImageView iv_tf_item_hook;//勾

	}
}
