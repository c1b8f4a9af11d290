/*
 * Checks the connection side of BluetoothWorker under Robolectric: connecting, chunked writes to
 * the FIFO characteristic, reads, writes, notifications, disconnect, cancel and refused requests.
 * Each test calls the worker's public methods as Unity would. It then calls Hosts.idle so that
 * work can pass between the worker's thread and the main thread, and reads results from
 * DequeueMessage and from Robolectric's shadow state. Errors are checked as "Application.Error: "
 * lines in UnityPlayer.messages. setUp gives every test a fresh activity with cleared messages and
 * a worker built with coded PHY off.
 */
package com.dalvavia.g3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BluetoothConnectionTest {
    /**
     * The peripheral that answers: connect registers it through Hosts.peripheral before each
     * connection.
     */
    private static final String MAC = "00:11:22:33:44:55";
    /**
     * No peripheral is registered for this address, so its connection gets no callback unless a
     * test invokes one itself.
     */
    private static final String SILENT = "00:11:22:33:44:66";

    /**
     * JUnit builds a new instance per test, so each test gets fresh characteristics, each already
     * holding its client configuration descriptor.
     */
    private final BluetoothGattCharacteristic fifo = Hosts.characteristic(Hosts.FIFO);
    private final BluetoothGattCharacteristic longFifo = Hosts.characteristic(Hosts.FIFO_LONG);
    private Activity activity;
    private BluetoothWorker worker;

    @Before
    public void setUp() {
        activity = Hosts.unityActivity();
        // Coded PHY is off by default; the coded-PHY test turns it on and then builds a new worker
        // before connecting.
        shadowOf(Hosts.adapter()).setIsLeCodedPhySupported(false);
        worker = new BluetoothWorker(activity);
    }

    /** Connects to a peripheral at MAC that offers these characteristics, and returns the messages. */
    private List<String> connect(BluetoothGattCharacteristic... characteristics) {
        Hosts.peripheral(MAC, characteristics);
        assertTrue(worker.ConnectPeripheral(MAC));
        Hosts.idle(worker);
        return Hosts.dequeueAll(worker);
    }

    /** Connects to a peripheral at SILENT, which never answers. */
    private void connectPending() {
        assertTrue(worker.ConnectPeripheral(SILENT));
        Hosts.idle(worker);
    }

    /**
     * Fills byte i with i, so the first byte of each chunk shows its offset: the third chunk of a
     * 45-byte write starts with 40. Hosts.writesArriving records one entry each time the
     * peripheral's latest written bytes change.
     */
    private List<byte[]> write(int length) {
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++) {
            data[i] = (byte) i;
        }
        return Hosts.writesArriving(worker, MAC, () -> worker.WritePeripheralData(MAC, data, length));
    }

    /**
     * Reduces writes to their lengths so a whole chunk plan compares with a single Arrays.asList.
     */
    private static List<Integer> sizes(List<byte[]> writes) {
        Integer[] sizes = new Integer[writes.size()];
        for (int i = 0; i < sizes.length; i++) {
            sizes[i] = writes.get(i).length;
        }
        return Arrays.asList(sizes);
    }

    /**
     * Matches the whole logged line, so the text must be given exactly.
     */
    private static boolean loggedError(String text) {
        return UnityPlayer.messages.contains("Application.Error: " + text);
    }

    @Test
    public void connectDiscoversAndSetsUpNotificationsBeforeReportingConnected() {
        // Exactly one message, and the descriptor check shows notifications were enabled before it
        // was reported.
        assertEquals(Collections.singletonList("OnPeripheralConnected:" + MAC), connect(fifo));
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                fifo.getDescriptor(Hosts.CLIENT_CONFIG).getValue());
    }

    @Test
    public void fifoReceivesDataInChunksEachAfterThePreviousCallback() {
        connect(fifo, longFifo);
        // Without coded PHY, 45 bytes go out as 20 + 20 + 5, each chunk only after the previous
        // write's callback.
        List<byte[]> writes = write(45);

        assertEquals(Arrays.asList(20, 20, 5), sizes(writes));
        assertEquals(40, writes.get(2)[0]);
        // The last chunk lands on the short FIFO even though the long one is offered.
        assertArrayEquals(writes.get(2), fifo.getValue());
        // A write of exactly 20 bytes leaves no empty trailing chunk.
        assertEquals(Collections.singletonList(20), sizes(write(20)));
    }

    @Test
    public void withCodedPhyTheLongFifoAndMtu247AreUsed() {
        shadowOf(Hosts.adapter()).setIsLeCodedPhySupported(true);
        // Rebuilt after turning coded PHY on.
        worker = new BluetoothWorker(activity);
        assertEquals(Collections.singletonList("OnPeripheralConnected:" + MAC), connect(fifo, longFifo));
        assertTrue(UnityPlayer.messages.contains("Application.Info: OnMtuChanged: MTU = 247"));

        List<byte[]> writes = write(300);
        // 300 bytes with an MTU of 247 split as 247 + 53, and the last chunk lands on the long
        // FIFO.
        assertEquals(Arrays.asList(247, 53), sizes(writes));
        assertArrayEquals(writes.get(1), longFifo.getValue());
    }

    @Test
    public void readWriteAndNotificationsReachTheCharacteristic() {
        connect(fifo);
        fifo.setValue(new byte[]{0x0A, (byte) 0xFF});
        worker.ReadCharacteristicValue(MAC, Hosts.FIFO.toString());
        Hosts.idle(worker);
        // Reads are reported as the MAC, then the UUID, then the value in lowercase hex, with no
        // separators.
        assertEquals(Collections.singletonList("OnPeripheralData:" + MAC + Hosts.FIFO + "0aff"), Hosts.dequeueAll(worker));

        worker.WriteCharacteristicValue(MAC, Hosts.FIFO.toString(), new byte[]{1, 2, 3});
        Hosts.idle(worker);
        assertArrayEquals(new byte[]{1, 2, 3}, shadowOf(Hosts.gatt(MAC)).getLatestWrittenBytes());

        // A notification raised by the peripheral is reported in the same format as a read.
        Hosts.notify(MAC, fifo, new byte[]{0x12, 0x34});
        assertEquals(Collections.singletonList("OnPeripheralData:" + MAC + Hosts.FIFO + "1234"), Hosts.dequeueAll(worker));
    }

    @Test
    public void refusedRequestsDoNotHoldTheQueue() {
        // Robolectric's stack refuses a descriptor write whose characteristic is in no service.
        new BluetoothGattCharacteristic(Hosts.MEASUREMENT, 0, 0).addDescriptor(fifo.getDescriptor(Hosts.CLIENT_CONFIG));
        // The descriptor write is refused, yet the connection is still reported and the refusal is
        // logged.
        assertEquals(Collections.singletonList("OnPeripheralConnected:" + MAC), connect(fifo));
        assertTrue(loggedError("writeDescriptor failed"));

        // Makes every characteristic write come back busy, so the chunked write and the value
        // write are both refused.
        shadowOf(Hosts.gatt(MAC)).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
        worker.WritePeripheralData(MAC, new byte[45], 45);
        worker.WriteCharacteristicValue(MAC, Hosts.FIFO.toString(), new byte[]{1});
        worker.ReadCharacteristicValue(MAC, Hosts.FIFO.toString());
        Hosts.idle(worker);
        // The read queued after them still runs and reports 01, the last value given to the
        // characteristic, so the refused requests did not block the queue.
        assertEquals(Collections.singletonList("OnPeripheralData:" + MAC + Hosts.FIFO + "01"), Hosts.dequeueAll(worker));
    }

    @Test
    public void destroyStopsTheScanClosesConnectionsAndLeavesAdapterEvents() throws InterruptedException {
        worker.DalvaViaStartBluetooth();
        worker.onResume();
        worker.StartScanning();
        connect(fifo);
        // Taken before onDestroy so the test can join the thread and wait for it to end.
        Thread workerThread = Hosts.looper(worker).getThread();
        worker.onDestroy();
        workerThread.join();

        // After destroy, no scan is running, the connection is closed and no receiver is left for
        // adapter state changes.
        assertEquals(0, shadowOf(Hosts.adapter().getBluetoothLeScanner()).getActiveScans().size());
        assertTrue(shadowOf(Hosts.gatt(MAC)).isClosed());
        assertFalse(shadowOf(activity.getApplication()).hasReceiverForIntent(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)));
    }

    @Test
    public void disconnectReportsAndClosesTheConnection() {
        connect(fifo);
        worker.DisconnectPeripheral(MAC);
        Hosts.idle(worker);

        assertEquals(Collections.singletonList("OnPeripheralDisconnected:" + MAC), Hosts.dequeueAll(worker));
        assertTrue(shadowOf(Hosts.gatt(MAC)).isClosed());
        // The disconnected peripheral is also gone from the worker's connection map.
        assertTrue(worker.mGattConnections.isEmpty());
    }

    @Test
    public void cancelReportsAtOnceAndForgetsThePendingDevice() {
        connectPending();
        // The pending connection has had no answer; cancelling it reports at once and forgets the
        // device.
        worker.CancelConnectPeripheral(SILENT);
        Hosts.idle(worker);

        assertEquals(Collections.singletonList("OnPeripheralDisconnected:" + SILENT), Hosts.dequeueAll(worker));
        assertTrue(worker.mGattConnections.isEmpty());
    }

    @Test
    public void connectRefusesBadMacDisabledAdapterAndKnownMac() {
        assertFalse(worker.ConnectPeripheral("not a mac"));
        assertTrue(loggedError("wrong mac address supplied: not a mac"));

        shadowOf(Hosts.adapter()).setEnabled(false);
        // A disabled adapter is refused; the test checks only the return value, not a log line.
        assertFalse(worker.ConnectPeripheral(MAC));
        shadowOf(Hosts.adapter()).setEnabled(true);

        connect(fifo);
        // Connecting again to a connected MAC returns false, and the existing connection is closed
        // and forgotten with no message.
        assertFalse(worker.ConnectPeripheral(MAC));
        Hosts.idle(worker);
        assertTrue(shadowOf(Hosts.gatt(MAC)).isClosed());
        assertTrue(worker.mGattConnections.isEmpty());
        assertEquals(Collections.emptyList(), Hosts.dequeueAll(worker));
    }

    @Test
    public void connectFailsWithoutFifoOrWhenTheConnectionFails() {
        // A peripheral without the FIFO characteristic fails the connection.
        assertEquals(Collections.singletonList("OnPeripheralConnectFail:" + MAC),
                connect(Hosts.characteristic(Hosts.MEASUREMENT)));

        connectPending();
        BluetoothGatt gatt = Hosts.gatt(SILENT);
        // Invokes the callback with a non-zero status and a disconnected state, as a failed
        // attempt would, for the pending device.
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
        Hosts.idle(worker);
        assertEquals(Collections.singletonList("OnPeripheralConnectFail:" + SILENT), Hosts.dequeueAll(worker));
        assertTrue(shadowOf(gatt).isClosed());
    }

    @Test
    public void requestsForUnknownOrUnreadyTargetsAreRefused() {
        // Sent before any connection exists, so the worker knows neither MAC.
        worker.WritePeripheralData(SILENT, new byte[]{1}, 1);
        worker.DisconnectPeripheral(SILENT);
        Hosts.idle(worker);
        connectPending();
        // The connection is still pending, so no FIFO has been set up and the write is refused
        // without reaching the peripheral.
        worker.WritePeripheralData(SILENT, new byte[]{1}, 1);
        Hosts.idle(worker);
        assertTrue(loggedError("WritePeripheralData, unknown mac: " + SILENT));
        assertTrue(loggedError("DisconnectPeripheral, unknown mac: " + SILENT));
        assertTrue(loggedError("WritePeripheralData, fifo is not configured yet"));
        assertNull(shadowOf(Hosts.gatt(SILENT)).getLatestWrittenBytes());
        assertEquals(Collections.emptyList(), Hosts.dequeueAll(worker));

        connect(fifo);
        // MEASUREMENT is not offered by this peripheral, so the read is refused and never reaches
        // it.
        worker.ReadCharacteristicValue(MAC, Hosts.MEASUREMENT.toString());
        Hosts.idle(worker);
        assertTrue(loggedError("ReadCharacteristicValue, unknown uuid: " + Hosts.MEASUREMENT));
        assertNull(shadowOf(Hosts.gatt(MAC)).getLatestReadBytes());
    }
}
