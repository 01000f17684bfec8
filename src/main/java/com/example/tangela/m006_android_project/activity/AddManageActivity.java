/*
 * Edits one timer record. A wheel picker offers minute values from 5 to 120 in steps of 5, and a
 * text field holds a label. When the launching intent's "ManageStyle" extra is "update", both are
 * filled from TimerDB. On save, the picked value and the text go to TimerDB.AddSong for "add" or
 * to UpdateSong otherwise, keyed by the "DataID" extra. The activity then returns result code 207
 * to its caller.
 */
package com.example.tangela.m006_android_project.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.InputFilter;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.example.tangela.m006_android_project.R;
import com.example.tangela.m006_android_project.db.TimerDB;
import com.example.tangela.m006_android_project.util.EnglishCharFilter;
import com.example.tangela.m006_android_project.view.WheelView;

import java.util.ArrayList;
import java.util.List;

public class AddManageActivity extends Activity {
	WheelView wheelView;
	private int[] id;
	private int[] name;
	EditText ed_timer_;
	List<String> listData;
	Context context;
	TimerDB timerDB;
	String ManageStyle;
	/**
	 * Record key taken from the "DataID" extra; it is 0 when the extra is absent, in both modes.
	 */
	int DataId;
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_mange);
		context = this;
		timerDB = new TimerDB(context);
		Intent in = getIntent();
		ManageStyle = in.getStringExtra("ManageStyle");
		if (ManageStyle.equals("add")) {
			DataId = in.getIntExtra("DataID",0);
		}else{
			DataId = in.getIntExtra("DataID",0);
		}
        Log.e("addmanage","---ManageStyle--"+ManageStyle+"---DataId--"+DataId);
		init();
	}
	
	private void init() {
		wheelView = (WheelView) findViewById(R.id.picker_min);
		ed_timer_ = (EditText) findViewById(R.id.ed_timer_);
		// Every typed character passes through an EnglishCharFilter built with 8.
		ed_timer_.setFilters(new InputFilter[]{new EnglishCharFilter(8)});
		name = new int[24];
		listData = new ArrayList<String>();
		int j=0;
	    // Builds 24 entries (5, 10, ..., 120), which exactly fills name. The wheel shows the
	    // padded string "05" while name keeps the plain int 5 at the same index, so one index
	    // links the two.
	    for(int i=5;i<=120;i=i+5){
	    	if(i<10){
	    		listData.add("0"+i);
	    	}else{
	    		listData.add(""+i);
	    	}
	    	name[j]=i;
	    	j++;
	    }
	    wheelView.setItems(listData);
	    if (ManageStyle.equals("update")) {
	    	// Column 1 is matched against name to restore the wheel position, and column 2 fills
	    	// the text field. A stored value that is not one of the 24 steps leaves the wheel
	    	// where it was.
	    	Cursor c = timerDB.QuerybyId(context, DataId);
	    	while(c.moveToNext()){
	    		ed_timer_.setText(c.getString(2));
	    		for(int i=0;i<name.length;i++){
	    			if (c.getInt(1) == name[i]) {
						wheelView.setSeletion(i);
						break;
					}
	    		}
	    	}
	    	c.close();
		}else{
			wheelView.setSeletion(0);
		}
	}
	/**
	 * 监听事件的处理
	 * 
	 * @param v
	 */
	public void AddMangeBtn(View v) {
		switch (v.getId()) {
		case R.id.iv_add_manage_back:
			finish();
			break;
		case R.id.btn_add_save:
			// Reads every timer row only to log its id; nothing here changes what is saved.
			Cursor timer = timerDB.QueryAllTimer(context);
			 Log.e("addmanage","=btn_add_save==timer.getCount()="+timer.getCount());
        while(timer.moveToNext()){
        	Log.e("addmanage","=btn_add_save==timer.getInt(0)="+timer.getInt(0));
        }
       timer.close();
			
			Log.e("addmanage","=btn_add_save==DataId=="+DataId+"====="+wheelView.getSeletedItem()+"====="+ed_timer_.getText().toString());
		if (ManageStyle.equals("add")) {
			// "05" is the only padded item, so it is stored as "5"; items such as "30" are stored
			// exactly as shown.
			if(wheelView.getSeletedItem().equals("05")){
		       timerDB.AddSong(context,DataId,"5",ed_timer_.getText().toString());
			}else{
			timerDB.AddSong(context,DataId,wheelView.getSeletedItem() ,ed_timer_.getText().toString());
			}
		}else{
			if(wheelView.getSeletedItem().equals("05")){
			   timerDB.UpdateSong(context,DataId, "5",ed_timer_.getText().toString());
			}else{
				timerDB.UpdateSong(context,DataId, wheelView.getSeletedItem(),ed_timer_.getText().toString());
			}
		}
		 Intent ig = new Intent();
		 setResult(207, ig);
		finish();
			break;
		}

	}
}
