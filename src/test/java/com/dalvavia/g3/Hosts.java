package com.dalvavia.g3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.MediaStore;

import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import keystore.AndroidKeyStoreProvider;

/**
 * The parts of the other hosts, through Robolectric's shadows: Unity's activity, the adapter, the
 * peripherals, the camera app and the device key store.
 */
final class Hosts {
    static final byte[] MATCHING_RECORD = {0x02, 0x01, 0x06, 0x08, (byte) 0xFF, 0x45, 0x4C, 0x01, 0x02, 0x03, 0x04, 0x05};
    static final byte[] OTHER_RECORD = {0x02, 0x01, 0x06, 0x08, (byte) 0xFF, 0x4C, 0x00, 0x01, 0x02, 0x03, 0x04, 0x05};
    static final UUID SERVICE = UUID.fromString("b9666cfa-52fd-11e5-885d-feff819cdc9f");
    static final UUID FIFO = UUID.fromString("b9667132-52fd-11e5-885d-feff819cdc9f");
    static final UUID FIFO_LONG = UUID.fromString("b96670ed-52fd-11e5-885d-feff819cdc9f");
    static final UUID MEASUREMENT = UUID.fromString("b9666f98-52fd-11e5-885d-feff819cdc9f");
    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** Unity's activity, as UnityPlayer.currentActivity, with the adapter on. */
    static Activity unityActivity() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        UnityPlayer.messages.clear();
        shadowOf(adapter()).setEnabled(true);
        return activity;
    }

    static BluetoothAdapter adapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    /** The looper of the worker's thread. */
    static Looper looper(BluetoothWorker worker) {
        try {
            Field field = BluetoothWorker.class.getDeclaredField("handlerThread");
            field.setAccessible(true);
            return ((HandlerThread) field.get(worker)).getLooper();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Runs what is due on the worker's thread, then on the main thread, three rounds over, as the
     * work of one request passes between the two.
     */
    static void idle(BluetoothWorker worker) {
        ShadowLooper workerLooper = shadowOf(looper(worker));
        for (int i = 0; i < 3; i++) {
            workerLooper.idle();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Makes the request with the worker's thread paused, then runs its tasks one at a time and
     * collects each value that the peripheral at mac receives by a write after each task.
     */
    static List<byte[]> writesArriving(BluetoothWorker worker, String mac, Runnable request) {
        ShadowLooper looper = shadowOf(looper(worker));
        looper.pause();
        request.run();
        List<byte[]> writes = new ArrayList<>();
        byte[] last = shadowOf(gatt(mac)).getLatestWrittenBytes();
        while (!looper.isIdle()) {
            looper.runOneTask();
            byte[] written = shadowOf(gatt(mac)).getLatestWrittenBytes();
            if (written != last) {
                writes.add(written);
                last = written;
            }
        }
        looper.unPause();
        return writes;
    }

    static List<String> dequeueAll(BluetoothWorker worker) {
        List<String> messages = new ArrayList<>();
        for (String m = worker.DequeueMessage(); m != null; m = worker.DequeueMessage()) {
            messages.add(m);
        }
        return messages;
    }

    /** A characteristic that notifies, reads and writes, with its client configuration descriptor. */
    static BluetoothGattCharacteristic characteristic(UUID uuid) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ
                        | BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        c.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        return c;
    }

    /** A peripheral at mac that accepts the connection and offers one service with these characteristics. */
    static void peripheral(String mac, BluetoothGattCharacteristic... characteristics) {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (BluetoothGattCharacteristic c : characteristics) {
            service.addCharacteristic(c);
        }
        shadowOf(adapter().getRemoteDevice(mac)).setGattConnectionInterceptor(gatt -> {
            shadowOf(gatt).addDiscoverableService(service);
            for (BluetoothGattCharacteristic c : characteristics) {
                shadowOf(gatt).allowCharacteristicNotification(c);
            }
            shadowOf(gatt).notifyConnection(mac);
        });
    }

    /** The last connection made to mac. */
    static BluetoothGatt gatt(String mac) {
        List<BluetoothGatt> gatts = shadowOf(adapter().getRemoteDevice(mac)).getBluetoothGatts();
        return gatts.get(gatts.size() - 1);
    }

    /** The peripheral at mac sends a notification for c. */
    static void notify(String mac, BluetoothGattCharacteristic c, byte[] value) {
        c.setValue(value);
        BluetoothGatt gatt = gatt(mac);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, c, value);
    }

    /** An advertisement from mac reaches each running scan. */
    static void advertise(String mac, byte[] record) {
        ScanResult result = new ScanResult(adapter().getRemoteDevice(mac), ScanRecord.parseFromBytes(record), -60, 0L);
        for (ScanCallback callback : shadowOf(adapter().getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /** The device has a camera, and a camera app that takes ACTION_IMAGE_CAPTURE. */
    static void installCameraApp(Activity activity) throws PackageManager.NameNotFoundException {
        PackageManager pm = activity.getPackageManager();
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ComponentName camera = new ComponentName("camera.app", "camera.app.Capture");
        shadowOf(pm).addActivityIfNotPresent(camera);
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(pm).addIntentFilterForActivity(camera, filter);
    }

    /** The gallery: what is copied into the first MediaStore image. */
    static ByteArrayOutputStream gallery(Activity activity) {
        ByteArrayOutputStream gallery = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(Uri.parse("content://media/external/images/media/1"), gallery);
        return gallery;
    }

    /** Starts EasyCameraActivity with an Intent, as Unity does. */
    static EasyCameraActivity startCamera(Activity unity) {
        unity.startActivity(new Intent(unity, EasyCameraActivity.class));
        return Robolectric.buildActivity(EasyCameraActivity.class, shadowOf(unity).getNextStartedActivity()).setup().get();
    }

    /**
     * The camera app's part: writes a JPEG 40 wide and 30 high to EXTRA_OUTPUT, tags it with the
     * EXIF orientation and answers RESULT_OK. Returns the photo's file.
     */
    static File takePhoto(EasyCameraActivity camera, int orientation) throws IOException {
        ShadowActivity.IntentForResult capture = shadowOf(camera).getNextStartedActivityForResult();
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        try (OutputStream out = camera.getContentResolver().openOutputStream(output)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        File file = new File(camera.getExternalFilesDir(null), output.getLastPathSegment());
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        shadowOf(camera).receiveResult(capture.intent, Activity.RESULT_OK, new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        return file;
    }

    /** The device key store, as the device has it from boot. */
    static void installKeyStore() {
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AndroidKeyStoreProvider());
    }
}
