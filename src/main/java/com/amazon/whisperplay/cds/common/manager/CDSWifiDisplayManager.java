package com.amazon.whisperplay.cds.common.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.amazon.whisperlink.util.WPDeviceUtil;
import com.amazon.whisperplay.cds.common.util.P2pWfdDeviceInfo;
import com.amazon.whisperplay.cds.util.CDSUtils;
import com.amazon.whisperplay.cds.common.util.WfdUtil;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A CDSWifiDisplayManager manages device discovery, connection and session
 * functionality for the WifiDisplay technology (P2P framework) It maintains a
 * list of nearby devices and controls availability of that list
 */
public abstract class CDSWifiDisplayManager implements WifiDisplayConnectionProgressListener {

    /** Standard timeout for a discovery process */
    protected static final long DISCOVERY_TIMEOUT = 10000;

    /** Standard timeout for a connection process */
    protected static final long CONNECT_TIMEOUT = 30000;

    /** Timeout for attempting to discover a peer before connecting */
    protected static final long DISCOVER_FOR_CONNECT_TIMEOUT = 30000;

    /** Standard number of retries for an arp request send attempt */
    protected static final int ARP_RETRIES = 8;

    /** Error indicator for integer args */
    public static final int ERROR_ARG = -1;

    /** A string identifying the P2P network type */
    protected static final String NETWORK_P2P = "P2P";

    /** Port for session management */
    protected static int SESSION_MGMT_CONTROL_PORT = 7236;

    /**
     * A placeholder value indicating that a backchannel discovery
     * process that resulted in a DISCONNECTED status update was manually
     * canceled, not timed out
     */
    protected static final int BACKCHANNEL_DISCOVERY_CANCELLED = 15;

    /** Frequency above which the device operates in the 5GHz band. */
    protected static final int FIVE_G_FREQUENCY_START = 4915;

    /** The tag for logging calls */
    private static final String TAG = "CDSWifiDisplayManager";

    /** The default go intent */
    protected static final int DEFAULT_GO_INTENT = 14;

    /** The default device type that should be registered for this device */
    protected int mDefaultDeviceType = 0;

    /** The tracking for type of startup this device did - normal or recovry */
    protected StartupState mStartingState = StartupState.NORMAL;

    /**
     * Values that indicate how the device is set up at launch - normal or some
     * type of recover
     */
    protected enum StartupState {
        /**
         * NORMAL becomes RECOVERING when startRecovering finds a connection, then RECOVERED after
         * a peer list or a disconnect. sendRecoverEvent returns it to NORMAL.
         */
        NORMAL, RECOVERING, RECOVERED
    }

    /** Standard android Context reference */
    protected Context mContext;

    /**
     * The P2P Manager maintains list of available devices and handles
     * connection management with peers
     */
    protected WifiP2pManager mP2pManager;

    /**
     * Thread in which background operations should all run, to prevent blocking
     * the calling thread, potentially on the main thread
     */
    protected HandlerThread mProcess;

    /**
     * Broadcast Receiver for P2P events from the android stack
     */
    protected BroadcastReceiver mReceiver = new Receiver();

    /**
     * Device info object of the device this library runs on
     */
    protected WifiP2pDevice mThisDevice;

    /**
     * Device info object of the peer we are currently connected to.
     */
    protected WifiP2pDevice mConnectedDev;

    /** Context Channel needed for communication with the P2P stack */
    protected WifiP2pManager.Channel mChannel;

    /** Object passed to handlers to allow thread locking */
    protected final Object mConnectionInfoLock = new Object();

    /** Desired Connection-Sink */
    protected WifiP2pDevice mDesiredTarget;

    /**
     * The time at which a discovery target was set. Used for the case where
     * session launching happens before discovery can start.
     */
    protected long mDiscoverIntentTimestamp;

    /**
     * Address waited for by connectWhenDiscovered. It is null when no discovered-then-connect is
     * pending.
     */
    protected String mDiscoveryTarget;

    /**
     * Keyed by deviceAddress. It holds only peers with WFD info whose type is not 4, and it is
     * rebuilt on every peer list.
     */
    protected Map<String, WifiP2pDevice> mDeviceMap = Collections
            .synchronizedMap(new HashMap<String, WifiP2pDevice>());

    /** WifiManager instance */
    protected WifiManager mWifiManager;

    /**
     * The active access point the WiFi driver is currently communicating with.
     */
    protected int mActiveAP;

    /** Start intention used in connect retries */
    protected SessionIntention mIntention = SessionIntention.IDLE;

    /** Counter for connect retry attempts */
    protected int mConnectAttemptCount;

    /**
     * Number of times to attempt a connection, should it not work initially
     */
    protected int mMaxRetries;

    /** The list of listeners for connection progress updates */
    protected List<WifiDisplayConnectionProgressListener> mConnectProgListeners =
            new CopyOnWriteArrayList<WifiDisplayConnectionProgressListener>();

    /** Whether P2P peer discovery is currently running */
    protected volatile boolean mScanning;

    /** Indication if this device is currently connected on a P2P interface */
    protected volatile boolean mP2pConnected;

    /** The handler used to execute things on the background thread */
    protected ManagerEventHandler mEventHandler;

    /** Object holding P2P framework connection info */
    protected WifiP2pInfo mConnectionInfo;

    /**
     * Initialize the wifi manager using the default device type.
     *
     * @param context The android context to which this WifiDisplayManager is
     *            bound. It should be the same Context that the
     *            WifiDisplayService is bound to
     */
    synchronized public void initialize(Context context) {
        initialize(context, mDefaultDeviceType);
    }

    /**
     * Initialize the wifi manager
     *
     * @param context The android context to which this WifiDisplayManager is
     *            bound. It should be the same Context that the
     *            WifiDisplayService is bound to
     * @param type The Wfd device type we will register as.
     */
    synchronized public void initialize(Context context, int type) {
        Log.i(TAG, "Initializing CDSWifiDisplayManager");
        mDefaultDeviceType = type;
        mContext = context;
        mProcess = new HandlerThread("CDSWifiDisplayManager");
        mProcess.start();
        // The handler and its thread must exist before the channel and the receiver, which both
        // use its looper.
        mEventHandler = new ManagerEventHandler(this, mProcess.getLooper());

        mWifiManager = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
        mP2pManager = (WifiP2pManager) mContext.getSystemService(Context.WIFI_P2P_SERVICE);
        // Because the channel is bound to mProcess's looper, every ActionListener and request
        // callback in this class also runs on that background thread. No channel-loss listener is
        // registered.
        mChannel = mP2pManager.initialize(mContext, mProcess.getLooper(), null);
        Log.d(TAG, "Created WiFiP2pManager");

        // Needs mP2pManager and mChannel, so it must come after both are created. The result is
        // only logged.
        setLocalDeviceType(true, mDefaultDeviceType);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION);
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        // Passing mEventHandler as the scheduler makes onReceive run on mProcess. Broadcasts,
        // handler messages and P2P channel callbacks therefore all run one at a time on the same
        // thread, and fields shared among them are not locked against each other.
        mContext.registerReceiver(mReceiver, intentFilter, null, mEventHandler);

        // Seeds the connected flag from the current state rather than waiting for the first
        // connection broadcast.
        NetworkInfo ni = getP2pNetworkInfo();
        if (ni != null)
            mP2pConnected = ni.isConnected();
    }

    /**
     * Cleanup the wifi manager. It should be called when the
     * WhisperPlay-Service is shutting down.
     */
    synchronized public void cleanup() {
        // A null context means initialize never ran, so there is nothing to unregister.
        if (mContext == null) {
            return;
        }
        mContext.unregisterReceiver(mReceiver);
        mProcess.quit();
        mProcess = null;
    }

    /**
     * @return WifiP2pDevice describing this device.
     */
    public WifiP2pDevice getLocalWfdDevice() {
        return mThisDevice;
    }

    /**
     * Get the android Context of this library
     *
     * @return the Context used to initialize this library
     */
    public Context getContext() {
        return mContext;
    }

    /**
     * Retrieve the WifiP2pDevice object associated with the given MAC address
     * from the currently maintained list.
     *
     * @param macAddress MAC address of the device to retrieve
     * @return The matching WifiP2pDevice object.
     */
    public WifiP2pDevice getDevice(String macAddress) {
        // Returns null for unknown peers and for peers the map leaves out.
        return mDeviceMap.get(macAddress);
    }

    /**
     * Set the device type we should report to the P2P system for this device
     *
     * @param isAvail whether this device is available for a session or not
     * @param type The WFD Specification compatible device type code
     */
    public void setLocalDeviceType(boolean isAvail, int type) {
        Log.d(TAG, "Setting local device type to " + type + " and availability to " + isAvail);
        P2pWfdDeviceInfo wfdInfo = new P2pWfdDeviceInfo();
        wfdInfo.setDeviceType(type);
        wfdInfo.setIsCoupledSinkSupportedBySink(false);
        wfdInfo.setIsCoupledSinkSupportedBySource(false);
        wfdInfo.setIsContentProtectionSupported(false);
        wfdInfo.setIsAudioUnspportedAtPrimarySink(false);
        wfdInfo.setIsServiceDiscoverySupported(false);
        wfdInfo.setIsTDLSPersistentGroupIntended(false);
        wfdInfo.setIsTDLSReInvokePersistentGroupReq(false);
        wfdInfo.setIsTimeSynchronizationSupported(false);
        wfdInfo.setPreferredConnectivityTdls(false);
        // This static is not final, so a new value only takes effect on the next call here.
        wfdInfo.setSessionMgmtCtrlPort(SESSION_MGMT_CONTROL_PORT);
        wfdInfo.setMaxThroughput(0);
        wfdInfo.setIsAvailableForSession(isAvail);

        WfdUtil.setWfdInfo(mP2pManager, mChannel, wfdInfo, new WifiP2pManager.ActionListener() {

            @Override
            public void onFailure(int reason) {
                Log.e(TAG, "WFP2P Failure to update local device type, reason=" + reason);

            }

            @Override
            public void onSuccess() {
                Log.i(TAG, "WFP2P Updated device type");
            }
        });
    }

    /**
     * Add a Listener to the list to receive connection progress updates via
     * callback methods.
     * 
     * @param listener Instance of a listener. If the same listener is added
     *            twice, there will be no effect and no error
     */
    public void addListener(WifiDisplayConnectionProgressListener listener) {
        // Duplicates are detected with equals.
        if (!mConnectProgListeners.contains(listener)) {
            mConnectProgListeners.add(listener);
        }
    }

    /**
     * Remove a Listener from the list of those that receive connection progress
     * updates via callback methods.
     *
     * @param listener Instance of a listener. If the same listener was never
     *            added, there will be no effect, just as though no listener was
     *            removed.
     */
    public void removeListener(WifiDisplayConnectionProgressListener listener) {
        mConnectProgListeners.remove(listener);
    }

    /**
     * Is the P2P system currently scanning for devices (as far as we know)
     *
     * @return true if we know it to be scanning, false otherwise
     */
    public boolean isScanning() {
        return mScanning;
    }

    @Override
    public void onStatusChange(WifiP2pDevice dev, Status status, int addlInfo) {
        // The status is re-posted so that listeners are called on the background thread. The
        // ordinal travels in arg1 and is turned back into a Status by MSG_SEND_STATUS.
        mEventHandler.quickPost(ManagerEventHandler.MSG_SEND_STATUS, status.ordinal(), addlInfo,
                dev);
    }

    @Override
    public void onRecover(WifiP2pDevice dev, Status status) {
        // nothing to do
    }

    /**
     * Initiate an automated disconnection from the currently connected WFD
     * device
     */
    public void disconnect() {
        // Because this is queued, it runs after any connect request that was posted earlier.
        mEventHandler.quickPost(ManagerEventHandler.MSG_ORDERLY_DISCONNECT);
    }

    // Public, but not APIs, these may be used by subclasses.
    /**
     * Does this device support standby?
     *
     * @return True if standby is supported, false otherwise.
     */
    public abstract boolean supportsStandby();

    /**
     * Check whether a connection is currently ongoing.
     *
     * @return True if a connection is ongoing, false otherwise
     */
    protected abstract boolean checkForOngoingConnection();

    /**
     * Handle a connection to the given device having been made.
     *
     */
    protected abstract boolean handleConnectedEvent(WifiP2pDevice dev);

    /**
     * Pause / Un-pause the active session. Should maintain the connection to
     * the sink and receive call backs from the service.
     */
    public abstract void pauseSession();
    public abstract void resumeSession();

    /**
     * End the active session.
     */
    public abstract void endSession();

    /**
     * @return True if this device acts as a sink, false otherwise.
     */
    public abstract boolean isSinkEnabled();

    /**
     * @return the WifiP2pInfo associated with the current P2P connection
     */
    public WifiP2pInfo getConnectionInfo() {
        synchronized (mConnectionInfoLock) {
            return mConnectionInfo;
        }
    }

    /**
     * Request a connection to a WhisperPlay peer once it has been discovered.
     * 
     * @param sinkMacAddr MAC address of the sink to connect to
     * @param maxAttempts Number of times to perform discovery process to find
     *            the peer with the given mac address
     */
    public void connectWhenDiscovered(String sinkMacAddr, int maxAttempts) {
        // The null check runs here so the exception reaches the caller, not the handler thread.
        // maxAttempts travels in arg1.
        if (sinkMacAddr == null) {
            throw new NullPointerException("sinkMacAddr");
        }
        mEventHandler.quickPost(ManagerEventHandler.MSG_CONNECT_WHENDISC, maxAttempts, 0,
                sinkMacAddr);
    }

    /**
     * Request a connection to a WhisperPlay peer - must be discovered already.
     *
     * @param sinkMacAddr MAC address of the sink to connect to
     * @param maxAttempts Number of times to perform discovery process to find
     *            the peer with the given mac address
     */
    public void connectAndMirror(String sinkMacAddr, int maxAttempts) {
        if (sinkMacAddr == null) {
            throw new NullPointerException("sinkMacAddr");
        }
        mEventHandler.quickPost(ManagerEventHandler.MSG_CONNECT_IMM, maxAttempts, 0, sinkMacAddr);
    }

    /**
     * Calls connect on the P2P framework and sets the intention to
     * STARTING_CONNECTION
     */
    protected void callConnect() {
        if (mDesiredTarget != null) {
            WifiP2pConfig config = new WifiP2pConfig();
            config.deviceAddress = mDesiredTarget.deviceAddress;
            config.wps.setup = WpsInfo.PBC;
            // groupOwnerIntent ranges from 0 to 15. At 14 this side strongly asks to become group
            // owner.
            config.groupOwnerIntent = DEFAULT_GO_INTENT;
            mP2pManager.connect(mChannel, config, new WifiP2pManager.ActionListener() {

                @Override
                public void onSuccess() {
                    Log.i(TAG, "WFP2P connect called");
                    mIntention = SessionIntention.STARTING_CONNECTION;
                    // We need to set the connected device so it can be cleaned
                    // up later if we cannot connect
                    setConnectedDev(mDesiredTarget);

                    // advertise this device as unavailable while connecting
                    mEventHandler.quickPost(ManagerEventHandler.MSG_SET_DEV_TYPE, 0);

                    // setting a timeout so that we don't wait for an unknown
                    // amount of time for the connection to complete.
                    Message abortConnection = mEventHandler.obtainMessage(ManagerEventHandler.MSG_CONNECT_TIMED_OUT);
                    if (abortConnection != null) {
                        Log.d(TAG, "setting connection timeout for " + CONNECT_TIMEOUT + "ms");
                        mEventHandler.sendMessageDelayed(abortConnection, CONNECT_TIMEOUT);
                    }
                }

                @Override
                public void onFailure(int reason) {
                    Log.w(TAG, "connect failed, reason=" + reason);

                    // The user still needs to be notified that a failure
                    // occurred
                    sendStatusUpdates(mDesiredTarget, Status.FAILED, reason);
                    // These failures mean we don't try to connect again, so we
                    // null out the desired target
                    mDesiredTarget = null;
                }
            });
        }
    }

    /**
     * Handle an orderly disconnect request, depending on the current session
     * intention.
     */
    protected void disconnectInternal() {
        Log.i(TAG, "WFP2P Disconnect Called");
        // Depending on our current intention, handle the connect call
        // differently.
        SessionIntention origIntention = mIntention;
        mIntention = SessionIntention.STOPPING;
        mDiscoverIntentTimestamp = 0; // clear any discover-to-connect we have
        if (origIntention == SessionIntention.DISCOVERING) {
            // No peer with the right mac has been found but as we are in the
            // aftermath of connectWhenDiscovered we still need to let the app
            // know that it didn't succeed and we also need to clear out the
            // discovery target.
            Log.d(TAG,
                    "Disconnect while DISCOVERING -- posting DISCONNECTED status");
            // BACKCHANNEL_DISCOVERY_CANCELLED in arg2 makes MSG_HANDLE_STATUS report the discovery
            // target address and then clear that target.
            mEventHandler.quickPost(ManagerEventHandler.MSG_HANDLE_STATUS,
                    Status.DISCONNECTED.ordinal(), BACKCHANNEL_DISCOVERY_CANCELLED);
        } else if (origIntention == SessionIntention.STARTING_CONNECTION) {
            Log.d(TAG,
                    "Disconnect while STARTING_CONNECTION -- calling cancel");
            mP2pManager.cancelConnect(mChannel, new WifiP2pManager.ActionListener() {

                @Override
                public void onSuccess() {
                    // If the cancel succeeded, clear the discovery target and report the disconnect.
                    mDiscoveryTarget = null;
                    mEventHandler.quickPost(ManagerEventHandler.MSG_HANDLE_STATUS,
                            Status.DISCONNECTED.ordinal(), 0);
                    Log.d(TAG, "WFP2P Canceled Connect - Teardown not needed");
                }

                @Override
                public void onFailure(int reason) {
                    // If cancelConnect fails, this falls back to a full teardown. That teardown
                    // only happens if callConnect had already recorded a connected device.
                    Log.w(TAG, "WFP2P Cancel Connection failed, try forcing...");
                    mEventHandler.quickPost(ManagerEventHandler.MSG_FORCE_DISCONNECT);
                }
            });
        } else {
            Log.d(TAG,
                    "Disconnect in standard case -- disconnect");
            mEventHandler.quickPost(ManagerEventHandler.MSG_FORCE_DISCONNECT);
        }

    }

    /**
     * This method handles a connectWhenDiscover call from the API. If a peer
     * with the matching mac is already known, the connection is started right
     * away; otherwise discovery is started and the connection is made once the
     * peer is found.
     *
     * @param sinkMacAddr MAC address of the sink to connect to
     * @param maxAttempts Number of discover/connection attempts
     */
    protected void connectWhenDiscoveredInternal(String sinkMacAddr, int maxAttempts) {
        Log.i(TAG, "WFP2P ConnectWhenDiscovered Called");

        if (sinkMacAddr == null)
            throw new NullPointerException();

        if (mConnectedDev != null)
            setConnectedDev(null);

        // set the target in any case
        mDiscoveryTarget = sinkMacAddr;
        Log.d(TAG, "Setting discovery target: " + sinkMacAddr);

        mIntention = SessionIntention.DISCOVERING;
        WifiP2pDevice wfdSink = mDeviceMap.get(sinkMacAddr);
        if (wfdSink != null) {
            // In this path the intention stays DISCOVERING until callConnect succeeds and sets
            // STARTING_CONNECTION.
            Log.d(TAG, "connectWhenDiscovered: device is already discovered. calling connectAndMirror.");
            connectAndMirrorInternal(sinkMacAddr, maxAttempts);
        } else {
            // set timestamp that will be used to limit connecting once discovery has started
            mDiscoverIntentTimestamp = System.currentTimeMillis();
            Log.d(TAG, "posting discovery message");
            // mMaxRetries is kept for MSG_PEERS_FOUND, which passes it on when the target peer
            // shows up.
            mMaxRetries = maxAttempts;
            // send status update
            mEventHandler.quickPost(ManagerEventHandler.MSG_HANDLE_STATUS, Status.DISCOVERING.ordinal(), 0);
            // kick off the discovery process - we will be mostly idle until a status update is received
            discoverPeers();
        }
    }

    /**
     * This method handles a connectAndMirror call from the API. If a peer with
     * the matching mac is known, the library initiates the connection. If it is
     * not known, an IllegalArgumentException is thrown.
     *
     * @param sinkMacAddr
     * @param maxAttempts
     */
    protected void connectAndMirrorInternal(String sinkMacAddr, int maxAttempts) {
        Log.i(TAG, "WFP2P ConnectAndMirror Called");
        if (mConnectedDev != null)
            setConnectedDev(null);

        // clear any discover-to-connect we have
        mDiscoverIntentTimestamp = 0;
        // Clearing the target stops a later peer list from starting a second connection to the
        // same peer.
        if (mDiscoveryTarget != null) {
            Log.d(TAG, "connectAndMirror: clearing discovery target");
            mDiscoveryTarget = null;
        }
        // Only peers in the current map can be connected to. Unknown addresses throw; when this is
        // reached through connectAndMirror, the handler reports the throw as FAILED for the address.
        mDesiredTarget = mDeviceMap.get(sinkMacAddr);
        if (mDesiredTarget == null)
            throw new IllegalArgumentException("Sink device not WhisperCast Peer:" + sinkMacAddr);

        mMaxRetries = maxAttempts;
        mConnectAttemptCount = 0;
        callConnect();
    }

    /**
     * Using the given mac address, find the device on the other side of the P2P
     * connection, returns it if in list
     *
     * @param macAddr The mac address whose associated device is to be returned
     * @return null if not found, otherwise the WifiP2pDevice object of the
     *         connected device
     */
    protected WifiP2pDevice findConnectedDevice(String macAddr) {
        // Iterating a synchronized map requires holding its lock by hand. The first entry that
        // matches exactly or differs by one bit wins, in no particular order.
        synchronized (mDeviceMap) {
            for (Map.Entry<String, WifiP2pDevice> entry : mDeviceMap.entrySet()) {
                // Also accept MAC addresses that differ by a single bit
                if (entry.getKey().equals(macAddr) || WPDeviceUtil.diffByOneBit(macAddr, entry.getKey())) {
                    return entry.getValue();
                }
            }
        }
        return null;
    }

    /**
     * Retrieve the network info of the P2P network type.
     *
     * @return the P2P network info, or null if none is found
     */
    protected NetworkInfo getP2pNetworkInfo() {
        ConnectivityManager cm = (ConnectivityManager)mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] niList = cm.getAllNetworkInfo();
        for (NetworkInfo info : niList) {
            if (info.getTypeName().contains(NETWORK_P2P))
                return info;
        }
        return null;
    }

    /**
     * Propagates status change up to all listeners.
     *
     * @param status
     */
    protected void sendStatusUpdates(WifiP2pDevice dev, Status status, int addlInfo) {
        // Listeners are called on the calling thread, in the order they were added.
        for (WifiDisplayConnectionProgressListener listener : mConnectProgListeners) {
            listener.onStatusChange(dev, status, addlInfo);
        }
    }

    /**
     * Initiate discovery of WifiP2P peers
     */
    protected void discoverPeers() {
        // Only discover while not connected
        if (!isConnected()) {
            // The result arrives through the discovery-changed and peers-changed broadcasts. A
            // failure is only logged.
            Log.i(TAG, "WFP2P discoverPeers called");
            mP2pManager.discoverPeers(mChannel, new WifiP2pManager.ActionListener() {

                @Override
                public void onSuccess() {
                    Log.d(TAG, "WFP2P discovery succeeded");
                }

                @Override
                public void onFailure(int reason) {
                    Log.e(TAG, "WFP2P discovery failed. Reason: " + reason);
                }
            });
        }
    }

    /**
     * Starts recovering an existing P2P connection if one is present;
     * otherwise resets the connection state and starts discovery.
     */
    protected void startRecovering() {
        if (isConnected()) {
            Log.d(TAG, "startRecovering: Starting recovery");
            // Step 1 get connection info
            mP2pManager.requestConnectionInfo(mChannel, new WifiP2pManager.ConnectionInfoListener() {

                @Override
                public void onConnectionInfoAvailable(WifiP2pInfo info) {
                    Log.d(TAG, "got connection info");
                    setConnectionInfo(info);
                }
            });

            // The state must be RECOVERING before the peer list reaches MSG_PEERS_FOUND; that
            // handler then re-resolves the connected device. A disconnect during this state ends
            // the recovery without notifying listeners.
            mStartingState = StartupState.RECOVERING;
            Log.d(TAG, "startRecovering: Try to get connected peer");
            // Step 2 Retrieve a device list so we can determine which peer we
            // were connected to
            mP2pManager.requestPeers(mChannel, new WifiP2pManager.PeerListListener() {

                @Override
                public void onPeersAvailable(WifiP2pDeviceList list) {
                    Log.d(TAG, "startRecovering: Got connected peer (list)");
                    Message msg = mEventHandler.obtainMessage(ManagerEventHandler.MSG_PEERS_FOUND,
                            list);
                    mEventHandler.sendMessage(msg);
                }
            });
        } else {
            setConnectedDev(null);
            mStartingState = StartupState.NORMAL;
            discoverPeers();
        }
    }

    /**
     * Marks the recovery process as finished.
     */
    protected void finishRecovering(boolean isConnected) {
        // NORMAL is left as it is, so a recovery that was never started cannot be marked finished.
        if (mStartingState != StartupState.NORMAL) {
            Log.d(TAG, "finishRecovering: Finished recovering");
            mStartingState = StartupState.RECOVERED;
        }
    }

    /**
     * Informs all listeners of the recovery result and returns to the normal
     * startup state.
     */
    protected void sendRecoverEvent(Status status) {
        for (WifiDisplayConnectionProgressListener listener : mConnectProgListeners) {
            listener.onRecover(getConnectedDev(), status);
        }
        // Listeners are notified before the state returns to NORMAL.
        mStartingState = StartupState.NORMAL;
    }

    /**
     * Tear down the current P2P group and make this device available again.
     */
    protected void handleTeardown() {
        Log.i(TAG, "HandleTeardown Called");
        mEventHandler.quickPost(ManagerEventHandler.MSG_HANDLE_STATUS, Status.TEARDOWN.ordinal(),
                0);
        // The device is advertised as available again before the group removal finishes.
        setLocalDeviceType(true, mDefaultDeviceType);
        mP2pManager.removeGroup(mChannel, new WifiP2pManager.ActionListener() {

            @Override
            public void onSuccess() {
                Log.i(TAG, "removeGroup request succeeded");

            }

            @Override
            public void onFailure(int reason) {
                Log.w(TAG, "Failure in removeGroup request. reason: " + reason);
                // When removeGroup fails no disconnect broadcast may follow. The current network
                // state decides the outcome: if still connected, FAILED is reported; if not,
                // MSG_DISCONNECTED is posted directly.
                boolean isP2pConnected = false;
                NetworkInfo ni = getP2pNetworkInfo();
                if (ni != null) {
                    isP2pConnected = ni.isConnected();
                }
                if (isP2pConnected) {
                    mEventHandler.quickPost(ManagerEventHandler.MSG_HANDLE_STATUS,
                            Status.FAILED.ordinal(), 2);
                } else {
                    mEventHandler.quickPost(ManagerEventHandler.MSG_DISCONNECTED);
                }
            }
        });
        // at this point, the code continues in connectionChanged
    }

    /**
     * Gets the WifiP2P device that we are currently connected to
     */
    protected WifiP2pDevice getConnectedDev() {
        synchronized (mConnectionInfoLock) {
            return mConnectedDev;
        }
    }

    protected void setConnectedDev(WifiP2pDevice dev) {
        synchronized (mConnectionInfoLock) {
            mConnectedDev = dev;
        }
    }

    protected void setConnectionInfo(WifiP2pInfo info) {
        synchronized (mConnectionInfoLock) {
            mConnectionInfo = info;
        }
    }

    /**
     * Clears the connected device and the connection info.
     */
    protected void clearConnectedDeviceData() {
        synchronized (mConnectionInfoLock) {
            mConnectedDev = null;
            mConnectionInfo = null;
        }
    }

    protected boolean isConnected() {
        return mP2pConnected;
    }

    /**
     * This handles a potential event that the underlying connection changed.
     * When we get a confirmation of the connection (CONNECTION_STATE_CHANGE)
     * There is still work to do to get the remote device info before we can
     * start up
     */
    protected void connectionChanged(Context context, Intent intent) {
        Log.i(TAG, "WFP2P Handle connection changed Intent");
        if (mP2pManager == null) {
            // Not initialized yet - ignore the event.
            return;
        }
        NetworkInfo networkInfo = intent
                .getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
        WifiP2pInfo p2pInfo = intent
                .getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO);
        // The connection info is replaced on every broadcast, before the network type is checked.
        setConnectionInfo(p2pInfo);

        boolean wasConnected = mP2pConnected;
        // only interesting if it is P2P
        if (networkInfo.getTypeName().contains(NETWORK_P2P)) {
            mP2pConnected = networkInfo.isConnected();
            Log.d(TAG,
                    "WFP2P P2P Connection Changed, net=" + networkInfo + " p2pinfo=" + p2pInfo);

            // Any P2P connection change, success or failure, ends the wait started in callConnect.
            // The pending MSG_CONNECT_TIMED_OUT is therefore removed before the state is examined.
            if (mEventHandler.hasMessages(ManagerEventHandler.MSG_CONNECT_TIMED_OUT)) {
                Log.d(TAG, "Connection changed -- removing timeout from message queue");
                mEventHandler.removeMessages(ManagerEventHandler.MSG_CONNECT_TIMED_OUT);
            }

            // Only a connected-to-connected event is treated as redundant. Two disconnected events
            // in a row are both processed, and each posts MSG_DISCONNECTED while a connected
            // device is still recorded.
            if ((wasConnected == mP2pConnected) && mP2pConnected) {
                Log.d(TAG, "Redundent connection changed event");
            } else {
                mDesiredTarget = null; // In either case, we don't have a
                                       // desired target anymore.
                if (getConnectedDev() != null) {
                    if (networkInfo.isConnected()) {
                        Log.i(TAG, "WFP2P Connected, about to start session");
                        mEventHandler.quickPost(ManagerEventHandler.MSG_CONNECTED);
                    } else if (networkInfo.getState().equals(NetworkInfo.State.DISCONNECTED)) {
                        Log.i(TAG, "WFP2P Disconnected");
                        mEventHandler.quickPost(ManagerEventHandler.MSG_DISCONNECTED);
                    }
                } else if (networkInfo.isConnected() && isSinkEnabled()) {
                    // A source connected to this sink: find it and start the session.
                    setSourceDeviceForP2pConnection(ARP_RETRIES);
                }
            }
        }
    }

    /**
     * Handles events that come from the custom message queue. This may be
     * something like a command from class derived from this one, for example.
     *
     * @param msg
     * @return true if custom message handled, false otherwise
     */
    protected boolean handleCustomEvents(Message msg) {
        // If we don't subclass this the default behavior is not handling custom messages
        return false;
    }

    /**
     * Handle a disconnected event. If we are currently supposed to be working
     * on a session, inform all listeners of the error.
     * 
     * @param connectedDev
     * @return This method always returns true.
     */
    protected boolean handleDisconnectedEvent(WifiP2pDevice connectedDev) {
        // A disconnect while a connection or session is still starting is reported as FAILED. A
        // disconnect at any other time is reported as a plain DISCONNECTED.
        boolean isUnexpected = ((mIntention == SessionIntention.STARTING_SESSION) || (mIntention == SessionIntention.STARTING_CONNECTION));
        if (mStartingState == StartupState.RECOVERING) {
            finishRecovering(false);
        } else {
            if (isUnexpected) {
                sendStatusUpdates(connectedDev, Status.FAILED, 1);
            } else {
                sendStatusUpdates(connectedDev, Status.DISCONNECTED, 0);
            }
        }
        // The device and the connection info are always cleared, including during recovery.
        clearConnectedDeviceData();
        return true;
    }

    /**
     * A connection was made as a sink with a source device - look up the
     * source and start the session if it is a valid WhisperCast source
     */
    private void setConnectedSourceDevice(String mac) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "WFP2P Connection as Sink made, MacAddr of source device:" + mac);
        } else {
            Log.i(TAG, "WFP2P Connection as Sink made.");
        }
        // A null mac skips the lookup and keeps whatever connected device is already recorded. The
        // session starts only if both a device and connection info are present.
        if (mac != null) {
            setConnectedDev(findConnectedDevice(mac));
            if (getConnectedDev() != null) {
                P2pWfdDeviceInfo devInfo = P2pWfdDeviceInfo.getWfdInfoFor(getConnectedDev());
                // only source (0) and source/primary sink (3) devices are accepted
                if ((devInfo.getDeviceType() != 0)
                        && (devInfo.getDeviceType() != 3)) {
                    // we are not allowed to connect to this device
                    Log.w(TAG, "WFP2P Connected device is not a WhisperCast Source");
                    clearConnectedDeviceData();
                }
            } else {
                Log.i(TAG, "WFP2P Connected device is not a WhisperCast device");
                clearConnectedDeviceData();
            }
        }
        if ((getConnectedDev() != null) && (getConnectionInfo() != null)) {
            mEventHandler.quickPost(ManagerEventHandler.MSG_CONNECTED);
        } else {
            Log.w(TAG, "ConnectedDev is null or no connection info - not starting session");
        }
    }

    /**
     * Find the source device of the current P2P connection. As group owner the
     * source MAC address is looked up via ARP, otherwise the group owner is
     * requested from the P2P framework.
     *
     * @param arpIterations Number of attempts to make if we can't immediately get
     *            the source address.
     */
    protected void setSourceDeviceForP2pConnection(int arpIterations) {
        String mac = null;
        WifiP2pInfo p2pInfo = getConnectionInfo();
        // Missing connection info is treated as group client, so the owner address is requested
        // from the framework.
        if (p2pInfo != null && p2pInfo.isGroupOwner) {
            mac = CDSUtils.getMacForP2pConnection(arpIterations);
            setConnectedSourceDevice(mac);
        } else {
            // Not group owner - we need to get owners mac address using requestGroupinfo
            setSourceDeviceForGroupClient();
        }
    }

    private void setSourceDeviceForGroupClient() {
        mP2pManager.requestGroupInfo(mChannel, new WifiP2pManager.GroupInfoListener() {

            @Override
            public void onGroupInfoAvailable(WifiP2pGroup group) {
                Log.d(TAG, "onGroupInfoAvailable got mac for GO.");
                // No group means the link dropped first: there is no owner to look up.
                setConnectedSourceDevice(group != null ? group.getOwner().deviceAddress : null);
            }
        });
    }

    public static class ManagerEventHandler extends Handler {

        /**
         * The set device type message. field "arg1" is non-zero if this device
         * is available for a session.
         */
        public static final int MSG_SET_DEV_TYPE = 0;

        /** The peer-found event. field "obj" contains the peer list */
        public static final int MSG_PEERS_FOUND = 1;

        /**
         * A connected event. No arguments. This should only be passed to the
         * queue by the EventHandler
         */
        public static final int MSG_CONNECTED = 2;

        /** Message indicating disconnected. */
        public static final int MSG_DISCONNECTED = 3;

        /** Message indicating a status change. arg1 has the new status ordinal */
        public static final int MSG_HANDLE_STATUS = 4;

        /** Message indicating Need to force disconnect from peer. */
        public static final int MSG_FORCE_DISCONNECT = 5;

        /** Command to stop peer discovery. */
        public static final int MSG_STOP_DISC = 6;

        /** Command to start recovery. */
        public static final int MSG_RECOVER = 7;

        /** Message indicating a retry is needed for connect op. */
        public static final int MSG_RETRY_CONNECT = 8;

        /**
         * Connect timed out because a connection did not come in within the
         * allotted time
         */
        public static final int MSG_CONNECT_TIMED_OUT = 9;

        public static final int MSG_SEND_STATUS = 10;

        public static final int MSG_CONNECT_WHENDISC = 11;

        public static final int MSG_CONNECT_IMM = 12;

        public static final int MSG_ORDERLY_DISCONNECT = 13;

        public static final int MSG_PEERS_CHANGED = 14;

        /**
         * All custom messages need to start at this base number or a clash of
         * messages will occur
         */
        public static final int CUSTOM_MSG_START = 15;

        /**
         * Indexed by message code. Codes 0..14 are the built-in messages, codes 15..19 are
         * labelled Sub to Sub+4, and anything higher is logged as Unk.
         */
        private static final String[] MSGS = {
                "SetDev", "GotPeers", "Connected", "Disconnected", "Status",
                "ForceDisconnect", "StopDiscovery", "Recover", "RetryConnect",
                "ConnectTimeOut", "SendStatus", "ConnectWhen", "ConnectNow", "OrderlyDisconnect",
                "PeersChanged",
                "Sub", "Sub+1", "Sub+2", "Sub+3", "Sub+4"
        };

        /**
         * Weak reference handle to prevent linking the manager to the EventHandler. Without this the Manager
         * cannot be freed up by garbage collector
         */
        private final WeakReference<CDSWifiDisplayManager> mMgr;

        /**
         * Constructor
         * 
         * @param mgr The CDSWifiDisplayManager for which this Handler handles events
         * @param looper The Looper to be used for operations
         */
        public ManagerEventHandler(CDSWifiDisplayManager mgr, Looper looper) {
            super(looper);
            mMgr = new WeakReference<CDSWifiDisplayManager>(mgr);
        }

        /**
         * Convenience method for posting a message to the WFD Manager message
         * handler
         * 
         * @param msg
         * @param arg1
         * @param arg2
         * @param obj
         */
        public void quickPost(int msg, int arg1, int arg2, Object obj) {
            // sendMessage returns false once the looper has quit, and that case is only logged.
            Message quick = obtainMessage(msg, arg1, arg2, obj);
            if (quick == null) {
                Log.e(TAG, "Null Message from Obtain");
            } else if (!sendMessage(quick)) {
                Log.e(TAG, "sendMessage failed");
            }
        }

        public void quickPost(int msg, int arg1, int arg2) {
            quickPost(msg, arg1, arg2, null);
        }

        public void quickPost(int msg, int arg1) {
            quickPost(msg, arg1, 0, null);
        }

        public void quickPost(int msg) {
            quickPost(msg, 0, 0, null);
        }

        @Override
        public void handleMessage(Message msg) {
            Log.i(TAG, "EventHandler, Message received: "
                    + (msg.what >= MSGS.length ? "Unk:" + msg.what : MSGS[msg.what])
                    + " arg1:" + msg.arg1 + " arg2:" + msg.arg2
                    + " objArg:" + (msg.obj == null ? "NULL" : "Not NULL"));
            CDSWifiDisplayManager mgr = mMgr.get();
            if (mgr == null) {
                Log.w(TAG, "CDSWifiDisplayManager is null");
                return;
            }

            // This is a snapshot taken before the switch. MSG_CONNECTED and MSG_DISCONNECTED act
            // on this value.
            WifiP2pDevice conDev = mgr.getConnectedDev();
            switch (msg.what) {

                // The timeout does nothing if the connection came up in the meantime, or if no
                // connected device was ever recorded.
                case MSG_CONNECT_TIMED_OUT:
                    if (!mgr.mP2pConnected) {
                        // connection timed out - clean up any potentially-resolved state
                        if (mgr.getConnectedDev() != null) {
                            mgr.handleTeardown();
                        }
                    }
                    break;

                case MSG_CONNECT_IMM:
                    try {
                        mgr.connectAndMirrorInternal((String)msg.obj, msg.arg1);
                    } catch (IllegalArgumentException e) {
                        Log.e(TAG, "connectAndMirror failed: " + e.getMessage());
                        WifiP2pDevice target = new WifiP2pDevice();
                        target.deviceAddress = (String)msg.obj;
                        mgr.sendStatusUpdates(target, Status.FAILED, 0);
                    }
                    break;
                case MSG_CONNECT_WHENDISC:
                    mgr.connectWhenDiscoveredInternal((String)msg.obj, msg.arg1);
                    break;
                case MSG_ORDERLY_DISCONNECT:
                    mgr.disconnectInternal();
                    break;
                case MSG_RECOVER:
                    mgr.startRecovering();
                    break;

                case MSG_HANDLE_STATUS:
                    if ((msg.arg1 < 0) || (msg.arg1 >= Status.values().length)) {
                        Log.e(TAG, "Status invalid! " + msg.arg1 + " is not a value in the range 0-"
                                + Status.values().length);
                        break;
                    } else {
                        Status status = Status.values()[msg.arg1];
                        Log.i(TAG, "Handling status: " + status.name());
                        Log.d(TAG,
                                "handling status -- discovery target: " + mgr.mDiscoveryTarget
                                + " session intention: "
                                + mgr.mIntention);
                        WifiP2pDevice device = null;
                        // There is no real peer object for a discovery in progress or a cancelled
                        // one. Listeners get a bare WifiP2pDevice that carries only the discovery
                        // target address. The target is cleared unless the status is still
                        // DISCOVERING. The arg2 check applies whatever the status is.
                        if ((status == Status.DISCOVERING) || (msg.arg2 == BACKCHANNEL_DISCOVERY_CANCELLED)) {
                            device = new WifiP2pDevice();
                            // This locks the manager itself, the same monitor that initialize and
                            // cleanup hold.
                            synchronized (mgr) {
                                device.deviceAddress = mgr.mDiscoveryTarget;
                                if (status != Status.DISCOVERING) {
                                    // we are done with discovery process - clean
                                    // up the discovery target
                                    Log.d(TAG, "clearing discovery target");
                                    mgr.mDiscoveryTarget = null;
                                }
                            }
                        } else {
                            device = mgr.mConnectedDev;
                        }
                        mgr.sendStatusUpdates(device, status, msg.arg2);
                    }
                    break;
                case MSG_SEND_STATUS:
                    // arg1 here always comes from status.ordinal() in onStatusChange, so it is not
                    // range-checked the way MSG_HANDLE_STATUS is.
                    mgr.sendStatusUpdates((WifiP2pDevice)msg.obj, Status.values()[msg.arg1],
                            msg.arg2);
                    break;
                case MSG_FORCE_DISCONNECT:
                    if (mgr.getConnectedDev() != null) {
                        mgr.handleTeardown();
                    }
                    break;
                case MSG_STOP_DISC:
                    mgr.mP2pManager.stopPeerDiscovery(mgr.mChannel,
                            new WifiP2pManager.ActionListener() {

                                @Override
                                public void onSuccess() {
                                    Log.i(TAG, "Stopped discovery on sink");
                                }

                                @Override
                                public void onFailure(int reason) {
                                    Log.w(TAG, "Could not stop device discovery");
                                }
                            });
                    break;
                case MSG_PEERS_FOUND:
                    WifiP2pDeviceList list = (WifiP2pDeviceList)msg.obj;
                    // update registered listeners for updated modes
                    for (Iterator<WifiP2pDevice> iter = list.getDeviceList().iterator(); iter
                            .hasNext();) {
                        WifiP2pDevice dev = iter.next();
                        P2pWfdDeviceInfo devInfo = P2pWfdDeviceInfo.getWfdInfoFor(dev);
                        WifiP2pDevice oldVer = mgr.mDeviceMap.get(dev.deviceAddress);
                        if ((oldVer != null) && (devInfo != null)) {
                            P2pWfdDeviceInfo oldInfo = P2pWfdDeviceInfo.getWfdInfoFor(oldVer);
                            if (oldInfo.isAvailableForSession() != devInfo.isAvailableForSession()) {
                                mgr.sendStatusUpdates(dev, Status.AVAILABILITY, 0);
                            }
                            if (oldVer.status != dev.status) {
                                mgr.sendStatusUpdates(dev, Status.FINE_CONNECTION, 0);
                            }
                        }
                    }
                    // rebuild the map (synchronized because we hit it from the
                    // API as well)
                    synchronized (mgr.mDeviceMap) {
                        Log.d(TAG,
                                "*** WFP2P New Peer List.  Discovery Target: "
                                        + mgr.mDiscoveryTarget);
                        mgr.mDeviceMap.clear();
                        for (Iterator<WifiP2pDevice> iter = list.getDeviceList().iterator(); iter
                                .hasNext();) {
                            WifiP2pDevice dev = iter.next();
                            P2pWfdDeviceInfo devInfo = P2pWfdDeviceInfo.getWfdInfoFor(dev);
                            if (devInfo == null) {
                                Log.d(TAG, "WFP2P Peer found, no WfdInfo");
                            } else {
                                Log.d(TAG, "WFP2P Peer: " + dev.deviceAddress
                                        + " WFD Device type: " + devInfo.getDeviceTypeString());
                                // device type 4 is not added to the peer map
                                if ((devInfo.getDeviceType() != 4)) {
                                    mgr.mDeviceMap.put(dev.deviceAddress, dev);
                                }
                            }
                        }
                        // During recovery, the recorded connected device is replaced with its
                        // entry from the fresh list. It becomes null if that peer is no longer
                        // listed. This happens inside the map lock, so the lookup sees the
                        // finished map.
                        if (mgr.mStartingState == StartupState.RECOVERING) {
                            // We are trying to recover a connected device - we
                            // need to update the connection state if we find
                            // the device we expect.
                            synchronized (mgr) {
                                if (mgr.mConnectedDev != null) {
                                    mgr.mConnectedDev = mgr.mDeviceMap.get(
                                            mgr.mConnectedDev.deviceAddress);
                                }
                                mgr.finishRecovering(mgr.mConnectedDev != null);
                            }
                        }
                        Log.d(TAG, "*** WFP2P Peer List Done");

                        // The connect only fires while a discovery target is set.
                        // connectAndMirrorInternal clears that target, so later peer lists do not
                        // start the connection again. It throws if the target is missing, but
                        // containsKey has already ruled that out.
                        if (mgr.mDeviceMap.containsKey(mgr.mDiscoveryTarget)) {
                            Log.d(TAG, "Discovered WFP2P peer with target mac address: " + mgr.mDiscoveryTarget);
                            // The desired peer was discovered, so try to
                            // connect to it.
                            mgr.connectAndMirrorInternal(mgr.mDiscoveryTarget, mgr.mMaxRetries);
                        }
                    }

                    break;
                case MSG_PEERS_CHANGED:
                    // request the current peer list and hand it to MSG_PEERS_FOUND
                    mgr.mP2pManager.requestPeers(mgr.mChannel, new WifiP2pManager.PeerListListener() {
                        @Override
                        public void onPeersAvailable(WifiP2pDeviceList list) {
                            // The list is handed back through the queue, so the map rebuild runs
                            // as its own message.
                            quickPost(MSG_PEERS_FOUND, 0, 0, list);
                        }
                    });
                    break;
                case MSG_CONNECTED:
                    if (conDev != null) {
                        // The intention becomes STARTING_SESSION before listeners and the subclass
                        // see CONNECTED. A disconnect from here on is therefore reported as
                        // FAILED.
                        mgr.mIntention = SessionIntention.STARTING_SESSION;
                        mgr.sendStatusUpdates(conDev, Status.CONNECTED, 0);
                        mgr.handleConnectedEvent(conDev);
                    }
                    break;
                case MSG_DISCONNECTED:
                    mgr.handleDisconnectedEvent(conDev);
                    break;
                case MSG_SET_DEV_TYPE:
                    // A non-zero arg1 advertises this device as available.
                    mgr.setLocalDeviceType(msg.arg1 != 0, mgr.mDefaultDeviceType);
                    break;
                default:
                    if (!mgr.handleCustomEvents(msg)) {
                        Log.e(TAG, "Unknown Message: " + msg.what);
                    }
                    break;
            }
        }
    }

    private class Receiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
                int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE,
                        WifiP2pManager.WIFI_P2P_STATE_DISABLED);
                // If this state was a change to enabled, lets broadcast our device
                if (WifiP2pManager.WIFI_P2P_STATE_ENABLED == state) {
                    // We only want to allow this if we are not currently connected
                    setLocalDeviceType(!mP2pConnected || (mConnectedDev == null), mDefaultDeviceType); // Make sure that the type is advertised
                }
            } else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
                Log.d(TAG, "WFP2P Peers Changed");
                // Peer-change broadcasts are coalesced: only one MSG_PEERS_CHANGED is ever queued.
                // A queued MSG_PEERS_FOUND is dropped because the request that follows returns a
                // newer list. This also drops a list queued by startRecovering, which the newer
                // list replaces.
                if (!mEventHandler.hasMessages(ManagerEventHandler.MSG_PEERS_CHANGED)) {
                    Log.d(TAG, " Getting new Peer list...");
                    mEventHandler.quickPost(ManagerEventHandler.MSG_PEERS_CHANGED);
                    // getting a more up to date list, so this is not useful anymore
                    if (mEventHandler.hasMessages(ManagerEventHandler.MSG_PEERS_FOUND)) {
                        mEventHandler.removeMessages(ManagerEventHandler.MSG_PEERS_FOUND);
                    }
                }
            } else if (WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION.equals(action)) {
                int discState = intent.getIntExtra(WifiP2pManager.EXTRA_DISCOVERY_STATE, 0);
                mScanning = (discState == WifiP2pManager.WIFI_P2P_DISCOVERY_STARTED);
                Log.d(TAG, "WFP2P Discovery Changed, Scanning=" + mScanning + " p2p connected? " + mP2pConnected);
                // While waiting for a discovery target, keep discovering until
                // the discover-to-connect timeout expires, then give up.
                if (!isConnected() && (mIntention == SessionIntention.DISCOVERING) && !mScanning) {
                    // A zero timestamp counts as long expired, so a stop here gives up at once.
                    // For example, with a timestamp of 1000 ms, a stop at 25000 gives 24000 <=
                    // 30000 and discovery restarts. A stop at 32000 gives 31000 > 30000, and
                    // disconnect() posts the cancelled DISCOVERING status.
                    if (System.currentTimeMillis() - mDiscoverIntentTimestamp > DISCOVER_FOR_CONNECT_TIMEOUT) {
                        disconnect();
                    } else {
                        discoverPeers(); // continue discovering until we CAN
                                         // connect
                    }
                }
            } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
                connectionChanged(context, intent);
            } else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
                WifiP2pDevice dev = intent
                        .getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
                // This tracks the framework's latest view of this device, including its advertised
                // WFD info.
                mThisDevice = dev;
                // Debug
                P2pWfdDeviceInfo thisInfo = P2pWfdDeviceInfo.getWfdInfoFor(dev);
                Log.i(TAG, "WFP2P This device changed - available for Session? "
                        + (thisInfo == null ? "Not WFD" : thisInfo
                                .isAvailableForSession()));
                Log.d(TAG, "WFP2P     this device wfdInfo:" + thisInfo);
            }
        }
    }

    protected enum SessionIntention {
        /**
         * IDLE becomes DISCOVERING or STARTING_CONNECTION, then STARTING_SESSION once connected.
         * Any disconnect request sets STOPPING.
         */
        IDLE, STARTING_CONNECTION, STARTING_SESSION, STOPPING, DISCOVERING;
    }
}
