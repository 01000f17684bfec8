/*
 * Shows a list of devices as item_device rows, filling each row's three text views from one string
 * map of the list. Rows are recycled through a ViewHolder kept as the view's tag, and
 * notifymDataSetChanged swaps in a whole new list and then asks the attached list to redraw.
 */
package com.example.tangela.m006_android_project.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.example.tangela.m006_android_project.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Found Bluetooth devices: each row shows the map's device_name, device_address and device_RSSI.
 */
public class DeviceListAdapter extends BaseAdapter {

	private Context context;

	private LayoutInflater inflater;

	/**
	 * One map per row, in display order. The caller's list object itself is kept, so later changes
	 * to it show up after the next redraw.
	 */
	private ArrayList<HashMap<String, String>> lists;

	public DeviceListAdapter(ArrayList<HashMap<String, String>> lists, Context context) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.lists = lists;
	}

	/**
	 * Takes the given list and redraws the rows.
	 */
	public void notifymDataSetChanged(ArrayList<HashMap<String, String>> lists) {
		this.lists = lists;
		// The field is set before notifying because the redraw calls getCount and getView, which
		// read the new list.
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return lists.size();
	}

	@Override
	public Object getItem(int position) {
		return lists.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A null convertView means no recycled row is available, so the row is inflated and its
		// views are looked up only this once.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_device, null);
			holder = new ViewHolder();
			holder.item_device_name = (TextView) convertView.findViewById(R.id.item_device_name);
			holder.item_device_address = (TextView) convertView.findViewById(R.id.item_device_address);
			holder.item_device_rssi = (TextView) convertView.findViewById(R.id.item_device_rssi);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.item_device_name.setText(lists.get(position).get("device_name"));
		holder.item_device_address.setText(lists.get(position).get("device_address"));
		holder.item_device_rssi.setText(lists.get(position).get("device_RSSI"));
		return convertView;
	}

	class ViewHolder {

		TextView item_device_name;

		TextView item_device_address;

		TextView item_device_rssi;
	}
}
