/*
 * Shows countdown presets read from TimerDB in a grid, lets the user pick one, and sends start or
 * stop commands through MyApplication.WriteTimer. onStart calls initDatas to fill datas and the
 * static MyApplication lists. A grid tap puts the preset's minutes into tv_current_timer and
 * enables the buttons; Start sends the command, and the local CountDownTimer begins only when a
 * "SettingTimer" broadcast reports success. A "Timer" broadcast restores a running countdown from
 * SharedPreferences, and a disconnect broadcast ends it. State is shared through MyApplication
 * statics and SPUtils keys such as "TimerPosition" and "TimerCountDown".
 */
package com.example.tangela.m006_android_project.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.example.tangela.m006_android_project.R;
import com.example.tangela.m006_android_project.activity.ManageActivity;
import com.example.tangela.m006_android_project.adapter.GridAdapter;
import com.example.tangela.m006_android_project.application.MyApplication;
import com.example.tangela.m006_android_project.db.TimerDB;
import com.example.tangela.m006_android_project.mode.Manage;
import com.example.tangela.m006_android_project.util.MyTimeUtil;
import com.example.tangela.m006_android_project.util.SPUtils;
import com.example.tangela.m006_android_project.util.T;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TimerFragment extends Fragment implements View.OnClickListener {
    Button btn_start,btn_resetting;
    Context context;
    MyApplication app;
    TimerDB timerDB;
    TextView tv_current_timer;
    private GridView gridView;
    /**
     * Holds one Manage per TimerDB row, in the same order as MyApplication.TimerArraylist, so a
     * grid position indexes both lists.
     */
    private List<Manage> datas = new ArrayList<>();
    private GridAdapter gridAdapter;
    private boolean isShowDelete;
    /**
     * Holds at most one running countdown; startTimer and cancelTimer set it back to null so no
     * two countdowns run at once.
     */
    private MyCountDownTimer timer;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_timer, null);
        context=getActivity();
        app=(MyApplication) getActivity().getApplication();
        timerDB=new TimerDB(context);
        initView(v);
        // Registered on the activity context and paired with the unregister call in onDestroy.
        context.registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());

        return v;
    }

    private void initView(View v){
        tv_current_timer=(TextView)v.findViewById(R.id.tv_current_timer);


        btn_start=(Button) v.findViewById(R.id.btn_start);
        // The selected state of btn_start is the mode flag: selected means the next press starts a
        // countdown, and unselected means the next press cancels one.
        btn_start.setSelected(false);
        btn_start.setOnClickListener(this);
        btn_resetting=(Button) v.findViewById(R.id.btn_resetting);
        btn_resetting.setSelected(false);
        btn_resetting.setOnClickListener(this);



        gridView = (GridView)v. findViewById(R.id.timer_gird);
        gridAdapter = new GridAdapter(context,datas);
        gridView.setAdapter(gridAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Log.e("tag",datas.size()+"===gridView=setOnItemClickListener=position=="+position+"--id-"+id+"--MyApplication.TimerArraylist--"+MyApplication.TimerArraylist);
                // A position equal to datas.size() is one past the last preset, and tapping it
                // opens ManageActivity instead of choosing a preset.
                if(position ==  datas.size()){
                    Log.e("tag","===跳转至管理界面==");
                    Intent manage = new Intent(context ,ManageActivity.class);
                    startActivityForResult(manage,1);
                    // Clears the display and the current index to -1, and disables both buttons,
                    // because no preset is chosen while presets are being managed.
                    tv_current_timer.setText("0"+ getResources().getString(R.string.minute));
                    MyApplication.CurrentGridViewItem = -1;
                    btn_start.setEnabled(false);
                    btn_start.setSelected(false);
                    btn_resetting.setSelected(false);
                    btn_start.setClickable(false);
                    btn_resetting.setClickable(false);
                    gridAdapter.notifyDataSetChanged();

                }else{

                    Log.e("tag","--MyApplication.TimerArraylist.get(position)--"+MyApplication.TimerArraylist.get(position));
                    // The row id comes from TimerArraylist at the same position; column 1 holds
                    // the minutes text, and when there are several rows the last one wins.
                    Cursor c = timerDB.QuerybyId(context, MyApplication.TimerArraylist.get(position));
                    while (c.moveToNext()) {
                        tv_current_timer.setText(c.getString(1) + getResources().getString(R.string.minute));
                    }
                    c.close();
                    btn_start.setEnabled(true);
                    btn_start.setSelected(true);
                    btn_resetting.setSelected(true);
                    btn_start.setClickable(true);
                    btn_resetting.setClickable(true);
                    MyApplication.CurrentGridViewItem = position;
                    // The position is saved so that a later "Timer" broadcast can restore the same
                    // selection.
                    SPUtils.put(context,"TimerPosition",position);
                    gridAdapter.notifyDataSetChanged();
                }
            }

        });

    }

    private void initDatas() {

        // Rebuilds the list from the database on each call, and also clears the shared static
        // lists that other screens read.
        datas.clear();
        MyApplication.TimerArraylist.clear();
        MyApplication.AddTimer.clear();
        // AddTimer starts as ids 1 to 10, and each id found in the database is removed from it.
        // For example, rows with ids 1, 2 and 5 leave [3, 4, 6, 7, 8, 9, 10].
        for(int i = 1 ; i < 11; i++){
            MyApplication.AddTimer.add(i);
        }

        Cursor ti = timerDB.QueryAllTimer(context);
        while (ti.moveToNext()) {
            MyApplication.TimerArraylist.add(ti.getInt(0));
            Log.e("tag",ti.getInt(0)+"timerfragment==ti===" + ti.getString(1)+"----"+MyApplication.AddTimer);
            for(Iterator<Integer> sListIterator = MyApplication.AddTimer.iterator(); sListIterator.hasNext(); ) {
                int e1 = sListIterator.next();
                if (e1 == ti.getInt(0)) {
                    sListIterator.remove();
                }
            }
            int id = R.mipmap.icon_default;
            // Ids 1, 2 and 3 get their own icons only while "TimerManageDeleted" is false; once it
            // is true, every preset shows the default icon.
            if(!(boolean)SPUtils.get(context,"TimerManageDeleted",false)){
                if( ti.getInt(0)==1){
                    id=R.mipmap.tv;
                }else if(ti.getInt(0)==2){
                    id=R.mipmap.sport;
                }else if(ti.getInt(0)==3){
                    id=R.mipmap.home_work;
                }else{
                    id=R.mipmap.icon_default;
                }
            }
            // The label is the minutes text with the minute suffix appended; column 2 and the row
            // id are passed along with the icon.
            Manage manage = new Manage(ti.getString(1)+getResources().getString(R.string.minute), ti.getString(2), id,ti.getInt(0));
            datas.add(manage);
        }


        ti.close();
        gridAdapter.notifyDataSetChanged();

    }

    @Override
    public void onResume() {
        super.onResume();
        Log.e("tag","timerfragment========onResume===");


    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_start:
                if(btn_start.isSelected()){
                    // If there is no connection, a toast is shown and nothing is written, so the
                    // button stays in start mode.
                    if ( app.right_ble == null) {
                        T.showShort(context,getResources().getString(R.string.blue_unconnect));
                        return;
                    }
                        // Splitting on the minute suffix leaves the number. For example, "15" plus
                        // the suffix gives "15", and 15 × 60 = 900 seconds.
                        int TIME = Integer.valueOf(tv_current_timer.getText().toString().split(getResources().getString(R.string.minute))[0]) * 60;
                        // Stores the preset text so that cancel and finish can put it back after
                        // the mm:ss display has replaced it.
                        SPUtils.put(context, "TimerCountDown", tv_current_timer.getText().toString());
                        // No local countdown starts here; it starts in the receiver once
                        // "SettingTimer" reports success.
                        app.WriteTimer(0xae, 1, TIME);

                }else {

                    // Cancel path: restores start mode and the saved preset text, stops the local
                    // countdown, re-enables the grid and sends the zero command.
                    btn_start.setText(getResources().getString(R.string.start));
                    btn_start.setSelected(true);
                    tv_current_timer.setText (SPUtils.get(context, "TimerCountDown", "").toString());
                    cancelTimer();
                    gridView.setEnabled(true);
                    app.WriteTimer(0xae,0,0);
                }
                break;
            case R.id.btn_resetting:
                 // Does the same reset as the manage cell, then also stops any countdown and sends
                 // the same zero command as cancel.
                 tv_current_timer.setText ( "0" + getResources().getString(R.string.minute));
                    MyApplication.CurrentGridViewItem = -1;
                    gridAdapter.notifyDataSetChanged();
                    btn_start.setEnabled(false);
                    btn_start.setSelected(false);
                    btn_resetting.setSelected(false);
                    btn_start.setClickable(false);
                btn_start.setText(getResources().getString(R.string.start));
                    btn_resetting.setClickable(false);
                    cancelTimer();
                    gridView.setEnabled(true);
                    app.WriteTimer(0xae,0,0);
                break;
        }

    }

    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction("com.M006.ACTION_GATT_DISCONNECTED_A");
        intentFilter.addAction("Timer");
        intentFilter.addAction("SettingTimer");
        return intentFilter;
    }

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // 断开连接
            if (action.equals("com.M006.ACTION_GATT_DISCONNECTED_A")) {
                 // Calling onFinish directly runs the end-of-countdown UI restore, and that
                 // restore also cancels and clears the timer.
                 if (timer != null) {
                    timer.onFinish();
                  }
                 return;
            }

            if (action.equals("Timer")) {
                // A "TimerState" of 1 restores a running countdown from "TimerTime" seconds. For
                // example, 750 gives "12" minutes (integer division) and a 750000 ms countdown.
                if (Integer.valueOf(SPUtils.get(context,"TimerState",0).toString())==1){
                    int second= Integer.valueOf(SPUtils.get(context,"TimerTime",0).toString());
                    Log.e("tag","--------second-------"+second);

                    tv_current_timer.setText(second/60 +getResources().getString(R.string.minute));
                    MyApplication.CurrentGridViewItem = Integer.valueOf(SPUtils.get(context,"TimerPosition",0).toString());
                    gridView.setSelection(Integer.valueOf(SPUtils.get(context,"TimerPosition",0).toString()));//进入界面选中的指定位置
                    // The grid is disabled so the preset cannot change while the countdown runs,
                    // and btn_start is put into cancel mode.
                    gridView.setEnabled(false);
                    btn_start.setEnabled(true);
                    btn_resetting.setSelected(true);
                    btn_start.setClickable(true);
                    btn_resetting.setClickable(true);
                    btn_start.setSelected(false);
                    btn_start.setText(getResources().getString(R.string.cancle));

                    startTimer(second * 1000);
                    gridAdapter.notifyDataSetChanged();
                    Log.e("tag","==TimerFragment===mGattUpdateReceiver=="+second+"===position==="+Integer.valueOf(SPUtils.get(context,"TimerPosition",0).toString()));
                } else{
                    // With no running timer, the grid becomes selectable and both buttons are
                    // disabled until a preset is tapped.
                    gridView.setEnabled(true);
                    btn_start.setEnabled(false);
                    btn_start.setSelected(false);
                    btn_resetting.setSelected(false);
                    btn_start.setClickable(false);
                    btn_resetting.setClickable(false);
                }
            }

            if (action.equals("SettingTimer")) {
                // A "SettingTimer" of 1 with a state of 1 starts the countdown from the shown
                // minutes. A "SettingTimer" other than 1 shows the failure toast. A "SettingTimer"
                // of 1 with any other state does nothing.
                if (Integer.valueOf(SPUtils.get(context,"SettingTimer",0).toString())==1) {
                    if (Integer.valueOf(SPUtils.get(context,"SettingTimerState",0).toString())==1) {
                        btn_start.setSelected(false);
                        btn_start.setText(getResources().getString(R.string.cancle));
                        T.showShort(context, getResources().getString(R.string.setting_timer_success));
                        gridView.setEnabled(false);
                        startTimer(Integer.valueOf(tv_current_timer.getText().toString().split(getResources().getString(R.string.minute))[0]) * 60 * 1000);
                    }
                }else {
                    T.showShort(context,getResources().getString(R.string.setting_timer_fail));
                }
            }

        };
    };


    /**
     * TIME is in milliseconds, and any existing countdown is cancelled first so it is replaced
     * rather than run twice.
     */
    private void startTimer(int TIME) {

        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        // Ticks come once per second, so the display updates every second.
        timer = new MyCountDownTimer(TIME, 1000);
        timer.start();

    }
    public class MyCountDownTimer extends CountDownTimer {
        public MyCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Whole seconds are split into minutes and seconds for an mm:ss display. For example,
            // 754000 ms gives 754 s, which is 12 and 34. Minutes are not wrapped into hours.
            long time = millisUntilFinished / 1000;
            tv_current_timer.setText(MyTimeUtil.PutoffZerotiInt((int)(time / 60))
                    + ":" + MyTimeUtil.PutoffZerotiInt((int) time % 60));

        }

        @Override
        public void onFinish() {
            Log.e("tag","---Timerfragment--倒计时结束---"+tv_current_timer.getText());
            btn_start.setText(getResources().getString(R.string.start));
            btn_start.setSelected(true);
            // Clearing the field here lets the next startTimer create a fresh instance.
            cancelTimer();
            gridView.setEnabled(true);
            // Puts back the text saved when Start was pressed.
            tv_current_timer.setText(SPUtils.get(context, "TimerCountDown", "").toString());
        }
    }

    private void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        Log.e("tag","==TimerFragment===onStart==" + SPUtils.get(context,"TimerManageDeleted",false));
        // Reloads on every start, so changes made in ManageActivity or elsewhere appear when the
        // fragment becomes visible again.
        initDatas();
        // After a deletion, the selection is cleared and a new adapter is bound so the grid does
        // not keep highlighting an index that may no longer exist.
        if ((boolean)SPUtils.get(context,"TimerManageDeleted",false)){
            MyApplication.CurrentGridViewItem = -1;
            gridAdapter = new GridAdapter(context, datas);
            gridView.setAdapter(gridAdapter);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1 is the ManageActivity launch from the grid, and result 205 triggers a full
        // reload and rebind.
        if(requestCode==1 && resultCode == 205){
            Log.e("tag","=TimerFragment==onActivityResult====");
            initDatas();
            MyApplication.CurrentGridViewItem = -1;
            gridAdapter = new GridAdapter(context, datas);
            gridView.setAdapter(gridAdapter);

        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.e("tag","==TimerFragment===onPause==");
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // A running countdown ends with the fragment; its ticks would reach views that are gone.
        if (timer != null) timer.cancel();
        if (mGattUpdateReceiver != null) {
            // Undoes the registration from onCreateView.
            context.unregisterReceiver(mGattUpdateReceiver);
        }
    }
}
