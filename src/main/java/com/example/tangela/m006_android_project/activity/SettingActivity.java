/*
 * Settings screen for the paired Bluetooth device, offering bind or unbind, help, firmware update
 * and factory restore. Whether a device counts as connected is decided the same way everywhere:
 * the stored "M006_tv_contect" value must equal the tv_contected string and app.right_ble must be
 * non-null. onCreate registers a broadcast receiver that keeps that stored state, the bind label
 * and the dialogs in step with device events, and onDestroy unregisters it. A factory restore runs
 * in two halves: the confirm button writes command 0xB6, and a later "RestoreM006" broadcast wipes
 * and reseeds the local databases, then shows a success dialog whose button closes the activity
 * through the handler.
 */
package com.example.tangela.m006_android_project.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.example.tangela.m006_android_project.R;
import com.example.tangela.m006_android_project.application.MyApplication;
import com.example.tangela.m006_android_project.db.AlarmDB;
import com.example.tangela.m006_android_project.db.DeviceDB;
import com.example.tangela.m006_android_project.db.LoveSongsDB;
import com.example.tangela.m006_android_project.db.MorningSongsDB;
import com.example.tangela.m006_android_project.db.NightSongsDB;
import com.example.tangela.m006_android_project.db.SongsDB;
import com.example.tangela.m006_android_project.db.TimerDB;
import com.example.tangela.m006_android_project.dfu.DfuActivity_one;
import com.example.tangela.m006_android_project.util.SPUtils;
import com.example.tangela.m006_android_project.util.T;
import com.example.tangela.m006_android_project.view.GifView;

/**
 * Every dialog here is built lazily on first use and then reused, so click listeners are attached
 * only once and must read current state from fields rather than from captured parameters.
 */
public class SettingActivity extends AppCompatActivity {
    /**
     * Label of the bind row, switched between the blue and unbind strings whenever the connection
     * state is re-evaluated.
     */
    TextView tv_setting_bind;
    Context context;
    MyApplication app;
    DeviceDB deviceDB;
    /**
     * Confirmation shown before unbinding a connected device.
     */
    Dialog UnbindDialog;
    Dialog RestoreDialog;
    /**
     * Spinner shown while unbinding, dismissed by the receiver when the disconnect broadcast
     * arrives.
     */
    Dialog WaittingDialog;
    Dialog FimwareDialog;
    Dialog DialogRestoreSuccess;

    /**
     * Firmware version this app offers to install; a stored "SoftwareVer" below it means an update
     * is available, e.g. stored 7 gives 8 > 7 and the update prompt.
     */
    int NewSoftwareVer = 8;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        context = this;
        app = (MyApplication) getApplication();
        deviceDB=new DeviceDB(context);
        init();
        registerReceiver(mGattUpdateReceiver,
                makeGattUpdateIntentFilter());
    }

    /**
     * The non-short-circuit | evaluates both operands, and either a stored state other than
     * tv_contected or a null right_ble shows the blue (bind) label.
     */
    private void init() {
        tv_setting_bind = (TextView) findViewById(R.id.tv_setting_bind);
        if (!SPUtils.get(context, "M006_tv_contect", getResources().getString(R.string.tv_contect)).toString().equals(getResources().getString(R.string.tv_contected)) | app.right_ble == null) {
            tv_setting_bind.setText(getResources().getString(R.string.blue));
        } else {
            tv_setting_bind.setText(getResources().getString(R.string.unbind));
        }
    }

    /**
     * Message 1 is posted by the receiver once a restore has been applied and shows the success
     * dialog; message 0 is posted by that dialog's button and closes the activity.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                finish();
            }else if(msg.what == 1){
                DialogRestoreSuccess();
            }
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        // Writes command 0xB4 through the application object each time the screen becomes visible;
        // the log marks it as a request for the current software version.
        app.Write_ble(0xB4, 0);
        Log.e("settingactiivty", "=====获取当前软件版本========");
    }

    /**
     * Single click handler shared by the layout rows, dispatched on the view id; bind, firmware
     * and recovery all repeat the same connected test.
     */
    public void SetBtn(View v) {
        switch (v.getId()) {
            case R.id.setting_back://返回
                finish();
                break;
            case R.id.ly_setting_unbind://绑定/解绑
                // Not connected opens the pairing screen; connected asks for confirmation before
                // unbinding.
                if (!SPUtils.get(context, "M006_tv_contect", getResources().getString(R.string.tv_contect)).toString().equals(getResources().getString(R.string.tv_contected))| app.right_ble == null) {
                    Intent intent = new Intent(this, BlueActivity.class);
                    startActivity(intent);
                } else {
                    UnbindDialog();
                }
                break;
            case R.id.ly_setting_help:
                startActivity(new Intent(this, HelpActivity.class));
                break;
            case R.id.ly_setting_firmware_up:
                // SPUtils returns 0 when no version has been stored, so a device that never
                // reported one is always offered the update.
                Log.e("tag","====设备版本号==="+Integer.valueOf(SPUtils.get(context, "SoftwareVer", 0).toString()));
                if (!SPUtils.get(context, "M006_tv_contect", getResources().getString(R.string.tv_contect)).toString().equals(getResources().getString(R.string.tv_contected))| app.right_ble == null) {
                    T.showShort(context, getResources().getString(R.string.blue_unconnect));
                }else if(NewSoftwareVer > Integer.valueOf(SPUtils.get(context, "SoftwareVer", 0).toString())){
                    // IsUnbind is set before the update dialog even if the user then cancels it.
                    app.IsUnbind = true;
                    DialogFimware(1);
                }else{
                    DialogFimware(0);
                }
                break;
            case R.id.ly_setting_recovery:
                if (!SPUtils.get(context, "M006_tv_contect", getResources().getString(R.string.tv_contect)).toString().equals(getResources().getString(R.string.tv_contected))| app.right_ble == null) {
                    T.showShort(context, getResources().getString(R.string.blue_unconnect));
                } else {
                    RestoreDialog();
                }
                break;
        }
    }

    /**
     * Unbinding only proceeds when an address is stored; the broadcast sent at the end is caught
     * by this activity's own receiver, which clears the stored address, resets the label and
     * dismisses the waiting dialog.
     */
    public void UnbindDialog() {
        if (UnbindDialog == null) {
            View view = LayoutInflater.from(context).inflate(R.layout.dialog_unbind, null);
            view.findViewById(R.id.tv_unbind_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    UnbindDialog.dismiss();

                }
            });
            view.findViewById(R.id.tv_unbind_sure).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // SPUtils.get returns an Object, so this compares it with "" through equals;
                    // an empty stored address skips the whole unbind and just closes the dialog.
                    if (!SPUtils.get(context, "device_address", "").equals("")) {
                        // The device record is deleted by the stored address before app.delble(),
                        // so the address must still be present at this point; the receiver blanks
                        // it afterwards.
                        deviceDB.DeleteDevice(context, SPUtils.get(context, "device_address", "").toString());
                        app.delble();
                        DialogWaitting();
                        app.IsUnbind= true;
                        // Sent through the application context so any receiver of this action,
                        // including the one in this activity, sees the disconnect without waiting
                        // for the Bluetooth stack.
                        getApplicationContext().sendBroadcast(new Intent("com.M006.ACTION_GATT_DISCONNECTED_A"));
                    }
                     UnbindDialog.dismiss();


                }
            });
            UnbindDialog = new Dialog(context, R.style.WarmRemindDialog);
            UnbindDialog.requestWindowFeature(getWindow().FEATURE_NO_TITLE);
            UnbindDialog.setContentView(view);
            UnbindDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Returning false lets the dialog's normal back handling run as well after the
                    // explicit dismiss.
                    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                        if (UnbindDialog.isShowing()) {
                            UnbindDialog.dismiss();
                        }
                    }
                    return false;
                }
            });
            Window dialogWindow = UnbindDialog.getWindow();
            dialogWindow.setGravity(Gravity.CENTER);
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            // Width is the display width minus 100 pixels, e.g. 620 on a 720-pixel-wide screen,
            // leaving a margin on both sides.
            lp.width = dialogWindow.getWindowManager().getDefaultDisplay().getWidth() - 100;
            dialogWindow.setAttributes(lp);
        }
        UnbindDialog.show();
    }

    /**
     * Confirmation for a factory restore; the restore itself is applied only when the device
     * answers with a "RestoreM006" broadcast.
     */
    public void RestoreDialog() {
        if (RestoreDialog == null) {
            View view = LayoutInflater.from(context).inflate(R.layout.dialog_restore, null);
            view.findViewById(R.id.tv_restore_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    RestoreDialog.dismiss();

                }
            });
            view.findViewById(R.id.tv_restore_sure).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Connection is checked again at confirm time because the link may have
                    // dropped while the dialog was open; in that case the dialog stays up and only
                    // a toast is shown.
                    if (!SPUtils.get(context, "M006_tv_contect", getResources().getString(R.string.tv_contect)).toString().equals(getResources().getString(R.string.tv_contected))| app.right_ble == null) {
                        T.showShort(context, getResources().getString(R.string.blue_unconnect));
                    } else {
                        app.Write_ble(0xB6, 0);
                        RestoreDialog.dismiss();
                        // Clears the "TimerManageDeleted" flag as soon as the restore command is
                        // sent; the receiver clears it again after reseeding the timers.
                        SPUtils.put(context, "TimerManageDeleted", false);
                    }


                }
            });
            RestoreDialog = new Dialog(context, R.style.WarmRemindDialog);
            RestoreDialog.requestWindowFeature(getWindow().FEATURE_NO_TITLE);
            RestoreDialog.setContentView(view);
            RestoreDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                        if (RestoreDialog.isShowing()) {
                            RestoreDialog.dismiss();
                        }
                    }
                    return false;
                }
            });
            Window dialogWindow = RestoreDialog.getWindow();
            dialogWindow.setGravity(Gravity.CENTER);
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            lp.width = dialogWindow.getWindowManager().getDefaultDisplay().getWidth() - 100;
            dialogWindow.setAttributes(lp);
        }
        RestoreDialog.show();
    }

    /**
     * Reuses the restore layout as a one-button notice: the text is replaced and the cancel button
     * and restore_view are hidden, so only the sure button remains.
     */
    private void DialogRestoreSuccess() {
            if (DialogRestoreSuccess == null) {
                View view = LayoutInflater.from(context).inflate(R.layout.dialog_restore, null);
                TextView t= (TextView) view.findViewById(R.id.textView);
                t.setText(getResources().getString(R.string.setting_recovery_success));
                view.findViewById(R.id.tv_restore_cancel).setVisibility(View.GONE);
                view.findViewById(R.id.restore_view).setVisibility(View.GONE);
                view.findViewById(R.id.tv_restore_sure).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DialogRestoreSuccess.dismiss();
                        // Closing the activity goes through the handler, so it runs only after
                        // this dismiss has been queued.
                        handler.sendEmptyMessage(0);
                    }
                });
                DialogRestoreSuccess = new Dialog(context, R.style.WarmRemindDialog);
                DialogRestoreSuccess.requestWindowFeature(getWindow().FEATURE_NO_TITLE);
                DialogRestoreSuccess.setContentView(view);
                DialogRestoreSuccess.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                            if (DialogRestoreSuccess.isShowing()) {
                                DialogRestoreSuccess.dismiss();
                            }
                        }
                        return false;
                    }
                });
                Window dialogWindow = DialogRestoreSuccess.getWindow();
                dialogWindow.setGravity(Gravity.CENTER);
                WindowManager.LayoutParams lp = dialogWindow.getAttributes();
                lp.width = dialogWindow.getWindowManager().getDefaultDisplay().getWidth() - 100;
                dialogWindow.setAttributes(lp);
        }
        DialogRestoreSuccess.show();
    }
    /**
     * Shows the unbinding spinner; touching outside does not close it, and the receiver dismisses
     * it on disconnect.
     */
    private void DialogWaitting() {
        if (WaittingDialog == null) {
            View view = LayoutInflater.from(context).inflate(R.layout.dialog_waitting, null);
            ((GifView) view.findViewById(R.id.gifview_d)).setMovieResource(R.raw.waiting);
            TextView tv=(TextView) view.findViewById(R.id.tv_waitting);
            tv.setText(getResources().getString(R.string.unbinding));
            WaittingDialog = new Dialog(context, R.style.WarmRemindDialog);
            WaittingDialog.requestWindowFeature(getWindow().FEATURE_NO_TITLE);
            WaittingDialog.setContentView(view);
            WaittingDialog.setCanceledOnTouchOutside(false);
            WaittingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // The back-key branch is empty and returns false, leaving back presses to the
                    // dialog's default handling.
                    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    }
                    return false;
                }
            });
            Window dialogWindow = WaittingDialog.getWindow();
            dialogWindow.setGravity(Gravity.CENTER);
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            lp.width = dialogWindow.getWindowManager().getDefaultDisplay().getWidth() - 100;
            dialogWindow.setAttributes(lp);
        }
        WaittingDialog.show();
    }
    /**
     * Latest hasUpdate value; the sure button's listener is created only on the first call and
     * reads this field so it reflects the current call, not the first one.
     */
    int FimwareVer = 0;
    TextView tv_fimware_warm;
    /**
     * hasUpdate 1 shows the update text and the sure button opens DfuActivity_one; any other value
     * shows the up-to-date text and the sure button only dismisses.
     */
    public void DialogFimware(final int hasUpdate) {
        FimwareVer = hasUpdate;
        if (FimwareDialog == null) {
            View view = LayoutInflater.from(context).inflate(R.layout.dialog_fimware, null);
            // Kept in a field because the text must be changed on every call, even after the
            // dialog has been built.
            tv_fimware_warm = (TextView) view.findViewById(R.id.tv_fimware_warm);
            view.findViewById(R.id.tv_fimware_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FimwareDialog.dismiss();

                }
            });
            view.findViewById(R.id.tv_fimware_sure).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (FimwareVer==1){
                       startActivity(new Intent(context, DfuActivity_one.class));
                    }
                    FimwareDialog.dismiss();
                }


            });
            FimwareDialog = new Dialog(context, R.style.WarmRemindDialog);
            FimwareDialog.requestWindowFeature(getWindow().FEATURE_NO_TITLE);
            FimwareDialog.setContentView(view);
            FimwareDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                        if (FimwareDialog.isShowing()) {
                            FimwareDialog.dismiss();
                        }
                    }
                    return false;
                }
            });
            Window dialogWindow = FimwareDialog.getWindow();
            dialogWindow.setGravity(Gravity.CENTER);
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            lp.width = dialogWindow.getWindowManager().getDefaultDisplay().getWidth() - 100;
            dialogWindow.setAttributes(lp);
        }
        if (hasUpdate==1){
            tv_fimware_warm.setText(getResources().getString(R.string.fimware_text_yes));
        }else{
            tv_fimware_warm.setText(getResources().getString(R.string.fimware_text_no));
        }
        FimwareDialog.show();
    }
    /**
     * Handles the four actions from makeGattUpdateIntentFilter; registered in onCreate and
     * unregistered in onDestroy, so it only acts while this activity exists.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // On disconnect, the in-memory state, the stored state, the blue sign and the stored
            // address are all reset before the label is updated, so later connected tests read
            // "not connected".
            if ("com.M006.ACTION_GATT_DISCONNECTED_A".equals(action)) {
                app.isContect = getResources().getString(R.string.tv_contect);
                SPUtils.put(context, "M006_tv_contect", getResources().getString(R.string.tv_contect));
                SPUtils.put(context, "M006_blue_sign", "blue_sign_no");
                SPUtils.put(context, "device_address", "");
                tv_setting_bind.setText(getResources().getString(R.string.blue));
                // Null check covers disconnects that arrive before any unbind was started, when
                // the waiting dialog was never built.
                if (WaittingDialog != null) {
                    WaittingDialog.dismiss();
                }
            } else if ("com.M006.ACTION_GATT_SERVICES_DISCOVERED_A".equals(action)) {
                // Marks the link as connected in memory and in storage but leaves the label alone;
                // the next "SoftwareVer" broadcast refreshes it.
                app.isContect = getResources().getString(R.string.tv_contected);
                SPUtils.put(context, "M006_tv_contect", app.isContect);
            }else if(action.equals("SoftwareVer")){
                int SoftwareWer  =  Integer.valueOf(SPUtils.get(context, "SoftwareVer", 0).toString());
                Log.e("settingactiivty","=====当前软件版本========"+ SoftwareWer);
                if (!SPUtils.get(context, "M006_tv_contect", getResources().getString(R.string.tv_contect)).toString().equals(getResources().getString(R.string.tv_contected))|app.right_ble == null){
                    tv_setting_bind.setText(getResources().getString(R.string.blue));
                }else{
                    tv_setting_bind.setText(getResources().getString(R.string.unbind));
                }

            }else if(action.equals("RestoreM006")){
                // Only a stored value of exactly 1 means the device finished the restore; any
                // other value leaves the local data untouched.
                if(Integer.valueOf(SPUtils.get(context, "RestoreM006", 0).toString()) == 1){
                    // alarm 恢复
                    AlarmDB alarmDB = new AlarmDB(context);
                    alarmDB.DeleteAllAlarm(context);
                    SongsDB songsDB=new SongsDB(context);
                    songsDB.DeleteAllSong(context);
                    LoveSongsDB loveSongsDB=new LoveSongsDB(context);
                    loveSongsDB.DeleteAllLoveSong(context);
                    MorningSongsDB morningSongsDB=new MorningSongsDB(context);
                    morningSongsDB.DeleteAllMorningSong(context);
                    NightSongsDB nightSongsDB=new NightSongsDB(context);
                    nightSongsDB.DeleteAllNightSong(context);
                    //恢复计时数据库
                    TimerDB timerDB=new TimerDB(context);
                    // The timer table is emptied and then reseeded with three default entries, ids
                    // 1 to 3, with values "10", "20" and "30" and the watch_tv, sport and homework
                    // labels.
                    timerDB.DeleteAllSong(context);
                    timerDB.AddSong(context, 1, "10", getResources().getString(R.string.watch_tv));
                    timerDB.AddSong(context, 2, "20", getResources().getString(R.string.sport));
                    timerDB.AddSong(context, 3, "30", getResources().getString(R.string.homework));

                    SPUtils.put(context, "TimerManageDeleted", false);

                    app.IsUnbind = true;
                    // Tells other screens to reload their alarms after the wipe.
                    sendBroadcast(new Intent("M006AlarmUpdate"));

                    // The success dialog is shown last, after the local data has been reset.
                    handler.sendEmptyMessage(1);
                }
            }
        }
    };

    /**
     * Static so it can be built in onCreate before any instance state is needed; it lists exactly
     * the actions onReceive handles.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.M006.ACTION_GATT_DISCONNECTED_A");
        intentFilter.addAction("com.M006.ACTION_GATT_SERVICES_DISCOVERED_A");
        intentFilter.addAction("SoftwareVer");
        intentFilter.addAction("RestoreM006");
        return intentFilter;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Paired with the registration in onCreate; skipping it would leak the receiver after the
        // activity is destroyed.
        unregisterReceiver(mGattUpdateReceiver);
    }
}
