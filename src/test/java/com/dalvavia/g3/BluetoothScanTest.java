/*
 * Checks BluetoothWorker's scanning. Adapter state broadcasts feed a scan state machine that runs
 * on the worker's thread. A scan starts only after both onResume and StartScanning. Only
 * advertisers whose record matches are reported. StopScanning stops the scanner six seconds later
 * unless StartScanning comes again first. The helpers wrap shadow state and clock control.
 */
package com.dalvavia.g3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class BluetoothScanTest {
    private static final String MAC = "00:11:22:33:44:55";

    private Activity activity;
    private BluetoothWorker worker;

    @Before
    public void setUp() {
        activity = Hosts.unityActivity();
        worker = new BluetoothWorker(activity);
    }

    private int activeScans() {
        return shadowOf(Hosts.adapter().getBluetoothLeScanner()).getActiveScans().size();
    }

    /**
     * Sets the adapter's state and broadcasts it with EXTRA_STATE, then idles both threads so the
     * worker can act on it.
     */
    private void adapterTurns(boolean on) {
        shadowOf(Hosts.adapter()).setEnabled(on);
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
        Hosts.idle(worker);
    }

    /** Lets the worker take what was asked, then moves the clock on by seconds. */
    private void waitFor(int seconds) {
        Hosts.idle(worker);
        // Moves the clock on; the following idle runs on the worker's thread whatever this has
        // made due there.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        Hosts.idle(worker);
    }

    @Test
    public void adapterStateBroadcastsReachTheScanStateMachine() {
        worker.DalvaViaStartBluetooth();
        worker.onResume();
        worker.StartScanning();
        Hosts.idle(worker);
        // Kept so the test can show that turning the adapter back on starts a new scan with a new
        // callback.
        Object firstScan = worker.mScanCallback;

        // The state machine runs on the worker's thread, not on the main thread that receives the broadcast.
        ShadowLooper workerLooper = shadowOf(Hosts.looper(worker));
        workerLooper.pause();
        shadowOf(Hosts.adapter()).setEnabled(false);
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        // With the worker paused, the broadcast has been received but not acted on, so the state
        // has not changed yet.
        assertTrue(worker.isScanning);
        workerLooper.unPause();

        adapterTurns(false);
        assertFalse(worker.isScanning);

        adapterTurns(true);
        assertTrue(worker.isScanning);
        // A new callback, and the one the scanner now holds.
        assertNotSame(firstScan, worker.mScanCallback);
        assertTrue(shadowOf(Hosts.adapter().getBluetoothLeScanner()).getScanCallbacks().contains(worker.mScanCallback));
    }

    @Test
    public void scansAfterResumeAndStartAndReportsOnlyMatchingAdvertisers() {
        worker.StartScanning();
        Hosts.idle(worker);
        // StartScanning alone does not scan.
        assertEquals(0, activeScans());
        worker.onResume();
        Hosts.idle(worker);
        assertEquals(1, activeScans());

        Hosts.advertise(MAC, Hosts.MATCHING_RECORD);
        // Two advertisers; only the first record matches.
        Hosts.advertise("00:11:22:33:44:77", Hosts.OTHER_RECORD);

        // The message holds the MAC followed by the record in Base64.
        assertEquals(Collections.singletonList("OnPeripheralDiscovered:" + MAC
                + Base64.encodeToString(Hosts.MATCHING_RECORD, Base64.DEFAULT)), Hosts.dequeueAll(worker));
    }

    @Test
    public void stopScanningStopsTheScannerAfterSixSecondsUnlessStartedAgain() {
        worker.onResume();
        worker.StartScanning();
        worker.StopScanning();
        // Stop at 0 s: at 5 s the scan is still running.
        waitFor(5);
        assertEquals(1, activeScans());

        // Started again at 5 s; at 7 s the scan is still running, past the 6 s the first stop
        // would have taken.
        worker.StartScanning();
        waitFor(2);
        assertEquals(1, activeScans());

        worker.StopScanning();
        waitFor(5);
        // Stop at 7 s: still scanning at 12 s and stopped at 14 s.
        assertEquals(1, activeScans());
        waitFor(2);
        assertEquals(0, activeScans());
    }
}
