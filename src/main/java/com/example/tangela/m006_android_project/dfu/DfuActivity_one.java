/*
 * Runs an over-the-air firmware upgrade of a Bluetooth device from a zip bundled in the app's
 * assets. On creation the zip is copied into internal storage and its name and size are shown,
 * while a broadcast receiver waits for the "AirUpdate" action. When the stored AirUpdate value is
 * 1, UpdateFirmware starts the Nordic DFU service against the saved device address with its last
 * octet raised by one. The progress listener, registered only while the activity is resumed,
 * drives the progress bar and status text, restores the saved address on success and hands the
 * original address back to MyApplication on disconnect. After an error, the retry button
 * power-cycles Bluetooth through the han handler before starting the upgrade again.
 */
package com.example.tangela.m006_android_project.dfu;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.example.tangela.m006_android_project.R;
import com.example.tangela.m006_android_project.application.MyApplication;
import com.example.tangela.m006_android_project.util.HexUtil;
import com.example.tangela.m006_android_project.util.SPUtils;
import com.example.tangela.m006_android_project.util.T;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

public class DfuActivity_one extends Activity {

    private static final String TAG = "DfuActivity_one";

    /**
     * Application instance, used here for Write_ble, delble and start_right.
     */
    MyApplication app;
    private TextView airUpgrade;
    private TextView fileName;
    private TextView fileSize;
    private TextView airUp;
    private ProgressBar proBar;
    private TextView tv_update_precent;
    /**
     * Time of the last accepted back press; because it starts at 0, the first press always takes
     * the warning branch.
     */
    private long exitTime;
    private AirUpgradeReceiver receiver;

    private final int DELAY_TIME = 3000;

    /**
     * Created on the main thread, so the runnables posted here run on the UI thread; onKeyDown
     * clears all of them at once.
     */
    Handler handler = new Handler();
    BluetoothAdapter bluetoothAdapter;
    Context context;
    /**
     * Set only in han case 2 and nulled by its own task once Bluetooth is on.
     */
    Timer StartUpTimer;

    private String deviceName = "DfuTarg";
    /**
     * Used both as the asset name and as the file name of the copy in getFilesDir();
     * UpdateFirmware points the DFU service at that copy, so both uses must match.
     */
    private String filefirmName = "M006_APP_V008_05071758.zip";
    String path = "M006";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dfu_one);
        context = this;
        app = (MyApplication) getApplication();
        initView();
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Registered here and unregistered in onDestroy, so the receiver lives as long as the
        // activity, not only while it is resumed.
        registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());

        // UpdateFirmware reads the zip from this internal path, so the copy must have succeeded
        // before an upgrade starts; a failure here is only logged.
        try {
            copyBigDataToSD(getFilesDir().getPath() + "/" + filefirmName);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Reads the asset length off the main thread and shows it as a plain number on the main
        // thread, the only one that may change a view.
        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    final int zipLength = getZipLength();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            fileSize.setText(zipLength + "");
                        }
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }).start();

        fileName.setText(filefirmName);


        Log.e(TAG, "=============发送空升指令=========");

        // Sends the value pair 169, 1 through MyApplication.Write_ble as soon as the screen opens;
        // the upgrade itself waits for the AirUpdate broadcast.
        MyApplication.Write_ble(169, 1);
    }

    /**
     * 获取zip的大小
     *
     * @return
     */
    public int getZipLength() throws IOException {

        // 根据地址打开
        InputStream is;
        is = getAssets().open(filefirmName);
        // Takes InputStream.available() on the freshly opened asset as the zip length.
        int length = is.available();
        is.close();

        Log.e(TAG, "is:" + is + "length" + length);
        return length;
    }

    /**
     * copy 大数据
     *
     * @param strOutFileName
     * @throws IOException
     */
    private void copyBigDataToSD(String strOutFileName) throws IOException {
        // Copies in 1 KB chunks and overwrites any earlier copy; for example, a 2500-byte asset is
        // written as 1024, 1024 and 452 bytes, then read returns -1 and the loop ends.
        Log.e(TAG, "copyBigDataToSD");
        OutputStream myOutput = new FileOutputStream(strOutFileName);
        InputStream myInput = getAssets().open(filefirmName);
        byte[] buffer = new byte[1024];
        int length = myInput.read(buffer);
        while (length > 0) {
            myOutput.write(buffer, 0, length);
            length = myInput.read(buffer);
        }

        myOutput.flush();
        myInput.close();
        myOutput.close();
    }


    /**
     * 初始化
     */
    private void initView() {
        fileName = (TextView) findViewById(R.id.fileName);
        fileSize = (TextView) findViewById(R.id.fileSize);
        airUp = (TextView) findViewById(R.id.airUp);
        airUpgrade = (TextView) findViewById(R.id.airUpgradeTv);
        proBar = (ProgressBar) findViewById(R.id.proBar);
        tv_update_precent = (TextView) findViewById(R.id.tv_update_precent);
        airUpgrade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e(TAG, "XXXXXXXX");
            }
        });
        // Retry button, shown by onError: it switches Bluetooth off, asks han to turn it back on
        // and restart the upgrade, and hides itself so it cannot be pressed again during the
        // retry.
        airUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                bluetoothAdapter.disable();
                han.sendEmptyMessage(2);
                airUp.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Matches only the custom "AirUpdate" action that mGattUpdateReceiver checks.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("AirUpdate");
        return intentFilter;
    }

    /**
     * DFU 升级进度回调
     */
    private final DfuProgressListener dfuProgressListener = new DfuProgressListener() {
        // These callbacks arrive only between onResume and onPause; the connecting and preparation
        // stages set the bar indeterminate because no percentage is known yet.
        @Override
        public void onDeviceConnecting(String deviceAddress) {
            proBar.setIndeterminate(true);

            Log.e(TAG, "onDeviceConnecting---" + deviceAddress);
        }

        @Override
        public void onDeviceConnected(String deviceAddress) {
            proBar.setIndeterminate(true);

            Log.e(TAG, "设备开始连接onDeviceConnected---" + deviceAddress);
        }

        @Override
        public void onDfuProcessStarting(String deviceAddress) {
            proBar.setIndeterminate(true);

            Log.e(TAG, "升级准备开始的时候调用onDfuProcessStarting---" + deviceAddress);
        }

        @Override
        public void onDfuProcessStarted(String deviceAddress) {
            proBar.setIndeterminate(true);

            airUpgrade.setText("正在升级...");
        }

        @Override
        public void onEnablingDfuMode(String deviceAddress) {
            proBar.setIndeterminate(true);

            Log.e(TAG, "onEnablingDfuMode---" + deviceAddress);

        }

        @Override
        public void onProgressChanged(String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int partsTotal) {

            // Switches the bar back to determinate so the percent, 0 to 100, is drawn.
            proBar.setIndeterminate(false);

            proBar.setProgress(percent);
            tv_update_precent.setText(percent + "%");

        }

        @Override
        public void onFirmwareValidating(String deviceAddress) {
        }

        @Override
        public void onDeviceDisconnecting(String deviceAddress) {
            Log.e(TAG, "设备正在断开deviceAddress" + deviceAddress);
        }

        @Override
        public void onDeviceDisconnected(String deviceAddress) {
            Log.e(TAG, "设备已经断开deviceAddress" + deviceAddress);
            StringBuilder builder = new StringBuilder();
            // Rebuilds the pre-upgrade address by lowering the last octet by one, the reverse of
            // UpdateFirmware: for AA:BB:CC:DD:EE:F1, substring(0, 15) keeps "AA:BB:CC:DD:EE:" and
            // substring(15, 17) takes "F1"; an address shorter than 17 characters makes substring
            // throw.
            builder.append(deviceAddress.substring(0, 15));
            String mac = HexUtil.algorismToHEXString(HexUtil.hexStringToAlgorism(deviceAddress.substring(15, 17)) - 1);
            builder.append(mac);
            String oldMac = builder.toString();
            //收回原始设备地址

            app.start_right(oldMac);
        }

        @Override
        public void onDfuCompleted(String deviceAddress) {
            T.showShort(context, "upgradesuccess");
            proBar.setIndeterminate(false);
            airUpgrade.setText("升级成功");
            Log.e("dfu", "==升级成功===="+SPUtils.get(context,"device_address","").toString());
            // Copies the address that UpdateFirmware saved as DfuSaveMac back into device_address.
            SPUtils.put(context,"device_address",SPUtils.get(context,"DfuSaveMac","").toString());
            Log.e("dfu", SPUtils.get(context,"DfuSaveMac","").toString()+"==升级成功===="+SPUtils.get(context,"device_address","").toString());
            // Closes the screen 2 seconds later so the success text stays visible; a back press
            // inside that window clears this runnable.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 2000);
        }

        @Override
        public void onDfuAborted(String deviceAddress) {
            proBar.setIndeterminate(false);

        }

        @Override
        public void onError(String deviceAddress, int error, int errorType, String message) {
            Log.e(TAG, "ERROR" + error + "message" + message);
            airUpgrade.setText("升级失败");
            airUp.setVisibility(View.VISIBLE);

        }
    };

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The stored AirUpdate value is read with a default of 0 and parsed through its string
            // form; only 1 starts an upgrade.
            if (intent.getAction().equals("AirUpdate")) {
                Log.e(TAG, "AirUpdate"+SPUtils.get(context,"AirUpdate",0));
                int airUpdate = Integer.valueOf(SPUtils.get(context,"AirUpdate",0).toString());
                if (airUpdate == 1) {
                    // delble runs first and UpdateFirmware waits 3 seconds on the handler queue
                    // that onKeyDown clears, so a back press inside that delay keeps the upgrade
                    // from starting.
                    app.delble();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            UpdateFirmware();
                        }
                    }, DELAY_TIME);
                }
            }
        }
    };

    /**
     * Status codes: 0 and 1 set download result texts and 2 restarts Bluetooth and the upgrade;
     * only 2 is sent from this class.
     */
    Handler han = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    airUpgrade.setText("下载升级包成功");
                    break;
                case 1:
                    airUpgrade.setText("下载升级包失败");
                    break;
                case 2:

                    // Bluetooth is re-enabled 100 ms later through the main handler; the timer
                    // task checks every 200 ms, from 200 ms after scheduling, whether the adapter
                    // is on, and then calls UpdateFirmware and cancels the timer.
                    StartUpTimer = new Timer();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            bluetoothAdapter.enable();
                        }
                    }, 100);

                    StartUpTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            Log.e("tag", "----dfu-bluetoothAdapter.isEnabled()-" + bluetoothAdapter.isEnabled());
                            if (bluetoothAdapter.isEnabled()) {
                                UpdateFirmware();
                                StartUpTimer.cancel();
                                StartUpTimer = null;
                            }
                        }
                    }, 200, 200);

                    break;
            }
        }
    };

    /**
     * Reads device_address and saves the original as DfuSaveMac so onDfuCompleted can restore it.
     * The target is built from the first 15 characters plus the last octet converted through
     * HexUtil and raised by one. An empty address, or one shorter than 17 characters, makes
     * substring throw.
     */
    private void UpdateFirmware() {

        String dfu_mac = SPUtils.get(context, "device_address", "").toString();

        Log.e(TAG, "开始空中升级=======原mac======" + dfu_mac);

        SPUtils.put(context, "DfuSaveMac", dfu_mac);

        StringBuilder builder = new StringBuilder();

        builder.append(dfu_mac.substring(0, 15));

        String mac = HexUtil.algorismToHEXString(HexUtil.hexStringToAlgorism(dfu_mac.substring(15, 17)) + 1);

        builder.append(mac);

        String newMac = builder.toString();

        Log.e(TAG, "开始空中升级" + newMac + "   " + deviceName);

        // setKeepBond(true) asks the DFU library to keep an existing bond with the device through
        // the upgrade.
        final DfuServiceInitiator starter = new DfuServiceInitiator(newMac)

                .setDeviceName(deviceName)

                .setKeepBond(true);

        starter.setZip(getFilesDir().getPath() + "/" + filefirmName);

        // Runs the upgrade in AirUpgradeReceiver, the DfuBaseService subclass, whose progress
        // events reach dfuProgressListener.
        starter.start(context, AirUpgradeReceiver.class);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Tying registration to onResume and onPause means progress that arrives while the screen
        // is paused does not touch the views.
        DfuServiceListenerHelper.registerProgressListener(this, dfuProgressListener);
    }

    @Override
    protected void onPause() {
        super.onPause();

        DfuServiceListenerHelper.unregisterProgressListener(this, dfuProgressListener);

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mGattUpdateReceiver != null)
            unregisterReceiver(mGattUpdateReceiver);
        // A retry still waiting for Bluetooth ends with the screen.
        if (StartUpTimer != null) StartUpTimer.cancel();
    }

    /**
     * 监听返回键
     *
     * @param keyCode
     * @param event
     * @return
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A press more than 2 seconds after the last accepted one shows the exit warning, calls
        // app.delble and drops every pending handler callback, such as a scheduled UpdateFirmware
        // or finish. A second press within 2 seconds finishes the activity. Back presses never
        // reach super.onKeyDown.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if ((System.currentTimeMillis() - exitTime) > 2000) {
                T.showShort(context, getResources().getString(R.string.exit_dfu));
                exitTime = System.currentTimeMillis();
                app.delble();
                handler.removeCallbacksAndMessages(null);
            } else {
                //退出程序
                finish();
            }
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }
}
