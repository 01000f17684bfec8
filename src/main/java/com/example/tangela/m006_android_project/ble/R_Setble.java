/*
 * Ties one device address to `R_BluetoothLeService`. The constructor registers a receiver for the
 * link's broadcast actions and binds the service; once bound, the service is initialised, given
 * the direction and told to connect. The receiver writes link status into `SPUtils` (the keys
 * "M006_tv_contect" and "M006_blue_sign"). After service discovery it also enables notifications
 * and broadcasts a "Connected" intent. The write methods turn their arguments into frames with
 * `Write_ble` and pass them to `LostWriteData`, so they need the service bound and not yet
 * released by `del`.
 */
package com.example.tangela.m006_android_project.ble;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.example.tangela.m006_android_project.R;
import com.example.tangela.m006_android_project.util.SPUtils;

public class R_Setble {
    public Context context;
    public Activity activity;
    public Write_ble write_ble;
    public String mDeviceAddress;
    public R_BluetoothLeService mBluetoothLeService;
    /**
     * Holds the result of the last reconnect attempt made in the disconnect branch.
     */
    boolean isconnect = false;
    /**
     * Static, so a new instance changes the value seen by every instance's filter and service
     * setup.
     */
    public static String direction = "";
	public R_Setble(Context context,Activity activity,String mDeviceAddress,String direction) {
        super();
        this.context = context;
        this.activity = activity;
        this.mDeviceAddress = mDeviceAddress;
        // Must be set before `registerReceiver`, because `makeGattUpdateIntentFilter` reads this
        // static field.
        this.direction = direction;

        write_ble=new Write_ble();
        context.registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        Intent gattServiceIntent = new Intent(context, R_BluetoothLeService.class);
        context.bindService(gattServiceIntent, mServiceConnection, context.BIND_AUTO_CREATE);
    }

    /**
     * `mBluetoothLeService` is null until `onServiceConnected` runs and again after `del`, so the
     * write methods throw `NullPointerException` in those windows.
     */
    public void WriteMusicList(byte[] musicBtye){
        mBluetoothLeService.LostWriteData(musicBtye);
    }
    public void Write(int command, int io) {
        mBluetoothLeService.LostWriteData(write_ble.getbyte(command, io));
    }
    public void DeleteAlarm(int command, int io, int musiclist) {
        mBluetoothLeService.LostWriteData(write_ble.DeleteAlarm(command, io,musiclist));
    }
    public void WriteMusicTimer(int command,int music_state,int start_hour,int start_min,int play_second,int play_list){
        mBluetoothLeService.LostWriteData(write_ble.WriteMusicTimer(command,music_state,start_hour,start_min,play_second,play_list));
    }
    public void WriteTimer(int command,int time_state,int start_second){
        mBluetoothLeService.LostWriteData(write_ble.WriteTimer(command,time_state,start_second));
    }
    public void SetMusicPlayCurrentTime(int command,int mode){
        mBluetoothLeService.LostWriteData(write_ble.SetMusicPlayCurrentTime(command, mode));
    }

    public void WriteAlarm(int command,int id,int alarm_check,int hour,int min,int ringstyle,int ring,int vol,int alarm_list,int repeat,int dayofweek){
        mBluetoothLeService.LostWriteData(write_ble.SetAlarm(command, id, alarm_check, hour, min, ringstyle, ring, vol, alarm_list, repeat, dayofweek));
    }


    public void WritetoSongName(int command,int SongId) {
        mBluetoothLeService.LostWriteData(write_ble.WritetoSongName(command, SongId));
    }
    public void WritePlaySongId(int command, int SongId) {
        mBluetoothLeService.LostWriteData(write_ble.WritePlaySongId(command,SongId));
    }
    public void WriteMusicVoice(int command, int voice) {
        mBluetoothLeService.LostWriteData(write_ble.SetMusicVoice(command,voice));
    }
    public void WriteMusicPlayMode(int command, int mode) {
        mBluetoothLeService.LostWriteData(write_ble.SetMusicPlayMode(command,mode));
    }

    /**
     * Returns null for null or odd-length input. Each hex digit becomes four bits padded with
     * leading zeros, e.g. "A3" gives "1010" + "0011" = "10100011". A non-hex character makes
     * `parseInt` throw `NumberFormatException`.
     */
    public String hexString2binaryString(String hexString) {
        if (hexString == null || hexString.length() % 2 != 0)
            return null;
        String bString = "";
        String tmp;
        for (int i = 0; i < hexString.length(); i++) {
            tmp = "0000"
                    + Integer.toBinaryString(Integer.parseInt(
                    hexString.substring(i, i + 1), 16));
            bString += tmp.substring(tmp.length() - 4);
        }
        return bString;
    }

    @SuppressLint({"HandlerLeak", "ShowToast"})
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();

        // For any direction other than "right" the filter has no actions, so the receiver gets no
        // link broadcasts.
        if(direction.equals("right")){
            intentFilter.addAction("com.M006.ACTION_GATT_CONNECTED_A"); //连接
            intentFilter.addAction("com.M006.ACTION_GATT_DISCONNECTED_A"); //未连接
            intentFilter.addAction("com.M006.ACTION_GATT_SERVICES_DISCOVERED_A"); //连接成功
            intentFilter.addAction("com.M006.ACTION_DATA_AVAILABLE_A"); //获取数据
        }


        return intentFilter;

    }
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {

            mBluetoothLeService = ((R_BluetoothLeService.LocalBinder) service).getService();
            if (!mBluetoothLeService.initialize()) {
            }
            // Passes the static direction, which is the value from the most recently built
            // instance.
            mBluetoothLeService.setbroadcast(direction);
            mBluetoothLeService.connect(mDeviceAddress);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // After this, the write methods throw until the service is bound again.
            mBluetoothLeService = null;
        }
    };
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            Log.e("tag","-setble--action-"+action);
            if (R_BluetoothLeService.ACTION_GATT_CONNECTED.equals(action)) {
                Log.d("test","ACTION_GATT_CONNECTED");
            } else if (R_BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) {
                Log.d("test","ACTION_GATT_DISCONNECTED");
                // On disconnect, a reconnect is tried at once and called off again, since
                // MainActivity makes the reconnect; isconnect keeps its last value when the service
                // or address is missing. The link is down either way.
                if (mDeviceAddress!=null&&mBluetoothLeService!=null) {
                    isconnect = mBluetoothLeService.connect(mDeviceAddress);
                }
                Log.e("TAG", "setble isconnect "+isconnect );
                if (isconnect && mBluetoothLeService != null) {
                    mBluetoothLeService.disconnect();
                }
                // Stores the "not connected" label and the "no" sign so the stored status matches
                // the dropped link.
                SPUtils.put(context, "M006_tv_contect", context.getResources().getString(R.string.tv_contect));
                SPUtils.put(context, "M006_blue_sign","blue_sign_no");
                Log.e("tag","===R_setble====未连接==");


            } else if (R_BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                Log.d("test","ACTION_GATT_SERVICES_DISCOVERED");
                // Services are fetched and notifications enabled before the status is marked
                // connected and "Connected" is broadcast.
                mBluetoothLeService.getSupportedGattServices();
                mBluetoothLeService.enableLostNoti();
                SPUtils.put(context, "M006_tv_contect", context.getResources().getString(R.string.tv_contected));
                SPUtils.put(context, "M006_blue_sign","blue_sign_ok");
                Log.e("tag","===R_setble===Connected=已连接==");
                context.sendBroadcast(new Intent("Connected"));
				
            } else if (R_BluetoothLeService.ACTION_DATA_AVAILABLE.equals(action)) {
                int[] ble_data = R_BluetoothLeService.data_s;
            }
        }

    };
    /**
     * Unregisters, then unbinds. If the first call throws, for example on a second `del`, the
     * unbind and the nulling are skipped and the exception is dropped.
     */
    public void del(){
        try{
            context.unregisterReceiver(mGattUpdateReceiver);
            context.unbindService(mServiceConnection);
            mBluetoothLeService=null;
        }catch(Exception e){

        }
    }

}
