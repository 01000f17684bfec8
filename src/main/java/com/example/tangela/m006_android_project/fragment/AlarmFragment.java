/*
 * Shows the stored alarms in a list and keeps a clock label up to date while the fragment is
 * started. Rows are read from AlarmDB into lists, which the AlarmListAdapter shares; GetAlarmData
 * refills that same list and notifies the adapter. Adding and editing both open AddAlarmActivity
 * with request code 2, and a result of 203 triggers a reload. Deletion goes through a reusable
 * confirmation dialog that updates the database, the device and the pool of free ids. A broadcast
 * receiver, registered in onCreateView and unregistered in onDestroy, reloads the list on sync,
 * update or add notifications.
 */
package com.example.tangela.m006_android_project.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.example.tangela.m006_android_project.R;
import com.example.tangela.m006_android_project.activity.AddAlarmActivity;
import com.example.tangela.m006_android_project.adapter.AlarmListAdapter;
import com.example.tangela.m006_android_project.application.MyApplication;
import com.example.tangela.m006_android_project.db.AlarmDB;
import com.example.tangela.m006_android_project.util.DateUtil;
import com.example.tangela.m006_android_project.util.SPUtils;
import com.example.tangela.m006_android_project.util.T;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class AlarmFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener, AlarmListAdapter.Callback {
    ImageView alarm_iv_add;
    ListView list_alarm;
    TextView tv_current_time;
    AlarmListAdapter alarmListAdapter;
    /**
     * Backing rows for the adapter, one map per alarm keyed by column name; it is refilled in
     * place, never replaced, so the adapter's reference stays valid.
     */
    ArrayList<HashMap<String, Object>> lists;
    AlarmDB alarmDB;
    Context context;
    Activity activity;
    MyApplication app;
    Dialog DeleteAlarmDialog;
    Timer timer = null;
    TimerTask task = null;
    /**
     * Row picked for deletion. It is a field because the dialog's confirm listener is built only
     * once and must read the latest row, not the one captured when the dialog was first built.
     */
    int position;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_alarm, null);
        context = getContext();
        activity= getActivity();
        app= (MyApplication) activity.getApplication();
        Initview(v);
        // Registered only after Initview has created alarmDB and the adapter, because the receiver
        // calls GetAlarmData, which needs both.
        context.registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        return v;
    }

    private void Initview(View v) {
        alarmDB=new AlarmDB(context);
        lists = new ArrayList<HashMap<String, Object>>();
        alarm_iv_add=(ImageView)v.findViewById(R.id.alarm_iv_add);
        alarm_iv_add.setOnClickListener( this);
        tv_current_time=(TextView)v.findViewById(R.id.tv_current_time);
        tv_current_time.setText(DateUtil.getCurrentDatehm());
        list_alarm=(ListView)v.findViewById(R.id.list_alarm);
        // Columns are read by position 0 to 10, so the query's column order must match these keys;
        // an empty or null name in column 10 falls back to the default alarm label.
        Cursor c = alarmDB.QueryAllAlarm(context);
        while (c.moveToNext()) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("id",c.getInt(0));
            map.put("AlarmHour",c.getInt(1));
            map.put("AlarmMin",c.getInt(2));
            map.put("Alarmforweek",c.getInt(3));
            map.put("AlarmCheck",c.getInt(4));
            map.put("AlarmRingStyle",c.getInt(5));
            map.put("AlarmRing",c.getInt(6));
            map.put("AlarmVol",c.getInt(7));
            map.put("AlarmList",c.getInt(8));
            map.put("AlarmRepeat",c.getInt(9));
            if(TextUtils.isEmpty(c.getString(10))){
                map.put("AlarmName",getResources().getString(R.string.alarm));
            }else{
                map.put("AlarmName",c.getString(10));
            }
            lists.add(map);
        }
        c.close();
        alarmListAdapter = new AlarmListAdapter(context,app,lists,this);
        list_alarm.setAdapter(alarmListAdapter);
        list_alarm.setOnItemClickListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        timer = new Timer();
        // A fresh Timer and task are made on every start because onStop cancels both, and a
        // cancelled Timer cannot be rescheduled.
        task = new TimerTask() {
            @Override
            public void run() {
                Message message = new Message();
                message.what = 1;
                handler.sendMessage(message);
            }
        };
        // First tick after 10 ms, then every 10000 ms, so the label is set almost at once and lags
        // real time by at most ten seconds.
        timer.schedule(task,10,10000);
    }

    /**
     * Timer ticks run on the Timer's own thread, so they only post what=1 here; this Handler is
     * bound to the looper of the thread that constructs the fragment, and the TextView is updated
     * there.
     */
    Handler handler=new Handler(){
        public void handleMessage(android.os.Message msg){
            if(msg.what==1){
                tv_current_time.setText(DateUtil.getCurrentDatehm());
            }
            super.handleMessage(msg);
        }
    };

    @Override
    public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
        Log.e("addalarm","====uplistid==position=="+position+"==addalarm==="+lists.get(position).get("id"));
        Intent addin=new Intent(context, AddAlarmActivity.class);
        // The row id goes out as uplistid with stype update; request code 2 is shared with the add
        // path, so onActivityResult treats both the same way.
        addin.putExtra("uplistid",(int)lists.get(position).get("id"));
        addin.putExtra("stype","update");
        startActivityForResult(addin,2);
    }


    @Override
    public void click(View v) {
        // Adapter callback: the clicked child view carries its row index as its tag. The check
        // view only logs, and the delete icon opens the confirmation dialog for that row.
        int position = (Integer) v.getTag();
        switch (v.getId()) {
            case R.id.alarm_check_one:
                Log.e("内部item--1-->",position+"===alarm_check_one");
                break;
            case R.id.iv_item_delete:
                    Log.e("内部item--2-->",position+"===iv_item_delete");
                DialogDeleteAlarm(position);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        Intent addin;
        switch (v.getId()){
            case R.id.alarm_iv_add:
                // Adding needs the stored connection text to equal the connected string and
                // app.right_ble to be non-null. The single bar evaluates both checks, and failing
                // either one shows the not-connected toast.
                if((!SPUtils.get(context, "M006_tv_contect", getResources().getString(R.string.tv_contect))
                        .toString().equals(getResources().getString(R.string.tv_contected)))|(app.right_ble==null)){
                    T.showShort(context,getResources().getString(R.string.blue_unconnect));
                }else{
                    for (int i = 0; i < app.AlarmIdnoUse.size(); i++) {
                        Log.e("tag",i+"====Alarmfragment==al==="+app.AlarmIdnoUse.get(i));
                    }
                    Log.e("tag","====Alarmfragment==MyApplication.AlarmAddId==="+app.AlarmAddId);
                    // At most six alarms. Below six, the first free id from app.AlarmIdnoUse is
                    // passed with stype add; if no free id is left, nothing happens. At six or
                    // more, the limit warning is shown.
                    if(lists.size()<6){
                        if(app.AlarmIdnoUse.size()!=0){
                            addin=new Intent(context, AddAlarmActivity.class);
                            addin.putExtra("id",(int) app.AlarmIdnoUse.get(0));
                            addin.putExtra("stype", "add");
                            startActivityForResult(addin,2);
                        }

                    }else{
                        T.showShort(context,context.getResources().getString(R.string.alarm_warm));
                    }
                }
                break;
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e("tag",requestCode+"===addfragment==onactivityresult=resultCode==="+resultCode);
        // Only request 2 with result 203 reloads the list; any other result leaves it unchanged.
        if(requestCode==2){
            if(resultCode==203){
                Log.e("tag","===addfragment==onactivityresult=203===");
                GetAlarmData();
            }
        }
    }

    private void GetAlarmData() {
        // The list is cleared and refilled rather than replaced, so the adapter created in
        // Initview keeps showing current data after notifyDataSetChanged.
        lists.clear();
        Cursor c = alarmDB.QueryAllAlarm(context);
        while (c.moveToNext()) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("id",c.getInt(0));
            map.put("AlarmHour",c.getInt(1));
            map.put("AlarmMin",c.getInt(2));
            map.put("Alarmforweek",c.getInt(3));
            map.put("AlarmCheck",c.getInt(4));
            Log.e("tag","==Alarmfragment=AlarmCheck====="+c.getInt(4));
            map.put("AlarmRingStyle",c.getInt(5));
            map.put("AlarmRing",c.getInt(6));
            map.put("AlarmVol",c.getInt(7));
            map.put("AlarmList",c.getInt(8));
            map.put("AlarmRepeat",c.getInt(9));
            if(TextUtils.isEmpty(c.getString(10))){
                map.put("AlarmName",getResources().getString(R.string.alarm));
            }else{
                map.put("AlarmName",c.getString(10));
            }
            lists.add(map);
        }
        c.close();
        alarmListAdapter.notifyDataSetChanged();
    }


    private void DialogDeleteAlarm(final int po){
        // The dialog is built on the first call and reused after that; only position changes
        // between calls.
        position=po;
        if(DeleteAlarmDialog==null){
            View v = LayoutInflater.from(context).inflate(R.layout.dialog_delete_alarm, null);
            v.findViewById(R.id.tv_delete_alarm_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DeleteAlarmDialog.dismiss();
                }
            });
            v.findViewById(R.id.tv_delete_alarm_sure).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Log.e("tag","----tv_delete_alarm_sure--po=="+position+"---"+lists.get(position).get("id")+"===="+lists.get(position).get("AlarmList"));
                    // Order of deletion: the database row is removed, app.DeleteAlarm is called
                    // with 162 plus the row's id and AlarmList value, and then the id goes back
                    // into AlarmIdnoUse for the add button to reuse. lists itself is not touched
                    // here; it only changes when GetAlarmData runs.
                    alarmDB.DeleteAlarmbyId(context, (Integer) lists.get(position).get("id"));
                        //删除闹钟列表当前Id
                        app.DeleteAlarm(162, (Integer) lists.get(position).get("id"), (Integer) lists.get(position).get("AlarmList") );
                    app.AlarmIdnoUse.add((Integer) lists.get(position).get("id"));
                    DeleteAlarmDialog.dismiss();
                }
            });

            DeleteAlarmDialog = new Dialog(context, R.style.WarmRemindDialog);
            DeleteAlarmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            DeleteAlarmDialog.setContentView(v);
            DeleteAlarmDialog.setCanceledOnTouchOutside(false);
            DeleteAlarmDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Back closes the dialog; returning false still lets the default key handling
                    // run.
                    if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK && DeleteAlarmDialog.isShowing())) {
                        DeleteAlarmDialog.dismiss();
                    }
                    return false;
                }
            });

            Window window = DeleteAlarmDialog.getWindow();
            window.setGravity(Gravity.CENTER);
            WindowManager.LayoutParams lp = window.getAttributes();
            // The width is the display width minus 100 pixels, e.g. 980 on a screen 1080 pixels
            // wide.
            lp.width = window.getWindowManager().getDefaultDisplay().getWidth() - 100;
            window.setAttributes(lp);
        }
        DeleteAlarmDialog.show();
    }



    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            Log.e("tag","------AlarmFragment---action---"+action);
            // ScynAlarm and M006AlarmUpdate always reload. AddAlarm reloads only when the stored
            // AddAlarm value is 1. The electric action does nothing.
            if (action.equals("ScynAlarm")|(action.equals("M006AlarmUpdate"))) {
                GetAlarmData();
            }else if((action.equals("electric"))){
                //电量
            }else if((action.equals("AddAlarm"))){
                if(Integer.valueOf(SPUtils.get(context, "AddAlarm", 0).toString()) == 1){
                    GetAlarmData();
                }
            }
        }
    };

    /**
     * Five actions are registered, and onReceive acts on three of them.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ScynAlarm");
        intentFilter.addAction("AddAlarm");
        intentFilter.addAction("electric");
        intentFilter.addAction("electric_state");
        intentFilter.addAction("M006AlarmUpdate");
        return intentFilter;
    }

    @Override
    public void onStop() {
        super.onStop();
        // The timer and task are stopped whenever the fragment is stopped, so the clock does not
        // keep ticking in the background; onStart makes new ones. They are nulled so a repeated
        // stop is harmless.
        if(timer!=null){
            timer.cancel();
            timer=null;
        }
        if(task!=null){
            task.cancel();
            task=null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(mGattUpdateReceiver!=null){
            // Uses the context saved in onCreateView, the same one the receiver was registered
            // with.
            context.unregisterReceiver(mGattUpdateReceiver);
        }
    }
}
