/*
 * Hosts the Qualcomm sink as an Android service. It builds the sink coordination service returned
 * to the WhisperPlay framework, initializes the Wi-Fi Display manager on the first platform setUp,
 * and stops itself on tearDown. A ProgressListener registered with the manager turns connection
 * status changes into broadcasts and session metrics. Two flags, guarded by the service's monitor,
 * let each CONNECTED produce at most one active broadcast and one end-of-session metric. The
 * device type recorded in metrics comes from the coordination service's target device.
 */
package com.amazon.whisperplay.cds.qc.service;

import android.content.Intent;
import android.net.wifi.p2p.WifiP2pDevice;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.services.WPProcessor;
import com.amazon.whisperlink.services.WPService;
import com.amazon.whisperlink.services.android.DefaultAndroidWhisperPlayService;
import com.amazon.whisperplay.cds.common.manager.WifiDisplayConnectionProgressListener;
import com.amazon.whisperplay.cds.common.service.sink.SinkMetricsHelper;
import com.amazon.whisperplay.cds.common.service.sink.SinkMetricsHelperImpl;
import com.amazon.whisperplay.cds.qc.manager.QcomWifiDisplayManager;

/**
 * This Service is started and bound by the framework to expose a service.
 */
public class WhisperCastServicesHandler extends DefaultAndroidWhisperPlayService {

    private static final String TAG = "WhisperCastServicesHandler";
    private static final String METRICS_PROGRAM_NAME = "CDSQcomSink";
    private static final String METRICS_SOURCE_NAME = "WhisperCastServicesHandler";

    private QcomWifiDisplayManager mMgr;
    /**
     * Created with the field, so it exists before the constructor registers it with the manager.
     */
    private ProgressListener mProgressListener = new ProgressListener();
    /**
     * Makes getProcessors return the same SinkCoordinationService instance on every call.
     */
    private boolean mInit;
    /**
     * True between setUp and tearDown; tearDown stops the service only while it is set.
     */
    private boolean mSetUp;
    /**
     * Limits mMgr.initialize to one call for the life of this object, even if setUp runs again
     * after a tearDown.
     */
    private boolean mOneTimeSetUp;
    private SinkCoordinationService mSinkCoordinate;
    private SinkMetricsHelper mMetrics;
    /**
     * Set on CONNECTED and cleared by the first ACTIVE that follows, so only that ACTIVE sends the
     * active broadcast.
     */
    private boolean mWaitingForActive;
    /**
     * Set on CONNECTED and cleared by the first FAILED or TEARDOWN, so the end-of-session metrics
     * and the target reset happen once per connection.
     */
    private boolean mWaitingForTeardown;

    public WhisperCastServicesHandler() {

        mMgr = new QcomWifiDisplayManager();
        mMgr.addListener(mProgressListener);
    }

    /**
     * returns the list of services exposed by this Service.
     *
     * @return an array of the service object.
     */
    @Override
    protected WPProcessor[] getProcessors() {
        if (!mInit) {
            // initialize the display services only once.
            mSinkCoordinate = new SinkCoordinationService(this);
            mInit = true;
        }
        return new WPService[]{mSinkCoordinate};
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new Binder();
    }

    @Override
    public int onStartCommand(Intent intent, int flag, int startId) {
        // START_STICKY asks the system to recreate the service if its process is killed.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because the application context is available only once the service is
        // attached, which happens after construction.
        mMetrics = new SinkMetricsHelperImpl(getApplicationContext(), METRICS_PROGRAM_NAME,
                METRICS_SOURCE_NAME);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mMgr.cleanup();
    }

    @Override
    protected void tearDown() {
        super.tearDown();
        if (mSetUp) {
            Log.d(TAG, "Platform Core is disconnected");
            stopSelf();
            mSetUp = false;
        }
    }

    @Override
    protected void setUp() {
        super.setUp();
        Log.d(TAG, "Platform Core is bound from qc-service");
        if (!mOneTimeSetUp) {
            // initialize manager once.
            mMgr.initialize(getApplicationContext(), 1);
            mOneTimeSetUp = true;
        }
        mSetUp = true;
    }

    /**
     * Returns the token after "deviceType" in the target device's cloud route URI split on colons;
     * for "x:deviceType:abc:y" the tokens are x, deviceType, abc, y and the result is abc. The
     * result is UNKNOWN when no target is set, when "deviceType" is absent or last, or when
     * reading the route throws, such as when there is no cloud route.
     */
    private String getDeviceType() {
        Device device = mSinkCoordinate.getTargetDevice();

        String deviceType = "UNKNOWN";
        if (device == null) {
            Log.w(TAG, "TargetDevice not set.");
            return deviceType;
        }

        try {
            String commUri = device.getRoutes().get("cloud").getUri();
            String[] uriForms = commUri.split(":");
            boolean next = false;
            for (String type : uriForms) {
                if (next) {
                    deviceType = type;
                    break;
                }
                if (type.equals("deviceType")) {
                    next = true;
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "Device does not have deviceType , " + device);
        }
        return deviceType;
    }

    /**
     * Progress listener will be getting updates on connections.
     * if dev is null the status message is not for a particular device
     * the Status enum is defined in the WifiDisplayConnectionProgressListener
     * class.
     */
    public class ProgressListener implements WifiDisplayConnectionProgressListener {
        private static final String DISCOVERY_INTENT_ACTION = "com.amazon.whispercast.discovery";
        private static final String ACTIVE_ACTION = "com.amazon.wcast.intent.action.WIFI_DISPLAY_ACTIVE";

        @Override
        public void onStatusChange(WifiP2pDevice dev, Status status, int errorCode) {
            Log.v(TAG, "ProgressListener status: " + status + "; dev is " + (dev == null ? "null" : "not null"));

            // Only a CONNECTED for a specific device arms the two flags; with a null dev the
            // status reaches the FAILED/TEARDOWN branch or is ignored.
            if (dev != null && status == Status.CONNECTED) {
                Log.d(TAG, "ProgressListener detected a CONNECTED status. Launching activity.");

                // The same lock guards each read-and-clear below, so every flag set here is
                // consumed by exactly one later event.
                synchronized (WhisperCastServicesHandler.this) {
                    mWaitingForActive = true;
                    mWaitingForTeardown = true;
                }
                Intent intent = new Intent(DISCOVERY_INTENT_ACTION);

                // The broadcast carries no extras.
                sendBroadcast(intent);
            } else if (dev != null && status == Status.ACTIVE) {
                boolean sendBroadcast = false;
                synchronized (WhisperCastServicesHandler.this) {
                    // Read and cleared in one step, so repeated ACTIVE updates broadcast at most
                    // once per CONNECTED, and an ACTIVE with no earlier CONNECTED sends nothing.
                    sendBroadcast = mWaitingForActive;
                    mWaitingForActive = false;
                }

                if (sendBroadcast) {
                    Log.d(TAG, "ProgressListener detected an ACTIVE status. Hiding 'connecting' UI. ");
                    Intent intent = new Intent(ACTIVE_ACTION);
                    sendBroadcast(intent);
                } else {
                    Log.d(TAG, "ProgressListener detected an ACTIVE status, but skipping broadcast. ");
                }

                // Session start metrics are recorded on every ACTIVE, whether or not the broadcast
                // was sent.
                mMetrics.recordSessionStartMetric(getDeviceType());
                mMetrics.setupDurationMetric();

            } else if (status == Status.FAILED || status == Status.TEARDOWN) {
                // FAILED or TEARDOWN is handled whether or not dev is null, but the metrics end
                // and the target device is cleared only on the first one after a CONNECTED.
                boolean sendMetrics = false;
                synchronized (WhisperCastServicesHandler.this) {
                    sendMetrics = mWaitingForTeardown;
                    mWaitingForTeardown = false;
                }

                if (sendMetrics) {
                    mMetrics.setDisconnected(true);
                    mMetrics.finishDurationMetric();
                    // Clear the source device once the session has ended.
                    mSinkCoordinate.reset();
                }
            }
        }

        /**
         * Only logs; a recovery event changes no state here.
         */
        public void onRecover(WifiP2pDevice dev, Status status) {
            Log.d(TAG, "onRecover called.  Device=" + dev + " status+" + status);
        }
    }
}
