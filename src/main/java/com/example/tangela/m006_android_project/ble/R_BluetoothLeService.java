/*
 * Runs a bound service that owns one GATT connection. initialize fetches the adapter and connect
 * opens the link; the callback starts service discovery once connected, and enableLostNoti then
 * turns on notifications so answers can arrive. LostWriteData sends a frame by writing the write
 * characteristic. Each notification is copied into the static data_s, and handleAnswer then
 * decodes it by its first byte (and, for 0xE0 and 0xF0, by its third), saving values under fixed
 * SPUtils keys or in the databases and broadcasting an action named after the key.
 */
package com.example.tangela.m006_android_project.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.example.tangela.m006_android_project.application.MyApplication;
import com.example.tangela.m006_android_project.db.AlarmDB;
import com.example.tangela.m006_android_project.db.SongsDB;
import com.example.tangela.m006_android_project.util.SPUtils;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

/**
 * Holds the GATT link to the M006 device. Frames go out on the 6E400002 characteristic; every
 * notification on 6E400003 is an answer frame "cmd len payload", which is stored (SPUtils,
 * AlarmDB, SongsDB, MyApplication) and announced by a broadcast.
 */
public class R_BluetoothLeService extends Service {
    /**
     * These four actions are sent only through broadcastGatt, so receivers get them only while
     * direction is "right".
     */
    public static final String ACTION_GATT_CONNECTED = "com.M006.ACTION_GATT_CONNECTED_A";
    public static final String ACTION_GATT_DISCONNECTED = "com.M006.ACTION_GATT_DISCONNECTED_A";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.M006.ACTION_GATT_SERVICES_DISCOVERED_A";
    public static final String ACTION_DATA_AVAILABLE = "com.M006.ACTION_DATA_AVAILABLE_A";

    /**
     * The service that holds both the write and the notify characteristic. getService looks it up
     * among the discovered services.
     */
    private static final UUID UUID_SERVICE = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID UUID_WRITE = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID UUID_NOTIFY = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    /**
     * The standard Client Characteristic Configuration descriptor, written in enableLostNoti to
     * switch notifications on at the device.
     */
    private static final UUID UUID_CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * The last notification, one unsigned int per byte.
     */
    public static int[] data_s;

    /**
     * The same binder is returned for every bind, and its getService hands callers this very
     * instance.
     */
    private final IBinder mBinder = new LocalBinder();
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Replaced on each connect; every GATT call below uses the latest one.
     */
    private BluetoothGatt mBluetoothGatt;
    /**
     * Only "right" sends the GATT broadcasts, the actions R_Setble listens for with that direction.
     */
    private String direction = "";

    public class LocalBinder extends Binder {
        public R_BluetoothLeService getService() {
            return R_BluetoothLeService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * The link ends with the binding (R_Setble.del, as on unbind).
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // close releases the GATT client. After it the callback gets no more events, and a new
        // connect is needed.
        if (mBluetoothGatt != null) mBluetoothGatt.close();
        return super.onUnbind(intent);
    }

    /**
     * Must run before connect, which uses the adapter fetched here. Returns false when the device
     * has no Bluetooth adapter.
     */
    public boolean initialize() {
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        return mBluetoothAdapter != null;
    }

    public void setbroadcast(String direction) {
        this.direction = direction;
    }

    /**
     * autoConnect is false, so the system tries a direct connection. The result arrives later in
     * onConnectionStateChange, and the returned true only means the attempt was started.
     */
    public boolean connect(String address) {
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
        return true;
    }

    public void disconnect() {
        mBluetoothGatt.disconnect();
    }

    public List<BluetoothGattService> getSupportedGattServices() {
        return mBluetoothGatt.getServices();
    }

    /**
     * Needs discovered services, because the service is looked up in the list that discovery
     * fills. Both steps are needed: setCharacteristicNotification only enables delivery on the
     * phone, while the descriptor write asks the device to send notifications.
     */
    public void enableLostNoti() {
        BluetoothGattCharacteristic characteristic = mBluetoothGatt.getService(UUID_SERVICE).getCharacteristic(UUID_NOTIFY);
        mBluetoothGatt.setCharacteristicNotification(characteristic, true);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID_CCC);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        mBluetoothGatt.writeDescriptor(descriptor);
    }

    public void LostWriteData(byte[] data) {
        // The whole array is written as one characteristic value. Answers come back as
        // notifications, not as the result of this write.
        BluetoothGattCharacteristic characteristic = mBluetoothGatt.getService(UUID_SERVICE).getCharacteristic(UUID_WRITE);
        characteristic.setValue(data);
        mBluetoothGatt.writeCharacteristic(characteristic);
    }

    /**
     * Clears the system's cache of the device's services through the hidden BluetoothGatt.refresh.
     */
    public boolean refreshDeviceCache() {
        try {
            // refresh is not in the public API, so it is called by reflection. Any failure,
            // including a missing method, ends in false.
            Method refresh = mBluetoothGatt.getClass().getMethod("refresh");
            return (Boolean) refresh.invoke(mBluetoothGatt);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private void broadcastUpdate(String action) {
        sendBroadcast(new Intent(action));
    }

    private void broadcastGatt(String action) {
        // Unlike broadcastUpdate, which always sends, this drops the broadcast unless setbroadcast
        // chose "right". direction starts as "", so nothing is sent before that call.
        if (direction.equals("right")) sendBroadcast(new Intent(action));
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                broadcastGatt(ACTION_GATT_CONNECTED);
                // Services must be discovered before any characteristic can be looked up;
                // completion is reported in onServicesDiscovered.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                broadcastGatt(ACTION_GATT_DISCONNECTED);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Sent whatever status discovery ended with.
            broadcastGatt(ACTION_GATT_SERVICES_DISCOVERED);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            byte[] value = characteristic.getValue();
            // A new array is made for each notification and filled with bytes made unsigned by &
            // 0xFF, so the byte 0xB4 reads as 180 rather than -76.
            data_s = new int[value.length];
            for (int i = 0; i < value.length; i++) {
                data_s[i] = value[i] & 0xFF;
            }
            // data_s is assigned before this broadcast, so a receiver that reads it sees this
            // frame or a later one.
            broadcastGatt(ACTION_DATA_AVAILABLE);
            handleAnswer(value, data_s);
        }
    };

    /**
     * One answer frame per call; unknown frames are ignored.
     */
    private void handleAnswer(byte[] value, int[] d) {
        Context context = this;
        // d[0] is the command byte and d[1] the payload length; the fields from d[2] on depend on
        // the command. Multi-byte numbers are mostly high byte first (d[3]=0x01, d[4]=0x2C gives
        // 300), but the song ids stored as TFPlaySongId are low byte first.
        switch (d[0]) {
            case 0xB4:
                SPUtils.put(context, "SoftwareVer", d[2]);
                broadcastUpdate("SoftwareVer");
                break;
            case 0xA1:
                broadcastUpdate("M006SycnTime");
                break;
            case 0xB2:
                SPUtils.put(context, "TimerState", d[2]);
                SPUtils.put(context, "TimerTime", d[3] * 256 + d[4]);
                broadcastUpdate("Timer");
                break;
            case 0xA3:
                AlarmDB alarmDB = new AlarmDB(context);
                Integer id = d[2];
                // When d[3] is 1 the alarm is stored; any other value deletes it, and the free-id
                // list is kept in step either way. In the update, d[7] is split: its top bit
                // becomes a 0/1 flag, and its low seven bits together with d[8] form one number,
                // so d[7]=0x81 and d[8]=0x02 give flag 1 and 258.
                if (d[3] == 1) {
                    // d: A3 0B id set check hour min ringHi ringLo vol list repeat week
                    alarmDB.UpdateAlarmnoName(context, id, d[5], d[6], d[12], d[4], (d[7] & 0x80) == 0x80 ? 1 : 0,
                            (d[7] & 0x7F) * 256 + d[8], d[9], d[10], d[11]);
                    // id stays an Integer so that remove drops this value; on a List, an int
                    // argument would be taken as an index.
                    MyApplication.AlarmIdnoUse.remove(id);
                } else {
                    alarmDB.DeleteAlarmbyId(context, id);
                    // The contains check keeps each free id listed only once.
                    if (!MyApplication.AlarmIdnoUse.contains(id)) MyApplication.AlarmIdnoUse.add(id);
                }
                broadcastUpdate("M006AlarmUpdate");
                break;
            case 0xA2:
                SPUtils.put(context, "AddAlarm", d[3]);
                broadcastUpdate("AddAlarm");
                break;
            case 0xAB:
                SPUtils.put(context, "SongSycn", d[2]);
                broadcastUpdate("SongSycn");
                break;
            case 0xE0:
                switch (d[2]) {
                    case 0x08:
                        SPUtils.put(context, "SongTotalNum", d[3] * 256 + d[4]);
                        broadcastUpdate("SongTotalNum");
                        break;
                    case 0x09:
                        // The name is UTF-8 text starting at byte 3 and d[1]-1 bytes long, so
                        // d[1]=6 reads bytes 3 to 7. It is saved under whatever id
                        // MyApplication.SongId holds when the answer arrives.
                        new SongsDB(context).UpdateSong(context, MyApplication.SongId, new String(value, 3, d[1] - 1, StandardCharsets.UTF_8));
                        // Counts the names received so far and records that names have come in.
                        MyApplication.GetAllSongItem++;
                        MyApplication.IsGetAllSong = true;
                        broadcastUpdate("GetAllSong");
                        break;
                    case 0x03:
                        SPUtils.put(context, "PlayState", d[3]);
                        // Low byte first here: d[4]=0x05 and d[5]=0x01 give 261.
                        SPUtils.put(context, "TFPlaySongId", d[4] + d[5] * 256);
                        broadcastUpdate("PlayState");
                        break;
                    case 0x04:
                        SPUtils.put(context, "PlayVoice", d[3]);
                        broadcastUpdate("PlayVoice");
                        break;
                    case 0x05:
                        SPUtils.put(context, "PlaySize", d[3] * 256 + d[4]);
                        broadcastUpdate("PlaySize");
                        break;
                    case 0x07:
                        if (d[3] == 0) {
                            // The text starts one byte later than in 0x09 because d[3] selects the
                            // form, so it reads d[1]-2 bytes from index 4.
                            SPUtils.put(context, "CurrtenPlaySong", new String(value, 4, d[1] - 2, StandardCharsets.UTF_8));
                            broadcastUpdate("CurrtenPlaySong");
                        } else {
                            SPUtils.put(context, "SpiPlaySongId", d[4]);
                            broadcastUpdate("SpiPlaySongId");
                        }
                        break;
                    case 0x02:
                        // Same PlayMode key as the 0xF0/0x0D answer, so whichever of the two
                        // arrives last wins.
                        SPUtils.put(context, "PlayMode", d[3]);
                        broadcastUpdate("PlayMode");
                        break;
                }
                break;
            case 0xF0:
                switch (d[2]) {
                    case 0x10:
                        SPUtils.put(context, "CurrtenPlayTime", d[3] * 256 + d[4]);
                        broadcastUpdate("CurrtenPlayTime");
                        break;
                    case 0x04:
                        SPUtils.put(context, "fPlayState", d[3]);
                        broadcastUpdate("fPlayState");
                        break;
                    case 0x05:
                        // 0x05, 0x06 and 0x01 all store the same key and differ only in the action
                        // they broadcast.
                        SPUtils.put(context, "TFPlaySongId", d[3] + d[4] * 256);
                        broadcastUpdate("LastSongId");
                        break;
                    case 0x06:
                        SPUtils.put(context, "TFPlaySongId", d[3] + d[4] * 256);
                        broadcastUpdate("NextSongId");
                        break;
                    case 0x01:
                        SPUtils.put(context, "TFPlaySongId", d[3] + d[4] * 256);
                        broadcastUpdate("SongId");
                        break;
                    case 0x0C:
                        SPUtils.put(context, "fPlayVoice", d[3]);
                        broadcastUpdate("fPlayVoice");
                        break;
                    case 0x0D:
                        SPUtils.put(context, "PlayMode", d[3]);
                        broadcastUpdate("PlayMode");
                        break;
                }
                break;
            case 0xAE:
                SPUtils.put(context, "SettingTimer", d[2]);
                SPUtils.put(context, "SettingTimerState", d[3]);
                broadcastUpdate("SettingTimer");
                break;
            case 0xAF:
                SPUtils.put(context, "SettingSongTimer", d[2]);
                broadcastUpdate("SettingSongTimer");
                break;
            case 0xB3:
                SPUtils.put(context, "MusicTimerState", d[2]);
                SPUtils.put(context, "MusicTimerStartHour", d[3]);
                SPUtils.put(context, "MusicTimerStartMin", d[4]);
                // Seconds built from two bytes, high byte first: d[5]=0x0E and d[6]=0x10 give
                // 3600.
                SPUtils.put(context, "MusicTimerPlaySecond", d[5] * 256 + d[6]);
                SPUtils.put(context, "MusicTimerList", d[7]);
                broadcastUpdate("MusicTimerState");
                break;
            case 0xA4:
                SPUtils.put(context, "LoveMusicList", d[2]);
                broadcastUpdate("LoveMusicList");
                break;
            case 0xB0:
                SPUtils.put(context, "MorningMusicList", d[2]);
                broadcastUpdate("MorningMusicList");
                break;
            case 0xB1:
                SPUtils.put(context, "NightMusicList", d[2]);
                broadcastUpdate("NightMusicList");
                break;
            case 0xAC:
                // Stored as a text of ids, not as numbers; see idList.
                SPUtils.put(context, "NightSongSycn", idList(d));
                broadcastUpdate("NightSongSycn");
                break;
            case 0xAD:
                SPUtils.put(context, "MorningSongSycn", idList(d));
                broadcastUpdate("MorningSongSycn");
                break;
            case 0xA0:
                broadcastUpdate("LoveSongListSycn");
                break;
            case 0xB6:
                SPUtils.put(context, "RestoreM006", d[2]);
                broadcastUpdate("RestoreM006");
                break;
            case 0xA9:
                SPUtils.put(context, "AirUpdate", d[2]);
                broadcastUpdate("AirUpdate");
                break;
            case 0xEE:
                SPUtils.put(context, "SongWrong", d[2]);
                broadcastUpdate("SongWrong");
                break;
            case 0xEF:
                // Only a broadcast; nothing is stored.
                broadcastUpdate("LowBattery");
                break;
        }
    }

    /**
     * "id-id-...-" from the ids of a list answer, each two bytes high first; "" for none.
     */
    private static String idList(int[] d) {
        String ids = "";
        // Reads the d[1] bytes after the header in pairs, so d[1]=4 with 00 03 01 00 gives
        // "3-256-". With d[1]=0 the loop never runs and "" is returned.
        for (int i = 2; i < d[1] + 2; i += 2) {
            ids += (d[i] * 256 + d[i + 1]) + "-";
        }
        return ids;
    }
}
