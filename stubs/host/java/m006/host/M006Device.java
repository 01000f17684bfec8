/*
 * A stand-in for the M006 device under Robolectric (no device is here); it is not the device
 * rebuilt, only enough of it for the app to run. On Robolectric's Bluetooth shadows it advertises
 * every second to the app's LE scans as "M006", accepts the app's GATT connection with the
 * service and characteristics of m006-protocol.md, and answers each frame the app writes with one
 * notification computed from its own state (m006-protocol.md, "Answer frames"), changing that
 * state as the command says. Frames it does not know get no answer.
 */
package m006.host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class M006Device {
    public static final String ADDRESS = "F0:06:00:00:00:01";
    public static final String NAME = "M006";
    static final UUID SERVICE = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID WRITE = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID NOTIFY = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    final BluetoothDevice device;
    final Handler main = new Handler(Looper.getMainLooper());
    BluetoothGatt link;
    BluetoothGattCallback app;
    BluetoothGattCharacteristic notify;
    boolean linked, notifying;
    byte[] pending;

    int firmware = 8;
    int cardError;
    boolean cardChanged = true;
    final List<String> songs = new ArrayList<>(Arrays.asList("Morning Light", "River Song", "Quiet Night"));
    /** Per slot the payload of its A3 answer: id set check hour min ringHi ringLo vol list repeat week. */
    final int[][] alarms = new int[6][];
    /** 0 playing, 1 paused, 2 stopped; position counts seconds played before playingSince. */
    int playState = 2, song = 1, position, volume = 20, mode;
    long playingSince;
    int countdownState, countdownSeconds;
    long countdownSince;
    /** state hour min seconds list */
    int[] musicTimer = {0, 7, 0, 1800, 1};
    List<Integer> love = new ArrayList<>(), morning = new ArrayList<>(), night = new ArrayList<>();
    /** Every frame the app has written, from whatever thread it wrote on. */
    final List<byte[]> frames = new CopyOnWriteArrayList<>();

    M006Device() {
        for (int id = 0; id < 6; id++) alarms[id] = freeSlot(id);
        // Slot 0: on, 07:30, card song 2 (ring style bit), volume 15, list 1, repeat 1, Mon-Fri.
        alarms[0] = new int[]{0, 1, 1, 7, 30, 0x80, 2, 15, 1, 1, 0x3E};
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
        shadowOf(device).setName(NAME);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    /**
     * Puts the device in range of the app. The app's services are bound as on a phone
     * (Robolectric's real bound services): the first bindService creates and binds the service,
     * and when its last connection unbinds, the service gets onUnbind and onDestroy.
     */
    public static M006Device install() {
        System.setProperty("robolectric.bindRealServices", "true");
        M006Device m006 = new M006Device();
        m006.main.post(m006::advertise);
        return m006;
    }

    void advertise() {
        byte[] record = ((char) (NAME.length() + 1) + "\u0009" + NAME).getBytes(StandardCharsets.US_ASCII);
        for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
            scan.onLeScan(device, -60, record);
        }
        main.postDelayed(this::advertise, 1000);
    }

    /** Each connectGatt of the app: the device answers a moment later on the main looper. */
    void accept(BluetoothGatt gatt) {
        if (updating) return;
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattCharacteristic notifyChar = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notifyChar.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notifyChar);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(notifyChar);
        BluetoothGattCallback appCallback = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(new Link(appCallback));
        main.post(() -> {
            link = gatt;
            app = appCallback;
            notify = notifyChar;
            linked = true;
            notifying = false;
            pending = null;
            shadowOf(gatt).notifyConnection(ADDRESS);
        });
    }

    /** Sits between the app's callback and the shadow: every write the app makes gets its answer. */
    class Link extends BluetoothGattCallback {
        final BluetoothGattCallback app;

        Link(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            app.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            app.onCharacteristicWrite(gatt, characteristic, status);
            frames.add(characteristic.getValue().clone());
            int[] answer = answer(characteristic.getValue());
            if (answer != null) send(answer);
        }
    }

    /** One notification to the app, while the link is up and it asked for notifications. */
    void send(int... frame) {
        if (!isLinked() || !notifying) return;
        byte[] bytes = new byte[frame.length];
        for (int i = 0; i < frame.length; i++) bytes[i] = (byte) frame[i];
        notify.setValue(bytes);
        app.onCharacteristicChanged(link, notify);
    }

    /** The answer to one written frame, or null for none. */
    int[] answer(byte[] written) {
        if (pending != null) {
            // A long list comes in 20-byte pieces: the rest of the frame begun before.
            written = concat(pending, written);
            pending = null;
        }
        int[] f = new int[written.length];
        for (int i = 0; i < f.length; i++) f[i] = written[i] & 0xFF;
        if (f.length < f[1] + 2) {
            pending = written;
            return null;
        }
        int cmd = f[0];
        switch (cmd) {
            case 0xB4:
                return new int[]{cmd, 1, firmware};
            case 0xA1:
                return new int[]{cmd, 1, 1};
            case 0xB2:
                int left = countdownLeft();
                return new int[]{cmd, 3, countdownState, left / 256, left % 256};
            case 0xA3:
                return withHeader(cmd, alarms[f[2]]);
            case 0xA2:
                if (f[2] > 5) return new int[]{cmd, 2, f[2], 0};
                alarms[f[2]] = f[3] == 1 ? Arrays.copyOfRange(f, 2, 13) : freeSlot(f[2]);
                return new int[]{cmd, 2, f[2], 1};
            case 0xAB:
                int changed = cardChanged ? 1 : 0;
                cardChanged = false;
                return new int[]{cmd, 1, changed};
            case 0xE0:
                return ask(f);
            case 0xF0:
                return control(f);
            case 0xAE:
                countdownState = f[2];
                countdownSeconds = f[3] * 256 + f[4];
                countdownSince = SystemClock.uptimeMillis();
                return new int[]{cmd, 2, 1, countdownState};
            case 0xAF:
                musicTimer = new int[]{f[2], f[3], f[4], f[5] * 256 + f[6], f[7]};
                return new int[]{cmd, 1, 1};
            case 0xB3:
                return new int[]{cmd, 6, musicTimer[0], musicTimer[1], musicTimer[2], musicTimer[3] / 256, musicTimer[3] % 256, musicTimer[4]};
            case 0xA4:
                love = ids(f);
                return new int[]{cmd, 1, 1};
            case 0xB0:
                morning = ids(f);
                return new int[]{cmd, 1, 1};
            case 0xB1:
                night = ids(f);
                return new int[]{cmd, 1, 1};
            case 0xAC:
                return withHeader(cmd, idBytes(night));
            case 0xAD:
                return withHeader(cmd, idBytes(morning));
            case 0xA0:
                return new int[]{cmd, 0};
            case 0xB6:
                for (int id = 0; id < 6; id++) alarms[id] = freeSlot(id);
                love.clear();
                morning.clear();
                night.clear();
                countdownState = 0;
                musicTimer[0] = 0;
                return new int[]{cmd, 1, 1};
            case 0xA9:
                return new int[]{cmd, 1, enterUpdate()};
        }
        return null;
    }

    /** E0 info x: the app asks for a value. */
    int[] ask(int[] f) {
        int info = f[2];
        switch (info) {
            case 0x08:
                if (songs.isEmpty()) return cardError();
                return new int[]{0xE0, 3, info, songs.size() / 256, songs.size() % 256};
            case 0x09:
                if (songs.isEmpty()) return cardError();
                int id = f[3] + f[4] * 256;
                if (id < 1 || id > songs.size()) return new int[]{0xEE, 1, 1};
                return withHeader(0xE0, concat(new int[]{info}, utf8(songs.get(id - 1))));
            case 0x03:
                return new int[]{0xE0, 4, info, playState, song % 256, song / 256};
            case 0x04:
                return new int[]{0xE0, 2, info, volume};
            case 0x05:
                return new int[]{0xE0, 3, info, length() / 256, length() % 256};
            case 0x07:
                // With no card the device plays its built-in songs 1..10.
                if (songs.isEmpty()) return new int[]{0xE0, 3, info, 1, (song - 1) % 10 + 1};
                return withHeader(0xE0, concat(new int[]{info, 0}, utf8(songs.get(song - 1))));
            case 0x02:
                return new int[]{0xE0, 2, info, mode};
        }
        return null;
    }

    /** F0 event ...: the app controls playing. */
    int[] control(int[] f) {
        int event = f[2];
        switch (event) {
            case 0x10:
                if (playState != 0 || f[3] != 1) return null;
                return new int[]{0xF0, 3, event, played() / 256, played() % 256};
            case 0x04:
                if (songs.isEmpty()) return cardError();
                play(playState == 0 ? 1 : 0);
                return new int[]{0xF0, 2, event, playState};
            case 0x05:
            case 0x06:
                if (songs.isEmpty()) return cardError();
                song = (song - 1 + (event == 0x06 ? 1 : songs.size() - 1)) % songs.size() + 1;
                position = 0;
                play(0);
                return new int[]{0xF0, 3, event, song % 256, song / 256};
            case 0x01:
                if (songs.isEmpty()) return cardError();
                int id = f[3] + f[4] * 256;
                if (id < 1 || id > songs.size()) return new int[]{0xEE, 1, 1};
                song = id;
                position = 0;
                play(0);
                return new int[]{0xF0, 3, event, song % 256, song / 256};
            case 0x0C:
                volume = f[3];
                return new int[]{0xF0, 2, event, volume};
            case 0x0D:
                mode = f[3];
                return new int[]{0xF0, 2, event, mode};
        }
        return null;
    }

    /**
     * A9: the device's answer to entering the firmware update (1 ready). It then leaves its
     * address and waits at the address + 1 as DfuTarg (Bootloader) until it has taken an image.
     */
    int enterUpdate() {
        updating = true;
        main.post(() -> linked = false);
        BluetoothDevice target = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(DFU_ADDRESS);
        shadowOf(target).setName("DfuTarg");
        shadowOf(target).setGattConnectionInterceptor(Bootloader::new);
        return 1;
    }

    static final String DFU_ADDRESS = ADDRESS.substring(0, 15) + String.format("%02X", Integer.parseInt(ADDRESS.substring(15), 16) + 1);
    static final UUID DFU = UUID.fromString("00001530-1212-efde-1523-785feabcd123");
    static final UUID DFU_CONTROL = UUID.fromString("00001531-1212-efde-1523-785feabcd123");
    static final UUID DFU_PACKET = UUID.fromString("00001532-1212-efde-1523-785feabcd123");
    boolean updating, failUpdate;

    /**
     * The legacy DFU bootloader, as far as the DFU library drives it: start (answered once the
     * image sizes are in), init packet, receive (answered once all image bytes are in), validate
     * (fails once when failNextUpdate was called), activate and reset (the device comes back at
     * its address with firmware 8).
     */
    class Bootloader extends BluetoothGattCallback {
        final BluetoothGattCallback dfu;
        final BluetoothGattCharacteristic control;
        int op, size, received;

        Bootloader(BluetoothGatt gatt) {
            BluetoothGattService service = new BluetoothGattService(DFU, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            control = new BluetoothGattCharacteristic(DFU_CONTROL, BluetoothGattCharacteristic.PROPERTY_WRITE
                    | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE);
            control.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(control);
            service.addCharacteristic(new BluetoothGattCharacteristic(DFU_PACKET,
                    BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
            shadowOf(gatt).addDiscoverableService(service);
            shadowOf(gatt).allowCharacteristicNotification(control);
            dfu = shadowOf(gatt).getGattCallback();
            shadowOf(gatt).setGattCallback(this);
            main.post(() -> shadowOf(gatt).notifyConnection(DFU_ADDRESS));
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            dfu.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            dfu.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // A moment later, as from a device: the library waits for it only after writing.
            main.post(() -> dfu.onDescriptorWrite(gatt, descriptor, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] v = characteristic.getValue();
            int[] answer = characteristic == control ? command(gatt, v) : packet(v);
            dfu.onCharacteristicWrite(gatt, characteristic, status);
            if (answer == null) return;
            control.setValue(new byte[]{(byte) answer[0], (byte) answer[1], (byte) answer[2]});
            dfu.onCharacteristicChanged(gatt, control);
        }

        /** A control point op code: the response 10 op status, or null for none yet. */
        int[] command(BluetoothGatt gatt, byte[] v) {
            op = v[0];
            if (op == 2 && v[1] == 1) return new int[]{0x10, 2, 1};
            if (op == 4) {
                int status = failUpdate ? 5 : 1;
                failUpdate = false;
                return new int[]{0x10, 4, status};
            }
            if (op == 5) main.post(() -> {
                updating = false;
                firmware = 8;
                shadowOf(gatt).notifyDisconnection(DFU_ADDRESS);
            });
            return null;
        }

        /** Bytes on the packet characteristic: the image sizes after start, else image bytes. */
        int[] packet(byte[] v) {
            if (op == 1) {
                // Soft device, bootloader and application sizes, 4 bytes each, low byte first.
                size = (v[8] & 0xFF) | (v[9] & 0xFF) << 8 | (v[10] & 0xFF) << 16 | (v[11] & 0xFF) << 24;
                return new int[]{0x10, 1, 1};
            }
            if (op != 3) return null;
            received += v.length;
            return received == size ? new int[]{0x10, 3, 1} : null;
        }
    }

    void play(int state) {
        position = played();
        playState = state;
        playingSince = SystemClock.uptimeMillis();
    }

    int played() {
        return playState == 0 ? position + (int) ((SystemClock.uptimeMillis() - playingSince) / 1000) : position;
    }

    int length() {
        return 180 + 20 * song;
    }

    /** Seconds left of a running countdown; one that ran out stops. */
    int countdownLeft() {
        if (countdownState != 1) return 0;
        int left = countdownSeconds - (int) ((SystemClock.uptimeMillis() - countdownSince) / 1000);
        if (left <= 0) countdownState = 0;
        return Math.max(0, left);
    }

    int[] cardError() {
        return new int[]{0xEE, 1, cardError};
    }

    static int[] freeSlot(int id) {
        return new int[]{id, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    }

    static List<Integer> ids(int[] f) {
        List<Integer> ids = new ArrayList<>();
        for (int i = 2; i < f[1] + 2; i += 2) ids.add(f[i] * 256 + f[i + 1]);
        return ids;
    }

    static int[] idBytes(List<Integer> ids) {
        int[] bytes = new int[ids.size() * 2];
        for (int i = 0; i < ids.size(); i++) {
            bytes[i * 2] = ids.get(i) / 256;
            bytes[i * 2 + 1] = ids.get(i) % 256;
        }
        return bytes;
    }

    static int[] utf8(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        int[] f = new int[bytes.length];
        for (int i = 0; i < f.length; i++) f[i] = bytes[i] & 0xFF;
        return f;
    }

    static int[] withHeader(int cmd, int[] payload) {
        return concat(new int[]{cmd, payload.length}, payload);
    }

    static int[] concat(int[] a, int[] b) {
        int[] c = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    static byte[] concat(byte[] a, byte[] b) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(a, 0, a.length);
        out.write(b, 0, b.length);
        return out.toByteArray();
    }

    // What runs and tests set up.

    public void setFirmware(int version) {
        firmware = version;
    }

    /** No songs on the card; song requests are answered with error frame EE 01 code. */
    public void setEmptyCard(int errorCode) {
        songs.clear();
        cardError = errorCode;
    }

    /** An alarm set on the device itself, as its A3 payload: id set check hour min ringHi ringLo vol list repeat week. */
    public void setAlarmSlot(int... slot) {
        alarms[slot[0]] = slot.clone();
    }

    public void dropLink() {
        linked = false;
        shadowOf(link).notifyDisconnection(ADDRESS);
    }

    /** The next firmware update fails at validation (status 5). */
    public void failNextUpdate() {
        failUpdate = true;
    }

    public void lowBattery() {
        send(0xEF, 0);
    }

    // What tests check.

    /** The app's GATT link is up: not dropped by the device, not closed by the app. */
    public boolean isLinked() {
        return linked && !shadowOf(link).isClosed();
    }

    /** The A3 payload of a slot: id set check hour min ringHi ringLo vol list repeat week. */
    public int[] alarmSlot(int id) {
        return alarms[id].clone();
    }

    public List<Integer> loveList() {
        return love;
    }

    public List<Integer> morningList() {
        return morning;
    }

    public List<Integer> nightList() {
        return night;
    }

    /** 0 playing, 1 paused, 2 stopped. */
    public int playState() {
        return playState;
    }

    public int song() {
        return song;
    }

    public int volume() {
        return volume;
    }

    public int mode() {
        return mode;
    }

    public int countdownState() {
        countdownLeft();
        return countdownState;
    }

    public int countdownSeconds() {
        return countdownLeft();
    }

    /** How many frames the app has written with this command and first payload byte. */
    public int frames(int cmd, int code) {
        int n = 0;
        for (byte[] f : frames) if (f.length > 2 && (f[0] & 0xFF) == cmd && (f[2] & 0xFF) == code) n++;
        return n;
    }

    /** state hour min seconds list */
    public int[] musicTimer() {
        return musicTimer.clone();
    }
}
