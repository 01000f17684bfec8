/*
 * Binds a list of alarm maps to alarm_list_item rows, showing each alarm's time, name, repeat days
 * and enabled state. getView reads the map keys for display. It also wires the row's enable icon
 * to a handler that checks the device connection, flips the icon, writes the new state through
 * AlarmDB and sends the whole alarm to the device through MyApplication.Write_Alarm. Delete-icon
 * clicks go to the Callback passed to the constructor, through onClick. The list is kept by
 * reference, so changes to it show once the adapter is notified.
 */
package com.example.tangela.m006_android_project.adapter;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.tangela.m006_android_project.R;
import com.example.tangela.m006_android_project.application.MyApplication;
import com.example.tangela.m006_android_project.db.AlarmDB;
import com.example.tangela.m006_android_project.util.MyTimeUtil;
import com.example.tangela.m006_android_project.util.SPUtils;
import com.example.tangela.m006_android_project.util.T;

import java.util.ArrayList;
import java.util.HashMap;

public class AlarmListAdapter extends BaseAdapter implements View.OnClickListener

{

	private Context context;
	
	private Activity activity;
	
	private LayoutInflater inflater;
	
	/**
	 * Each map must hold every key read in getView. The numeric fields are cast to Integer when
	 * sent to the device, so they must be stored as Integer; display only uses their toString
	 * values.
	 */
	private ArrayList<HashMap<String, Object>> lists;
	
	/**
	 * Created with the adapter's context and used only by the enable-icon handler.
	 */
	AlarmDB alarmDB;
	
	/**
	 * Receives delete-icon clicks; it must be non-null, since onClick calls it directly.
	 */
	private Callback mCallback;
	
	MyApplication app ;


	public AlarmListAdapter(Context context,MyApplication app,ArrayList<HashMap<String, Object>> alarm_list,Callback callback) {
		super();
		this.context = context;
		this.activity = activity;
		this.inflater = LayoutInflater.from(context);
		this.lists = alarm_list;
		alarmDB = new AlarmDB(context);
		mCallback = callback;
		this.app = app;
	}

	@Override
	public int getCount() {
		return lists.size();
	}

	@Override
	public Object getItem(int arg0) {
		// Returns the position itself, not the alarm map, so the map is reached only through the
		// list given to the constructor.
		return arg0;
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {

			convertView = inflater.inflate(R.layout.alarm_list_item, null);

			holder = new ViewHolder();

			holder.alarm_time = (TextView) convertView.findViewById(R.id.alarm_time);
			
			holder.alarm_forweek=(TextView) convertView.findViewById(R.id.alarm_forweek);
			
			holder.alarm_check_one = (ImageView) convertView.findViewById(R.id.alarm_check_one);
			
			holder.iv_item_delete = (ImageView) convertView.findViewById(R.id.iv_item_delete);
			
			holder.alarm_name = (TextView) convertView.findViewById(R.id.alarm_name);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// The label is AlarmHour and AlarmMin, each passed through MyTimeUtil.PutoffZero and
		// joined by a colon.
		holder.alarm_time.setText(MyTimeUtil.PutoffZero(lists.get(position).get("AlarmHour").toString())+":"+MyTimeUtil.PutoffZero(lists.get(position).get("AlarmMin").toString()));
		
		// Alarmforweek is parsed from its string form into the bitmask that SetWeek reads.
		holder.alarm_forweek.setText(SetWeek(Integer.valueOf(lists.get(position).get("Alarmforweek").toString())));
		
		Log.e("tag",holder.alarm_name+"===AlarmCheck=="+Integer.valueOf(lists.get(position).get("AlarmCheck").toString())+"--id--"+lists.get(position).get("id"));
		
		holder.alarm_name.setText(lists.get(position).get("AlarmName").toString());
		
		// AlarmCheck 0 shows the icon unselected and any other value shows it selected. Both cases
		// are set because a recycled row keeps its previous selection.
		if (Integer.valueOf(lists.get(position).get("AlarmCheck").toString()) == 0)
		{
			holder.alarm_check_one.setSelected(false);
		} else {
			holder.alarm_check_one.setSelected(true);
		}
		
		// The first row never shows its delete icon, so the alarm at position 0 offers no delete
		// control in this list.
		if(position == 0)
		{
			holder.iv_item_delete.setVisibility(View.INVISIBLE);
		}else {
			holder.iv_item_delete.setVisibility(View.VISIBLE);
		}
		
		// The tags carry the row position so the Callback can tell which alarm was clicked. The
		// listener set here on alarm_check_one is replaced by the anonymous one below, so only
		// delete-icon clicks reach onClick.
		holder.alarm_check_one.setOnClickListener(this);
		holder.alarm_check_one.setTag(position);
		holder.iv_item_delete.setOnClickListener(this);
		holder.iv_item_delete.setTag(position);

		// Captured so the handler changes the icon of the row bound in this call; position is
		// captured as final in the same way.
		final ViewHolder tempHolder=holder;
		
		holder.alarm_check_one.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The toggle proceeds only when MyApplication.right_ble is set and the stored
				// "M006_tv_contect" value (default tv_contect) equals tv_contected. Otherwise a
				// blue_unconnect toast is shown and nothing changes. The single | evaluates both
				// sides, so the preference is read even when right_ble is null.
				if(MyApplication.right_ble==null | !SPUtils.get(context,"M006_tv_contect",context.getResources().getString(R.string.tv_contect)).toString()
						.equals(context.getResources().getString(R.string.tv_contected))){
					
					T.showShort(context,context.getResources().getString(R.string.blue_unconnect));
					
				}else{

					// Turning off clears the icon, sets the AlarmDB row for this id to 0, and
					// sends the full alarm with 0 in the enabled slot. The else branch does the
					// same with 1.
					if(tempHolder.alarm_check_one.isSelected())
					{
						tempHolder.alarm_check_one.setSelected(false);
						alarmDB.UpdateAlarmbyCheck(context,(Integer)lists.get(position).get("id"),0);//更新数据库
						
						//鬧鐘數據改變後發送到設備
						app.Write_Alarm(162, 
							(Integer)lists.get(position).get("id"), 
							0, 
							(Integer)lists.get(position).get("AlarmHour"),
							(Integer)lists.get(position).get("AlarmMin"),
							(Integer)lists.get(position).get("AlarmRingStyle"),
							(Integer)lists.get(position).get("AlarmRing"),
							(Integer)lists.get(position).get("AlarmVol"),
							(Integer)lists.get(position).get("AlarmList"),
							(Integer)lists.get(position).get("AlarmRepeat"),
							(Integer)lists.get(position).get("Alarmforweek"));	

						
					}else
					{
						tempHolder.alarm_check_one.setSelected(true);
						alarmDB.UpdateAlarmbyCheck(context,(Integer)lists.get(position).get("id"),1);
						
						//鬧鐘數據改變後發送到設備
						app.Write_Alarm(162, 
								(Integer)lists.get(position).get("id"), 
								1, 
								(Integer)lists.get(position).get("AlarmHour"),
								(Integer)lists.get(position).get("AlarmMin"),
								(Integer)lists.get(position).get("AlarmRingStyle"),
								(Integer)lists.get(position).get("AlarmRing"),
								(Integer)lists.get(position).get("AlarmVol"),
								(Integer)lists.get(position).get("AlarmList"),
								(Integer)lists.get(position).get("AlarmRepeat"),
								(Integer)lists.get(position).get("Alarmforweek"));	
					}


				}
				
			}
		});
		
		return convertView;
	}
	

	@Override
	public void onClick(View v)
	{
		// Forwards the clicked view unchanged; the receiver reads the row position from the view's
		// tag.
		mCallback.click(v);
	}
	
	/**
	 * Builds the repeat-day label from bits 0x02 through 0x80 of AlarmW, appending the mon, thu,
	 * wen, thus, fir, sta and sun strings in that order, each followed by a space; bit 0x01 is not
	 * read. For example, 0x82 gives " " + mon + " " + sun + " ". With none of those bits set, the
	 * label is a space followed by ring_once.
	 */
	private String SetWeek(int AlarmW)
	{
		String massage = " ";
		if((AlarmW & 0x02) == 0x02)
		{
			massage += context.getResources().getString(R.string.mon)+" ";
		}

		if((AlarmW & 0x04) == 0x04)
		{
			massage += context.getResources().getString(R.string.thu)+" ";
		}
		if((AlarmW & 0x08) == 0x08)
		{
			massage += context.getResources().getString(R.string.wen)+" ";
		}
		if((AlarmW & 0x10) == 0x10)
		{
			massage += context.getResources().getString(R.string.thus)+" ";
		}
		if((AlarmW & 0x20) == 0x20)
		{
			massage += context.getResources().getString(R.string.fir)+" ";
		}
		if((AlarmW & 0x40) == 0x40)
		{
			massage += context.getResources().getString(R.string.sta)+" ";
		}
		if((AlarmW & 0x80) == 0x80)
		{
			massage += context.getResources().getString(R.string.sun)+" ";
		}
		
		if(massage.equals(" "))
		{
			massage += context.getResources().getString(R.string.ring_once);
		}
		return massage;
	}

	public interface Callback
	{
		public void click(View v);
	}

	/**
	 * Keeps the row's views in the row's tag so recycled rows skip findViewById.
	 */
	class ViewHolder {

		TextView alarm_name;	//闹钟名称
		
		TextView alarm_time;	//闹钟时间
		
		TextView alarm_forweek;	//闹钟重复星期
		
		ImageView alarm_check_one;	//闹钟是否启用

		ImageView iv_item_delete;//删除此闹钟

	}
	
	




}
