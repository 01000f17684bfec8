/*
 * Binds a list of Manage timers to item_manage rows, taking each row's check box, icon, name and
 * time from the Manage at that position. Rows are recycled through the ViewHolder tag. Every field
 * is rewritten on each getView, so a reused row never keeps another timer's state.
 */
package com.example.tangela.m006_android_project.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.tangela.m006_android_project.R;
import com.example.tangela.m006_android_project.mode.Manage;

import java.util.List;

/**
 * Timer rows of ManageActivity: check box, icon, name and time. The check box follows
 * Manage.isChecked; ManageActivity reaches it through the ViewHolder kept as the row's tag.
 */
public class ManageAdapter extends BaseAdapter {

	private Context context;

	/**
	 * Kept by reference, so changes to it appear after notifyDataSetChanged.
	 */
	private List<Manage> datas;

	public ManageAdapter(Context context, List<Manage> datas) {
		this.context = context;
		this.datas = datas;
	}

	/**
	 * Public and static so that code outside the adapter can cast a row's tag to it and reach the
	 * check box.
	 */
	public static class ViewHolder {

		public CheckBox cb_manage_item;

		ImageView item_manage_icon;

		TextView item_manage_style;

		TextView item_manage_time;
	}

	@Override
	public int getCount() {
		return datas.size();
	}

	@Override
	public Object getItem(int position) {
		return datas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_manage, null);
			holder = new ViewHolder();
			holder.cb_manage_item = (CheckBox) convertView.findViewById(R.id.cb_manage_item);
			holder.item_manage_icon = (ImageView) convertView.findViewById(R.id.item_manage_icon);
			holder.item_manage_style = (TextView) convertView.findViewById(R.id.item_manage_style);
			holder.item_manage_time = (TextView) convertView.findViewById(R.id.item_manage_time);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Manage manage = datas.get(position);
		// The check state is set from the model every time, because a recycled check box would
		// otherwise show the previous row's state.
		holder.cb_manage_item.setChecked(manage.isChecked());
		// getImgId must return a drawable resource id.
		holder.item_manage_icon.setImageResource(manage.getImgId());
		holder.item_manage_style.setText(manage.getManage_style());
		holder.item_manage_time.setText(manage.getTime());
		return convertView;
	}
}
