/*
 * Runs Bluetooth LE scanning and GATT connections for a Unity app on one HandlerThread, and turns
 * what it finds into "type:payload" strings that the app collects by calling DequeueMessage. Each
 * scan start and stop goes through evalScanFSM, which combines pause state, the app's start/stop
 * requests, adapter state, the location permission and every device's busy and connecting flags
 * into three states, with a delayed stop and a periodic scanner restart. Each peripheral is a
 * BTDeviceInfo that is also its own GATT callback, keyed by address in mGattConnections. Most GATT
 * callbacks are reposted to the worker thread and drive a per-device queue that runs one request
 * at a time. After service discovery a device enables notifications, picks a FIFO characteristic
 * and may request a larger MTU; only then is it reported as connected.
 */
package com.dalvavia.g3;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;

/**
 * Public entry points mostly post Runnables to mHandler, so scan state changes happen on the
 * worker thread. Code that touches mGattConnections also takes this instance's lock, because
 * ConnectPeripheral runs on the caller's thread.
 */
public class BluetoothWorker {
    private static final boolean debug = false;

    /**
     * Becomes fifoSize when a short FIFO characteristic is chosen, so WritePeripheralData sends
     * its data in pieces of at most 20 bytes.
     */
    private static final int MTU = 20; // default
    /**
     * Used both as the argument to requestMtu and as fifoSize for the long characteristic. If the
     * MTU request fails, fifoSize drops to the MTU the stack reports.
     */
    private static final int MTU_CODED_PHY = 247;

    /**
     * Set in the constructor only on API 26 and up; on older systems it stays false. It decides
     * whether the long characteristic is used and whether an MTU request is queued.
     */
    private boolean supportsCodedPHY = false;
    /**
     * onLeScan searches every raw scan record for this byte pattern and drops records that do not
     * contain it.
     */
    static byte[] dalvaViaManufacturerSpecificData = new byte[]{0x08, (byte) 0xFF, 0x45, 0x4C};

    /**
     * Lower-case digits for ReportData, which writes each byte as two characters, high nibble
     * first.
     */
    private static final char[] HEX_CHARS = "0123456789abcdef".toCharArray();

    private BluetoothAdapter mBtAdapter;

    private Context mContext;
    // All callbacks and user requests are handled on the following handler.
    private HandlerThread handlerThread;
    private Handler mHandler;

    /**
     * Filled by SendMessageToBTLEInterface and drained by DequeueMessage, both synchronized. There
     * is no size limit, so entries build up until the app polls for them.
     */
    private Queue<String> messageQueue = new LinkedList<String>();

    // Stops scanning during BLE connect. Use when the android BT stack is limited
    boolean stopScanDuringConnect = false;

    // interval after which the LE scanner is restarted
    long restartInterval;
    /**
     * Replaced on each startLEScan. stopLEScan must pass this same instance to stopScan, or the
     * running scan is not matched.
     */
    ScanCallback mScanCallback;
    /**
     * Uptime in milliseconds of the last scanner start. scheduleRestart adds restartInterval to it
     * to place the next restart.
     */
    long lastScanStart;
    boolean isScanning = false;
    // todo - look if we need such logic
    boolean paused = true;
    /**
     * OR of every device's busy flag. updateBusy recomputes it at the start of each evalScanFSM.
     */
    boolean busy = false;
    /**
     * OR of every device's bAppIsConnecting, recomputed together with busy.
     */
    boolean connecting = false;
    /**
     * Starts true, and only the startScanning and stopScanning Runnables change it, both on the
     * worker thread.
     */
    boolean stopRequested = true;


    /*
     * Scan handling
     *
     * Adapter state changes, scan requests and connection states are handled in the following FSM
     */
    boolean pendingStopEnded = false;

    //
    // Scanner Step 1: Create Callback
    //
    BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        // Receives records from the ScanCallback in startLEScan. The payload is the address
        // followed directly by the encoded record, with no separator. Since an address such as
        // "AA:BB:CC:DD:EE:FF" is always 17 characters, the receiver can split the payload at that
        // position.
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            // filter other advertisers to conserve bandwidth
            int i = Utils.findArray(scanRecord, dalvaViaManufacturerSpecificData);
            // A result of -1 is treated as "pattern not found". Such advertisers never reach the
            // message queue.
            if (i == -1) {
                return;
            }
            // final data format: address followed by the Base64 encoded scan record
            final String s = device.getAddress() + Base64.encodeToString(scanRecord, Base64.DEFAULT);
            // Queued as, for example, "OnPeripheralDiscovered:AA:BB:CC:DD:EE:FF" followed by the
            // Base64 text.
            SendMessageToBTLEInterface("OnPeripheralDiscovered", s );
        }
    };

    //
    // Scanner Step 2: periodic restart of the scanner
    //
    Runnable mReStartTask = new Runnable() {
        @Override
        public void run() {
            // The order matters. stopLEScan removes any pending restart and clears isScanning, so
            // scheduleRestart must run after it or nothing would be scheduled. With isScanning
            // false, the next restart lands at now plus 30 minutes, and startLEScan then records
            // the new start time.
            try {
                DebugMessage("Restarting scanning");
                stopLEScan();
                scheduleRestart(); // reschedule
                startLEScan();
            } catch (Exception e) {
                ErrorMessage("Le Scan Restart failed with: " + e.toString());
            }
        }
    };

    //
    // Scanner Step 3: Callback for pending Stop
    //
    Runnable stopTask = new Runnable() {
        // Posted 6000 ms after the FSM enters PendingStop. Leaving PendingStop earlier removes it,
        // so it only fires while that state lasts.
        @Override
        public void run() {
            try {
                DebugMessage("Stop scanning task");
                // Lets the PendingStop branch move to Inactive, provided no device is busy at that
                // moment.
                pendingStopEnded = true;
                evalScanFSM();
            } catch (Exception e) {
                ErrorMessage("Stop failed with: " + e.toString());
            }
        }
    };

    // callbacks for adapter changes
    BroadcastReceiver mBtReceiver = new BroadcastReceiver() {

        // Unless a handler is passed at registration, Android delivers broadcasts on the main
        // thread. Posting the evaluation keeps all FSM work on the worker thread.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                // newState is only logged. evalScanFSM reads isEnabled from the adapter itself.
                final int newState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                LogMessage("ACTION_STATE_CHANGED new state " + newState);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        evalScanFSM();
                    }
                });
            }
        }
    };

    // scan requests from the app, change stopRequested
    Runnable stopScanning = new Runnable() {
        @Override
        public void run() {
            // stopRequested true means scanning is not wanted; StartScanning sets it back to false.
            BluetoothWorker.this.stopRequested = true;
            // From Scanning this leads to PendingStop, so the scanner keeps running for up to six
            // more seconds.
            evalScanFSM();
        }
    };

    Runnable startScanning = new Runnable() {
        @Override
        public void run() {
            // Scanning starts only if paused is also false and nothing is busy or connecting;
            // otherwise the request waits for a later evaluation.
            BluetoothWorker.this.stopRequested = false;
            evalScanFSM();
        }
    };

    // FSM
    ScanState currentState = ScanState.Inactive;
    /**
     * The busy value last acted on while the FSM is Scanning or PendingStop. When busy changes
     * without a state change, the restart task is cancelled or scheduled again to match.
     */
    boolean busySubState = false;

    /**
     * Keyed by the address string. Entries leave through RemoveGatt, the duplicate branch of
     * ConnectPeripheral, and onDestroy.
     */
    Map<String, BTDeviceInfo> mGattConnections = new HashMap<String, BTDeviceInfo>();

    final UUID EL_MEASUREMENT_SERVICE = UUID.fromString("b9666cfa-52fd-11e5-885d-feff819cdc9f");
    /**
     * onServicesDiscovered may pick a notifying characteristic with this UUID as the FIFO, with
     * fifoSize MTU.
     */
    final UUID EL_SERVICE_SUPPORT = UUID.fromString("b9667132-52fd-11e5-885d-feff819cdc9f");
    /**
     * Picked as the FIFO only when supportsCodedPHY is true, and then it replaces any short FIFO
     * chosen earlier. Otherwise it is skipped and left out of mCharacteristics.
     */
    final UUID EL_SERVICE_SUPPORT_LONG = UUID.fromString("b96670ed-52fd-11e5-885d-feff819cdc9f");

    // measurement data
    final UUID EL_MEASUREMENT_DATA = UUID.fromString("b9666f98-52fd-11e5-885d-feff819cdc9f");
    /**
     * The standard Client Characteristic Configuration descriptor. enableNotification writes the
     * enable-notification value to it.
     */
    final UUID BT_CLIENTCONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Treated like EL_SERVICE_SUPPORT: the first match becomes a 20-byte FIFO if no FIFO has been
     * chosen yet.
     */
    final UUID TPI_RESULT_DATA = UUID.fromString("e998947b-a696-4137-9115-7a68bd234ace");

    public BluetoothWorker(Context context) {
        // The thread must be started before getLooper, and before anything posts to mHandler.
        handlerThread = new HandlerThread("BluetoothWorker");
        handlerThread.start();
        // Every Runnable posted here runs one at a time on the worker thread, which keeps FSM and
        // queue updates in order.
        mHandler = new Handler(handlerThread.getLooper());
        mContext = context;

        stopScanDuringConnect = false;
        BluetoothManager manager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        mBtAdapter = manager.getAdapter();

        // 30 × 60 × 1000 = 1,800,000 ms between scanner restarts.
        restartInterval = 30 * 60 * 1000; // 30 min

        // The PHY queries only exist from API 26. Older systems keep supportsCodedPHY false, so
        // they always use the short FIFO and never request a larger MTU.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LogMessage("isLe2MPhySupported: " + mBtAdapter.isLe2MPhySupported());
            LogMessage("isLeCodedPhySupported: " + mBtAdapter.isLeCodedPhySupported());
            supportsCodedPHY = mBtAdapter.isLeCodedPhySupported();
        }

        LogMessage("isOffloadedFilteringSupported: " + mBtAdapter.isOffloadedFilteringSupported());
        LogMessage("isOffloadedScanBatchingSupported: " + mBtAdapter.isOffloadedScanBatchingSupported());
    }

    /**
     * paused and stopRequested both start true, so nothing scans until onResume and a
     * StartScanning request.
     */
    public void onResume() {
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                // paused starts true, so this resume is one of the two conditions needed before
                // the first scan can start.
                paused = false;
                evalScanFSM();

            }
        });
    }

    public void onPause() {
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                // A Scanning FSM moves to PendingStop here, not straight to Inactive.
                paused = true;
                evalScanFSM();
            }
        });
    }

    /**
     * The receiver is unregistered first, so no state-change broadcast can post work after the
     * thread quits.
     */
    public void onDestroy() {
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that was never
            // registered. That exception is caught below.
            mContext.unregisterReceiver(mBtReceiver);
        } catch (IllegalArgumentException e) {
            // DalvaViaStartBluetooth was not called
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Takes the lock so that ConnectPeripheral, running on another thread, does not
                // change the map while it is being walked and cleared.
                synchronized (BluetoothWorker.this) {
                    stopLEScan();
                    for (BTDeviceInfo i : mGattConnections.values()) {
                        if (i.Gatt != null) {
                            // Gatt stays null for an entry whose connect() Runnable has not run
                            // yet.
                            i.Gatt.close();
                        }
                    }
                    mGattConnections.clear();
                }
            }
        });
        // Tasks already due run first, then the task above stops the scan and closes the
        // connections. Delayed tasks, such as pending scan restarts, are discarded.
        handlerThread.quitSafely();
    }

    /**
     * Removing first means at most one restart is ever pending. Example: lastScanStart 1,000,000
     * and interval 1,800,000 give when = 2,800,000. If uptime is already past that, the task is
     * posted to run at once.
     */
    void scheduleRestart() {
        // restart the scanner regularly
        mHandler.removeCallbacks(mReStartTask);
        long now = SystemClock.uptimeMillis();
        if (isScanning) {
            // postAtTime uses the SystemClock.uptimeMillis time base, the same one lastScanStart
            // is taken from.
            long when = lastScanStart + restartInterval;
            DebugMessage("scheduleRestart, isScanning is true. when = " + when + " now = " + now);
            if (when < now) {
                mHandler.post(mReStartTask); //  not expected
            } else {
                mHandler.postAtTime(mReStartTask, when);
            }
        } else {
            // Not scanning yet, so the interval is counted from now. startLEScan is expected to
            // follow straight away.
            mHandler.postAtTime(mReStartTask, now + restartInterval);
        }
    }

    /*
     * Scanner Lifecycle
     *
     * start
     *
     * ACCESS_COARSE_LOCATION must be granted before API 31
     * BT must be enabled
     * not busy
     * the scanner is restarted regularly
     */

    void startLEScan() {
        DebugMessage("StartLEScan: " + isScanning);
        // Does nothing while isScanning is true, so a repeated start never registers a second
        // callback.
        if (!isScanning) {
            // With the adapter disabled, isScanning stays false and no start time is recorded.
            if (mBtAdapter.isEnabled()) {
                BluetoothLeScanner scanner = mBtAdapter.getBluetoothLeScanner();
                if (scanner != null) {
                    // Each scan result is handed to mLeScanCallback, so both scan paths share one
                    // filter and one message format.
                    mScanCallback = new ScanCallback() {
                        @Override
                        public void onScanResult(int callbackType, ScanResult result) {
                            BluetoothDevice device = result.getDevice();
                            byte[] bytes = result.getScanRecord().getBytes();
                            mLeScanCallback.onLeScan(device, result.getRssi(), bytes);
                        }

                        @Override
                        public void onScanFailed(int errorCode) {
                            // The failure is reported to Unity. isScanning is left unchanged.
                            ErrorMessage("onScanFailed: " + errorCode);
                            super.onScanFailed(errorCode);
                        }
                    };
                    // Asks the stack to report only advertisements that carry manufacturer id
                    // 0x4c45, with the data and mask given here.
                    ScanFilter filter = new ScanFilter.Builder()
                            .setManufacturerData(
                                    0x4c45,
                                    new byte[]{0x0, 0x0, 0x0, 0x0, 0x0},
                                    new byte[]{0x0, 0x0, 0x0, 0x0, 0x0}).build();
                    // LOW_LATENCY is the most aggressive scan mode. CALLBACK_TYPE_ALL_MATCHES
                    // delivers every matching advertisement, not only the first sighting.
                    ScanSettings.Builder builder = new ScanSettings.Builder()
                            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                            .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
                    builder.setMatchMode(ScanSettings.MATCH_MODE_STICKY);

                    List<ScanFilter> filters = new ArrayList<>();
                    filters.add(filter);

                    scanner.startScan(filters, builder.build(), mScanCallback);
                }
                // Recorded whenever the adapter is enabled, whether or not a scanner object was
                // returned.
                lastScanStart = SystemClock.uptimeMillis();
                isScanning = true;
            }
        }
    }

    void stopLEScan() {
        DebugMessage("StopLEScan");
        // Always cancels the pending restart, even when no scan is running.
        mHandler.removeCallbacks(mReStartTask);
        if (isScanning && mBtAdapter.isEnabled()) {
            BluetoothLeScanner scanner = mBtAdapter.getBluetoothLeScanner();
            // mScanCallback is null until the first start.
            if (scanner != null && mScanCallback!= null) {
                scanner.stopScan(mScanCallback);
            }
        }
        // Cleared in every case, so a later startLEScan always tries a fresh start.
        isScanning = false;
    }

    // start / stop requests are handled on the worker thread
    public void StartScanning() {
        mHandler.post(startScanning);
    }

    public void StopScanning() {
        mHandler.post(stopScanning);
    }

    /**
     * Synchronized because ConnectPeripheral can add entries from another thread. Example: device
     * A has busy true and device B has bAppIsConnecting true, so busy = true and connecting =
     * true.
     */
    synchronized void updateBusy() {
        connecting = false;
        busy = false;
        for (BTDeviceInfo i : mGattConnections.values()) {
            connecting  |= i.bAppIsConnecting;
            busy |= i.busy;
        }
    }

    // when to stop, when to start
    // busy caused by BLE devices
    void evalScanFSM() {
        // Works out a target state first, then applies side effects only on a transition or when
        // the busy sub-state changes. Exceptions are logged, not thrown, so the handler thread
        // keeps running.
        try {
            boolean canScan;
            // before API 31 scanning requires the location permission

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                // Before API 31 (S), scanning requires the coarse location permission; without it
                // the FSM never leaves Inactive.
                canScan = mContext.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            } else {
                canScan = true;
            }

            boolean btEnabled = mBtAdapter.isEnabled();
            updateBusy();

            // Starting from the current state means "no change" whenever no rule below fires.
            ScanState pending = currentState;

            // A disabled adapter forces Inactive from any state.
            if (!btEnabled) {
                pending = ScanState.Inactive;
            } else {
                switch (currentState) {
                    case Inactive:
                        // Inactive to Scanning needs all of these: resumed (paused false), a
                        // start request (stopRequested false), no device busy or connecting, and
                        // the location permission where it is required.
                        if (!paused && !stopRequested && !busy && canScan && !connecting) {
                            pending = ScanState.Scanning;
                        }
                        break;
                    case Scanning:
                        // A connecting device with nothing busy skips the six-second delay and
                        // stops scanning at once.
                        if (connecting && !busy) {
                            pending = ScanState.Inactive;
                        } else if (stopRequested || paused) {
                            pending = ScanState.PendingStop;
                        }
                        break;
                    case PendingStop:
                        // Example: StopScanning at time t. stopTask fires at t + 6 s and sets
                        // pendingStopEnded; if no device is busy, the next evaluation goes to
                        // Inactive. If one is busy, the FSM waits until NextOperation re-evaluates
                        // after busy clears.
                        if (stopRequested || paused) {
                            if (pendingStopEnded || connecting)
                                if (!busy) {
                                    pending = ScanState.Inactive;
                                }
                        } else {
                            // A new start request or a resume during the delay goes back to
                            // Scanning. The scanner was never stopped, so the scan simply
                            // continues.
                            pending = ScanState.Scanning;
                        }
                        break;
                }
            }

            DebugMessage("evalFSM:" +
                    " isScanning:" + isScanning +
                    " canScan:" + canScan +
                    " stopScanDuringConnect: " + stopScanDuringConnect +
                    " connecting: " + connecting +
                    " busy:" + busy +
                    " stopRequested:" + stopRequested +
                    " paused:" + paused +
                    " enabled:" + btEnabled +
                    " current:" + currentState +
                    " target:" + pending);
            if (currentState != pending) {
                switch (currentState) {
                    case PendingStop:
                        // Leaving PendingStop cancels the delayed stop, so a stale stopTask cannot
                        // end a later PendingStop.
                        mHandler.removeCallbacks(stopTask);
                        break;
                }
                switch (pending) {
                    case Inactive:
                        // The scanner is stopped only on entry to Inactive.
                        stopLEScan();
                        break;
                    case Scanning: {
                        // Inactive only moves here when nothing is busy. A busy return from
                        // PendingStop finds the scanner still running and only records the
                        // sub-state; the restart is scheduled once busy clears.
                        this.busySubState = busy;
                        if (!this.busySubState) {
                            scheduleRestart();
                            startLEScan();
                        }
                        break;
                    }
                    case PendingStop: {
                        // The scanner keeps running during PendingStop. Only stopTask, or a
                        // connecting device, can lead on to Inactive.
                        this.busySubState = busy;
                        pendingStopEnded = false;
                        mHandler.postDelayed(stopTask, 6000L);
                        // While a device is busy, no restart may interrupt the scan.
                        if (busy) {
                            mHandler.removeCallbacks(mReStartTask);
                        }
                        break;
                    }
                }
                currentState = pending;
            } else if (busy != busySubState && currentState != ScanState.Inactive) {
                // Same state, but busy flipped. Inactive is excluded because no restart is pending
                // there.
                this.busySubState = busy;
                // substate change
                if (busySubState) {
                    // The scanner keeps running; it is just not restarted while a GATT request is
                    // in progress.
                    mHandler.removeCallbacks(mReStartTask);
                } else {
                    // If the scan is still running, the restart time is again lastScanStart plus
                    // the interval.
                    scheduleRestart(); // reschedule
                }
            }
        } catch (Exception e) {
            // Logged only to logcat, not sent to Unity.
            Log.e("BTLE", "evalScanFSM: " + e);
        }
    }

    // registers for adapter state changes
    public synchronized void DalvaViaStartBluetooth() {
        LogMessage("DalvaViaStartBluetooth");

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // From here on, adapter state changes trigger evalScanFSM through mBtReceiver. onDestroy
        // undoes the registration.
        mContext.registerReceiver(mBtReceiver, filter);
    }

    /**
     * Runs on the caller's thread under the instance lock. true only means the connect has been
     * queued; the outcome arrives later as an OnPeripheralConnected or OnPeripheralConnectFail
     * message.
     */
    public synchronized boolean ConnectPeripheral(String mac) {
        if (!BluetoothAdapter.checkBluetoothAddress(mac)) {
            ErrorMessage("wrong mac address supplied: " + mac);
            return false;
        }
        // A second connect to a known address returns false. The old entry is removed on the
        // worker thread and disconnected, so a later call can connect again.
        if (mGattConnections.containsKey(mac)) {
            // already known: drop the old connection and report failure
            ErrorMessage("ConnectPeripheral, already known mac: " + mac);
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    // The lookup happens when the Runnable runs, not when ConnectPeripheral
                    // returns.
                    BTDeviceInfo i = mGattConnections.get(mac);
                    mGattConnections.remove(mac);
                    i.Gatt.disconnect();
                }
            });
            return false;
        }

        if (!mBtAdapter.isEnabled()) {
            ErrorMessage("BT adapter is NOT enabled");
            return false;
        }

        LogMessage("ConnectPeripheral( " + mac + " )");
        // The entry goes into the map before connect runs, so callbacks for this device find it
        // through RemoveGatt.
        final BluetoothDevice mDevice = mBtAdapter.getRemoteDevice(mac);
        final BTDeviceInfo dev = new BTDeviceInfo(mDevice);
        mGattConnections.put(mDevice.getAddress(), dev);

        // Marking the device as connecting first lets evalScanFSM stop the scan; the connect
        // itself starts 500 ms later.
        if (stopScanDuringConnect)
        {
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    // Scanning with nothing busy drops straight to Inactive, because of the
                    // connecting && !busy rule.
                    dev.bAppIsConnecting = true;
                    evalScanFSM();
                }
            });
            // quick hack
            mHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    // connectGatt runs on the worker thread. Gatt stays null until this Runnable
                    // has run.
                    dev.connect();
                }
            }, 500);
        } else
        {
            // Without the scan stop, the connect is simply posted to the worker thread.
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    dev.connect();
                }
            });
        }

        // after connect - see onConnectionStateChange()
        return true;
    }

    /**
     * Only asks for a disconnect. Removing the map entry and sending the message happen later, in
     * onConnectionStateChange.
     */
    public void DisconnectPeripheral(String mac) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (BluetoothWorker.this) {
                    LogMessage("DisconnectPeripheral( " + mac + " )");
                    // check, if it is there
                    if (!mGattConnections.containsKey(mac)) {
                        ErrorMessage("DisconnectPeripheral, unknown mac: " + mac);
                        return;
                    }
                    BTDeviceInfo device = mGattConnections.get(mac);
                    // The resulting state change finds Fifo set or not, and reports either
                    // OnPeripheralDisconnected or OnPeripheralConnectFail.
                    device.Gatt.disconnect();
                }
            }
        });
    }

    /**
     * Removes and reports at once, instead of waiting for the state callback.
     */
    public void CancelConnectPeripheral(String mac) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (BluetoothWorker.this) {
                    LogMessage("CancelConnectPeripheral( " + mac + " )");
                    // check, if it is there
                    if (!mGattConnections.containsKey(mac)) {
                        ErrorMessage("CancelConnectPeripheral, unknown mac: " + mac);
                        return;
                    }
                    BTDeviceInfo device = mGattConnections.get(mac);
                    // Removing first makes RemoveGatt return false in the later
                    // onConnectionStateChange, so the app gets no second message for this device.
                    RemoveGatt(device);
                    device.Gatt.disconnect();
                    LogMessage("OnPeripheralDisconnected( " + mac + " )");
                    SendMessageToBTLEInterface("OnPeripheralDisconnected", mac);
                }
            }
        });
    }

    /**
     * Sends raw bytes to the device's FIFO characteristic through the operation queue.
     */
    public void WritePeripheralData(String mac, byte[] bytes, int length) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (BluetoothWorker.this) {
                    if (!mGattConnections.containsKey(mac)) {
                        ErrorMessage("WritePeripheralData, unknown mac: " + mac);
                        return;
                    }
                    if (bytes.length != length) {
                        ErrorMessage("TODO: fix length mismatch");
                    }
                    final BTDeviceInfo state = mGattConnections.get(mac);
                    // Fifo is set only by onServicesDiscovered, so writes before setup has
                    // finished are rejected.
                    if (state.Fifo == null) {
                        ErrorMessage("WritePeripheralData, fifo is not configured yet");
                        return;
                    }
                    // Example with fifoSize 20: 45 bytes become pieces of 20, 20 and 5. Exactly 20
                    // bytes take the loop and give one piece of 20.
                    if (bytes.length < state.fifoSize) {
                        AddWriteOperation(state, bytes);
                    } else {
                        // split into chunks of fifoSize
                        for (int offset = 0; offset < bytes.length; offset += state.fifoSize) {
                            int len = Math.min(state.fifoSize, bytes.length - offset);
                            byte[] subarray = new byte[len];
                            System.arraycopy(bytes, offset, subarray, 0, len);
                            AddWriteOperation(state, subarray);
                        }
                    }
                    // Starts the queue if nothing is in progress. Otherwise the pieces wait for
                    // earlier requests to finish.
                    state.NextOperation();
                }
            }
        });
    }

    /**
     * Each piece becomes its own operation. The next piece is only written after
     * onCharacteristicWrite clears busy.
     */
    private void AddWriteOperation(BTDeviceInfo state, byte[] bytes) {
        state.AddOperation(new LEOperation() {
            @Override
            void run() {
                state.busy = true;
                state.Fifo.setValue(bytes);
                // A refused write clears busy at once, so the queue goes on to the next operation
                // instead of stalling.
                if (!state.Gatt.writeCharacteristic(state.Fifo)) {
                    ErrorMessage("WritePeripheralData, writeCharacteristic failed");
                    state.busy = false;
                }
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt,
                                              BluetoothGattCharacteristic characteristic, int status) {
                // status is ignored here. Failures are logged by the device-level callback.
                state.busy = false;
            }
        });
    }

    /**
     * Reads only characteristics stored by onServicesDiscovered, keyed by UUID.toString(), which
     * is lower case. The uuid argument must use the same lower-case form.
     */
    public void ReadCharacteristicValue(String mac, String uuid) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (BluetoothWorker.this) {
                    if (!mGattConnections.containsKey(mac)) {
                        ErrorMessage("ReadCharacteristicValue, unknown mac: " + mac);
                        return;
                    }
                    final BTDeviceInfo state = mGattConnections.get(mac);
                    if (!state.mCharacteristics.containsKey(uuid)) {
                        ErrorMessage("ReadCharacteristicValue, unknown uuid: " + uuid);
                        return;
                    }
                    state.AddOperation(new LEOperation() {
                        @Override
                        public void run() {
                            state.busy = true;
                            // A refused read clears busy, so no callback is expected and the queue
                            // moves on.
                            if (!state.Gatt.readCharacteristic(state.mCharacteristics.get(uuid))) {
                                ErrorMessage("ReadCharacteristicValue, readCharacteristic failed");
                                state.busy = false;
                            }
                        }

                        @Override
                        public void onCharacteristicRead(BluetoothGatt gatt,
                                                         BluetoothGattCharacteristic characteristic, int status) {
                            LogMessage("onCharacteristicRead: "
                                    + (status == BluetoothGatt.GATT_SUCCESS ? "GATT_SUCCESS"
                                    : "GATT_FAILURE") + " on " + gatt.getDevice().getAddress());
                            state.busy = false;
                            // The value is reported whatever the status, as OnPeripheralData.
                            // ReportData skips null and empty values.
                            state.ReportData(gatt, characteristic);
                        }
                    });
                    // Queued behind any earlier request on the same device.
                    state.NextOperation();
                }
            }
        });
    }

    /**
     * Writes to any discovered characteristic, not just the FIFO. Key lookup works as in
     * ReadCharacteristicValue.
     */
    public void WriteCharacteristicValue(String mac, String uuid, byte[] bytes) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (BluetoothWorker.this) {
                    if (!mGattConnections.containsKey(mac)) {
                        ErrorMessage("ReadCharacteristicValue, unknown mac: " + mac);
                        return;
                    }
                    final BTDeviceInfo state = mGattConnections.get(mac);
                    if (!state.mCharacteristics.containsKey(uuid)) {
                        ErrorMessage("ReadCharacteristicValue, unknown uuid: " + uuid);
                        return;
                    }
                    state.AddOperation(new LEOperation() {
                        @Override
                        public void run() {
                            // The value is set when the operation runs, not when it is queued, so
                            // it cannot be overwritten while earlier operations still wait.
                            BluetoothGattCharacteristic c = state.mCharacteristics.get(uuid);
                            c.setValue(bytes);
                            state.busy = true;
                            if (!state.Gatt.writeCharacteristic(c)) {
                                ErrorMessage("WriteCharacteristicValue, writeCharacteristic failed");
                                state.busy = false;
                            }
                        }

                        @Override
                        public void onCharacteristicWrite(BluetoothGatt gatt,
                                                          BluetoothGattCharacteristic characteristic, int status) {
                            LogMessage("onCharacteristicWrite: "
                                    + (status == BluetoothGatt.GATT_SUCCESS ? "GATT_SUCCESS"
                                    : "GATT_FAILURE") + " on " + gatt.getDevice().getAddress());
                            state.busy = false;
                        }
                    });
                    // Starts the queue if it is idle.
                    state.NextOperation();
                }
            }
        });
    }

    /**
     * Returns null when the queue is empty, so the app polls until it gets null.
     */
    public synchronized String DequeueMessage() {
        if (messageQueue.isEmpty()) {
            return null;
        }
        return messageQueue.remove();
    }

    /**
     * Example: type "OnPeripheralConnected" and message "AA:BB:CC:DD:EE:FF" give
     * "OnPeripheralConnected:AA:BB:CC:DD:EE:FF".
     */
    synchronized void SendMessageToBTLEInterface(String messageType, String message) {
        messageQueue.add(messageType + ":" + message);
    }

    // debug output is disabled
    void DebugMessage(String message) {
    }

    /**
     * Calls the method Info on the Unity GameObject named Application, with the message as its
     * argument.
     */
    void LogMessage(String message) {
        UnityPlayer.UnitySendMessage("Application", "Info", message);
    }

    /**
     * Goes both to logcat and to the Application object's Error method.
     */
    void ErrorMessage(String message) {
        Log.e("BTLE", message);
        UnityPlayer.UnitySendMessage("Application", "Error", message);
    }


    /*
    *  removes the device from the known connections, returns whether it was present
    * */
    private synchronized boolean RemoveGatt(BTDeviceInfo btDeviceInfo) {
        // BTDeviceInfo does not override equals, so this matches only this exact object. A newer
        // entry for the same address is left alone.
        boolean present = mGattConnections.containsValue(btDeviceInfo);
        DebugMessage("RemoveGatt on mac " + btDeviceInfo.device.getAddress() + ": " + present);
        if (present) {
            // values().remove deletes the first mapping whose value matches, which removes the
            // entry from the map itself.
            mGattConnections.values().remove(btDeviceInfo);
        }
        return present;
    }

    /**
     * Per-peripheral state, and also the GATT callback for that peripheral. Callbacks arrive on
     * Bluetooth stack threads. All except onCharacteristicChanged repost to mHandler; that one
     * queues its data directly through the synchronized SendMessageToBTLEInterface.
     */
    class BTDeviceInfo extends BluetoothGattCallback {
        /**
         * The characteristic that WritePeripheralData writes to. It is non-null once service
         * discovery has chosen one, and onConnectionStateChange uses that to tell a disconnect
         * from a failed connect.
         */
        public BluetoothGattCharacteristic Fifo;
        /**
         * Largest piece WritePeripheralData sends: MTU, MTU_CODED_PHY, or the MTU reported after a
         * failed request.
         */
        public int fifoSize;
        /**
         * Feeds the FSM's connecting flag. Set only when the scan is stopped for a connect, and
         * cleared on connect success or failure.
         */
        public boolean bAppIsConnecting = false;
        BluetoothDevice device;
        /**
         * The client returned by connectGatt. It is null until connect() runs.
         */
        public BluetoothGatt Gatt;

        /**
         * Characteristics found by discovery, keyed by UUID.toString(). These are the only targets
         * for reads and writes by UUID.
         */
        Map<String, BluetoothGattCharacteristic> mCharacteristics = new HashMap<String, BluetoothGattCharacteristic>();
        /**
         * Pending GATT requests, run in order by NextOperation.
         */
        public Queue<LEOperation> Operations = new LinkedList<LEOperation>();
        /**
         * The operation started last. Device-level callbacks forward to it, even after it has
         * finished.
         */
        private LEOperation current;
        /**
         * True while a request waits for its callback. NextOperation does not start another one
         * while it is set.
         */
        private boolean busy = false;

        public BTDeviceInfo(BluetoothDevice d) {
            device = d;
        }

        public void connect() {
            // autoConnect false makes a direct connect attempt. TRANSPORT_LE forces a Bluetooth LE
            // link.
            Gatt = device.connectGatt(mContext, false, this, BluetoothDevice.TRANSPORT_LE);
        }

        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status,
                                            final int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            // handled on the worker thread to keep the order of events
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    LogMessage("onConnectionStateChange mac: " + gatt.getDevice().getAddress() + " status: " + status + " newState: " + newState);

                    // The cases in order: STATE_CONNECTING needs nothing; connected starts
                    // discovery; any other result is a disconnect if setup had chosen a FIFO,
                    // otherwise a failed connect. Example: a link that drops before discovery
                    // finishes has Fifo null and is reported as OnPeripheralConnectFail.
                    if (status == BluetoothGatt.GATT_SUCCESS
                            && newState == BluetoothProfile.STATE_CONNECTING) {
                        // nothing to do here

                    } else if (status == BluetoothGatt.GATT_SUCCESS
                            && newState == BluetoothProfile.STATE_CONNECTED) {
                        // discover Gatt and enable Fifo notification
                        gatt.discoverServices();
                    } else if (Fifo != null)// disconnect
                    {
                        // A message is sent only if the entry was still in the map.
                        // CancelConnectPeripheral and the no-FIFO path have already removed it and
                        // reported.
                        if (RemoveGatt(BTDeviceInfo.this)) {
                            String mac = gatt.getDevice().getAddress();
                            LogMessage("OnPeripheralDisconnected( " + mac + " )");
                            SendMessageToBTLEInterface("OnPeripheralDisconnected", mac);
                        }
                        // close releases the GATT client. This object is not used again; a new
                        // connect creates a new BTDeviceInfo.
                        gatt.close();
                        if (stopScanDuringConnect) {
                            bAppIsConnecting = false;
                            evalScanFSM();
                        }
                    } else {
                        // The same cleanup as a disconnect, but reported as a failed connect
                        // because setup never chose a FIFO.
                        if (RemoveGatt(BTDeviceInfo.this)) {
                            String mac = gatt.getDevice().getAddress();
                            LogMessage("OnPeripheralConnectFail( " + mac + " )");
                            SendMessageToBTLEInterface("OnPeripheralConnectFail", mac);
                        }
                        gatt.close();
                        if (stopScanDuringConnect) {
                            bAppIsConnecting = false;
                            evalScanFSM();
                        }
                    }
                }
            });
        }

        /**
         * Service discovery picks the FIFO, then queues descriptor writes, the optional MTU
         * request, and finally the connected report.
         */
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The disconnect leads to onConnectionStateChange, which finds Fifo null and
                    // reports OnPeripheralConnectFail.
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        ErrorMessage("onServicesDiscovered failed");
                        gatt.disconnect();
                        return;
                    }
                    LogMessage("onServicesDiscovered(" + gatt.getDevice().getAddress() + ").");
                    // Cleared so a repeated discovery does not keep stale entries.
                    mCharacteristics.clear();
                    // The local copy tracks this pass's choice; the Fifo field also carries it to
                    // other methods.
                    BluetoothGattCharacteristic fifo = null;

                    // detect old or long mode characteristic
                    for (BluetoothGattService gs : gatt.getServices()) {
                        for (BluetoothGattCharacteristic mChar : gs.getCharacteristics()) {
                            LogMessage("onServicesDiscovered(" + gatt.getDevice().getAddress() + "), getCharacteristic: " + mChar.getUuid());
                            // Only characteristics that can notify are considered as the FIFO or
                            // get a descriptor write.
                            if ((mChar.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == BluetoothGattCharacteristic.PROPERTY_NOTIFY) {
                                // Local notification is turned on for every notifying
                                // characteristic, even the long one that is then skipped.
                                gatt.setCharacteristicNotification(mChar, true);
                                // Skipped characteristics are not stored, so they cannot be read
                                // or written by UUID.
                                if (!supportsCodedPHY && EL_SERVICE_SUPPORT_LONG.equals(mChar.getUuid())) {
                                    continue; // long characteristic is only used with coded PHY support
                                }
                                // The long characteristic wins even if a short one was chosen
                                // earlier in the loop. The short one keeps its descriptor write
                                // but is not stored.
                                if (supportsCodedPHY && EL_SERVICE_SUPPORT_LONG.equals(mChar.getUuid())) {
                                    enableNotification(gatt, mChar);
                                    Fifo = mChar;
                                    fifoSize = MTU_CODED_PHY;
                                    fifo = mChar;
                                    continue;
                                } else if (fifo == null && (EL_SERVICE_SUPPORT.equals(mChar.getUuid())
                                        || TPI_RESULT_DATA.equals(mChar.getUuid()))) {
                                    // The first short match becomes the FIFO. Later short matches
                                    // fall through to the plain branch, because fifo is no longer
                                    // null.
                                    enableNotification(gatt, mChar);
                                    Fifo = mChar;
                                    fifoSize = MTU;
                                    fifo = mChar;
                                    continue;
                                } else {
                                    // Other notifying characteristics also get a descriptor write
                                    // queued and are stored below.
                                    enableNotification(gatt, mChar);
                                }
                            }
                            mCharacteristics.put(mChar.getUuid().toString(), mChar);
                        }
                    }
                    // The chosen FIFO is added once, after the loop, because the chosen branches
                    // skip the put.
                    if (fifo != null) {
                        mCharacteristics.put(fifo.getUuid().toString(), fifo);
                    }
                    // Queue order: all descriptor writes, then the MTU request if needed, then the
                    // connected report. The app is told only once those requests have finished.
                    if (Fifo != null) {
                        if (supportsCodedPHY) {
                            /*
                             * Request the larger MTU for coded PHY
                             */
                            AddOperation(new LEOperation() {
                                @Override
                                void run() {
                                    // busy holds the queue until onMtuChanged arrives. A refused
                                    // request clears it at once.
                                    busy = true;
                                    if (!gatt.requestMtu(MTU_CODED_PHY)) {
                                        busy = false;
                                    }
                                }

                                @Override
                                public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
                                    busy = false;
                                    // On success fifoSize stays MTU_CODED_PHY, whatever MTU value
                                    // the callback reports.
                                    if (status == BluetoothGatt.GATT_SUCCESS) {
                                        LogMessage("OnMtuChanged: MTU = " + mtu);
                                    } else {
                                        ErrorMessage("(" + status + ") Failed to request MTU " + MTU_CODED_PHY + ". Reverting to: " + mtu);
                                        // Example: if the request fails and the callback reports
                                        // 23, writes are cut into 23-byte pieces.
                                        fifoSize = mtu;
                                    }
                                }
                            });
                        }

                        // This operation never sets busy. NextOperation finishes with it as soon
                        // as run returns, and the message goes out when the posted Runnable runs.
                        AddOperation(new LEOperation() {
                            @Override
                            void run() {
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        LogMessage("OnPeripheralConnected " + gatt.getDevice().getAddress());
                                        // Reads the address from the Gatt field, which holds the
                                        // same client that connect() stored.
                                        String mac = Gatt.getDevice().getAddress();
                                        SendMessageToBTLEInterface("OnPeripheralConnected", mac);
                                        if (stopScanDuringConnect) {
                                            bAppIsConnecting = false;
                                            evalScanFSM();
                                        }
                                    }
                                });
                            }
                        });
                        // Starts the first descriptor write. Each completion callback calls
                        // NextOperation again.
                        NextOperation();
                    } else {
                        // Drops the queued descriptor writes so nothing runs on a link that is
                        // being closed.
                        Operations.clear();
                        ErrorMessage("no fifo found...");
                        // Removing the entry first means the coming disconnect callback finds Fifo
                        // null and RemoveGatt false, so the app gets just this one failure
                        // message.
                        RemoveGatt(BTDeviceInfo.this);
                        gatt.disconnect();

                        String mac = gatt.getDevice().getAddress();
                        LogMessage("OnPeripheralConnectFail( " + mac + " )");
                        SendMessageToBTLEInterface("OnPeripheralConnectFail", mac);
                        if (stopScanDuringConnect) {
                            bAppIsConnecting = false;
                            evalScanFSM();
                        }
                    }
                }
            });
        }

        /**
         * Queues a write of the enable value to the characteristic's client configuration
         * descriptor. busy stays set until onDescriptorWrite.
         */
        private void enableNotification(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            final BluetoothGattDescriptor desc = characteristic
                    .getDescriptor(BT_CLIENTCONFIG);
            // descriptor write is queued as operation
            AddOperation(new LEOperation() {
                @Override
                void run() {
                    busy = true;
                    // The value is set when the operation runs, just before the write.
                    desc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    if (!gatt.writeDescriptor(desc)) {
                        ErrorMessage("writeDescriptor failed");
                        busy = false;
                    }
                }

                @Override
                public void onDescriptorWrite(BluetoothGatt gatt,
                                              BluetoothGattDescriptor descriptor, int status) {
                    busy = false;
                }
            });
        }

        /**
         * Forwards the MTU result to the current operation, then tries to continue the queue.
         */
        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // current can be null only before the first operation has ever run.
                    if (current != null) {
                        current.onMtuChanged(gatt, mtu, status);
                    }
                    NextOperation();
                }
            });
        }

        /**
         * Failed reads are logged here; the operation's handler still runs and reports whatever
         * value is present.
         */
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        LogMessage("onCharacteristicRead: "
                                + (status == BluetoothGatt.GATT_SUCCESS ? "GATT_SUCCESS"
                                : "GATT_FAILURE") + " ( " + status + " )" + "on " + gatt.getDevice().getAddress());
                    }
                    if (current != null) {
                        current.onCharacteristicRead(gatt, characteristic, status);
                    }
                    NextOperation();
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        LogMessage("onCharacteristicWrite: "
                                + (status == BluetoothGatt.GATT_SUCCESS ? "GATT_SUCCESS"
                                : "GATT_FAILURE") + " ( " + status + " )" + "on " + gatt.getDevice().getAddress());
                    }
                    if (current != null) {
                        current.onCharacteristicWrite(gatt, characteristic, status);
                    }
                    NextOperation();
                }
            });
        }

        /**
         * Runs on the Bluetooth callback thread, not the worker, and needs no queue step because
         * notifications are not requests.
         */
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            // Notifications arrive only for characteristics whose client configuration descriptor
            // was written in onServicesDiscovered.
            ReportData(gatt, characteristic);
        }

        /**
         * Builds the address, then the 36-character UUID string, then the value in hex. These
         * fixed widths let the receiver split the payload.
         */
        private void ReportData(BluetoothGatt gatt,
                                BluetoothGattCharacteristic characteristic) {
            if (characteristic == null) {
                return;
            }
            if (characteristic.getValue() == null) {
                return;
            }
            // Empty values produce no message.
            if (characteristic.getValue().length > 0) {
                StringBuilder sb = new StringBuilder();
                sb.append(gatt.getDevice().getAddress());
                sb.append(characteristic.getUuid().toString());
                for (byte b : characteristic.getValue()) {
                    // Shifting the signed byte and masking keeps only the nibble. Example: 0xA5 is
                    // -91; -91 >> 4 is -6, and -6 & 0x0F is 10, so 'a'. Then 0xA5 & 0x0F is 5, so
                    // '5', giving "a5".
                    sb.append(HEX_CHARS[(b >> 4) & 0x0F]);
                    sb.append(HEX_CHARS[b & 0x0F]);
                }
                // Example: "OnPeripheralData:AA:BB:CC:DD:EE:FF" followed by the UUID and "a5" for
                // a one-byte value.
                SendMessageToBTLEInterface("OnPeripheralData", sb.toString());
            }
        }

        /**
         * Completes the descriptor write that enableNotification queued, then starts the next
         * operation.
         */
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt,
                                      BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    LogMessage("onDescriptorWrite: "
                            + (status == BluetoothGatt.GATT_SUCCESS ? "GATT_SUCCESS"
                            : "GATT_FAILURE"));
                    if (current != null) {
                        current.onDescriptorWrite(gatt, descriptor, status);
                    }
                    NextOperation();
                }
            });
        }

        /**
         * Forwarded like the other callbacks. An operation that does not override this handler
         * only logs an error.
         */
        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            super.onReliableWriteCompleted(gatt, status);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    LogMessage("onReliableWriteCompleted: "
                            + (status == BluetoothGatt.GATT_SUCCESS ? "GATT_SUCCESS"
                            : "GATT_FAILURE"));
                    if (current != null) {
                        current.onReliableWriteCompleted(gatt, status);
                    }
                    NextOperation();
                }
            });
        }

        /**
         * Only queues the operation. Callers must then call NextOperation, or the operation never
         * starts.
         */
        private synchronized void AddOperation(LEOperation leOperation) {
            Operations.add(leOperation);
        }

        /**
         * Synchronized on this device. Called from worker-thread Runnables, so operation runs stay
         * in order.
         */
        private synchronized void NextOperation() {
            // Runs operations until one sets busy or the queue is empty. Example: queue
            // [descriptor write, descriptor write, connected report]. The first write sets busy
            // and the loop stops; its callback clears busy and calls this again, which runs the
            // second write, and so on.
            while (!busy && !Operations.isEmpty()) {
                current = Operations.remove();
                current.run();
            }
            // Each pass re-evaluates the scanner, since this device's busy flag may have just
            // changed. This is how a PendingStop blocked by busy later reaches Inactive.
            evalScanFSM();
        }

    }


    /**
     * PendingStop keeps the scanner running until stopTask fires. Inactive is the only state
     * entered by stopping the scan.
     */
    enum ScanState {
        Inactive,
        Scanning,
        PendingStop
    }

    /**
     * One queued GATT step. run() starts it, and the device's GATT callback is passed to the
     * current operation's matching method. An operation that sets busy must clear it in the
     * handler for the callback its request produces, and at once when the request is refused, or
     * this device's queue stops. The defaults only log an error, which shows a callback arrived
     * for an operation that did not expect it.
     */
    class LEOperation {

        /**
         * An operation that leaves busy false counts as finished when run returns, and
         * NextOperation moves on at once.
         */
        void run() {
        }

        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {
            ErrorMessage("onCharacteristicWrite, but no handler is implemented");
        }

        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status) {
            ErrorMessage("onCharacteristicRead, but no handler is implemented");
        }

        public void onDescriptorWrite(BluetoothGatt gatt,
                                      BluetoothGattDescriptor descriptor, int status) {
            ErrorMessage("onDescriptorWrite, but no handler is implemented");
        }

        public void onReliableWriteCompleted(BluetoothGatt gatt,
                                             int status) {
            ErrorMessage("onReliableWriteCompleted, but no handler is implemented");
        }

        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            ErrorMessage("onMtuChanged, but no handler is implemented");
        }
    }
}
