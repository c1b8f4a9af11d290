/*
 * Runs the Bluetooth, camera and encryption flows in one test, in the order Unity would, and
 * prints each step. For each step it prints what DequeueMessage returns and what the fake
 * peripheral, scanner, camera app and gallery received. The worker lives in a field so that poll
 * can drain it after every step. Hosts.unityActivity clears UnityPlayer.messages first, which lets
 * the camera step find the photo's path among the lines logged so far.
 */
package com.dalvavia.g3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothGattCharacteristic;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;

/**
 * The start: does Unity's part, and no more, with the real classes under Robolectric, and prints
 * what Unity gets. Run it with: mvn -B test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UnityHostExample {
    private static final String PERIPHERAL = "00:11:22:33:44:55";
    private static final String SECOND = "00:11:22:33:44:66";
    /**
     * PERIPHERAL and SECOND both answer connections; STRANGER only advertises a record that does
     * not match.
     */
    private static final String STRANGER = "00:11:22:33:44:77";

    private BluetoothWorker worker;

    @Test
    public void run() throws Exception {
        Activity activity = Hosts.unityActivity();
        bluetooth(activity);
        camera(activity);
        encryption();
    }

    private void bluetooth(Activity activity) {
        // Coded PHY is set before the worker is built, so the write below goes out in 20-byte
        // chunks.
        shadowOf(Hosts.adapter()).setIsLeCodedPhySupported(false);
        BluetoothGattCharacteristic fifo = Hosts.characteristic(Hosts.FIFO);
        Hosts.peripheral(PERIPHERAL, fifo);
        Hosts.peripheral(SECOND, Hosts.characteristic(Hosts.FIFO));

        worker = new BluetoothWorker(activity);
        worker.DalvaViaStartBluetooth();
        worker.onResume();
        worker.StartScanning();
        poll("StartScanning");

        Hosts.advertise(PERIPHERAL, Hosts.MATCHING_RECORD);
        Hosts.advertise(STRANGER, Hosts.OTHER_RECORD);
        poll("advertisements from " + PERIPHERAL + " (matching) and " + STRANGER + " (not)");

        worker.ConnectPeripheral(PERIPHERAL);
        poll("ConnectPeripheral");

        byte[] data = new byte[45];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        // Prints each chunk as it reaches the peripheral: 20, 20 and then 5 bytes.
        for (byte[] chunk : Hosts.writesArriving(worker, PERIPHERAL,
                () -> worker.WritePeripheralData(PERIPHERAL, data, data.length))) {
            System.out.println("peripheral: fifo received " + chunk.length + " bytes " + Arrays.toString(chunk));
        }
        poll("WritePeripheralData of " + data.length + " bytes");

        // Sets the value the read below will report.
        fifo.setValue(new byte[]{0x0A, (byte) 0xFF}); // the peripheral's value
        worker.ReadCharacteristicValue(PERIPHERAL, Hosts.FIFO.toString());
        poll("ReadCharacteristicValue");

        worker.WriteCharacteristicValue(PERIPHERAL, Hosts.FIFO.toString(), new byte[]{1, 2, 3});
        poll("WriteCharacteristicValue");
        System.out.println("peripheral: characteristic received " + Arrays.toString(shadowOf(Hosts.gatt(PERIPHERAL)).getLatestWrittenBytes()));

        Hosts.notify(PERIPHERAL, fifo, new byte[]{0x12, 0x34});
        poll("notification from the peripheral");

        worker.DisconnectPeripheral(PERIPHERAL);
        poll("DisconnectPeripheral");

        worker.ConnectPeripheral(SECOND);
        poll("ConnectPeripheral " + SECOND);
        // SECOND is connected and then cancelled.
        worker.CancelConnectPeripheral(SECOND);
        poll("CancelConnectPeripheral " + SECOND);

        worker.StopScanning();
        poll("StopScanning");
        // Seven seconds, past the six after which StopScanning stops the scanner.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        poll("6 s later");
        System.out.println("scanner: active scans " + shadowOf(Hosts.adapter().getBluetoothLeScanner()).getActiveScans().size());

        worker.onPause();
        poll("onPause");
        // onPause comes before onDestroy, in the same order Unity calls them.
        worker.onDestroy();
    }

    /**
     * Idles both threads so the step's work completes, then prints and drains every queued
     * message.
     */
    private void poll(String step) {
        Hosts.idle(worker);
        System.out.println("-- " + step);
        for (String message : Hosts.dequeueAll(worker)) {
            // trim drops the line break that Base64.DEFAULT adds to the end of discovery messages.
            System.out.println("DequeueMessage " + message.trim());
        }
    }

    private void camera(Activity activity) throws Exception {
        Hosts.installCameraApp(activity);
        ByteArrayOutputStream gallery = Hosts.gallery(activity);

        System.out.println("-- starting EasyCameraActivity");
        EasyCameraActivity camera = Hosts.startCamera(activity);
        File photo = Hosts.takePhoto(camera, ExifInterface.ORIENTATION_ROTATE_90);
        System.out.println("camera app: wrote a 40x30 photo tagged 90 degrees and returned RESULT_OK");

        String path = null;
        // Keeps the last OnPhotoTaken line among all logged messages, Bluetooth logs included.
        for (String line : UnityPlayer.messages) {
            if (line.startsWith("NativeEventListener.OnPhotoTaken: ")) {
                path = line.substring("NativeEventListener.OnPhotoTaken: ".length());
            }
        }
        Bitmap saved = BitmapFactory.decodeFile(path);
        System.out.println("photo at " + path + ": " + saved.getWidth() + "x" + saved.getHeight());
        System.out.println("gallery: received " + gallery.size() + " bytes, the same as the photo: "
                + Arrays.equals(gallery.toByteArray(), Files.readAllBytes(Paths.get(path))));
    }

    private void encryption() {
        // The key store must be installed before EncryptionService is first used.
        Hosts.installKeyStore();
        byte[] input = {1, 2, 3, 4, 5};
        System.out.println("-- EncryptionService");
        byte[] encrypted = EncryptionService.encrypt(input);
        System.out.println("encrypt " + Arrays.toString(input) + " -> " + encrypted.length + " bytes");
        byte[] decrypted = EncryptionService.decrypt(encrypted);
        System.out.println("decrypt -> " + Arrays.toString(decrypted) + ", equal to the input: " + Arrays.equals(input, decrypted));
    }
}
