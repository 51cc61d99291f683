/*
 * Android service that builds the service set for a Wi-Fi Display source or sink and ties it to
 * the platform's setUp and tearDown. getProcessors lazily creates the display manager and
 * coordination service, plus, for a source only, the metrics helper, the two cast services and the
 * broadcast receiver. setUp then registers the receiver for the mirroring actions and initializes
 * the display manager once, and tearDown unregisters it and stops the service. getProcessors must
 * run before setUp, because setUp reads the fields it assigns.
 */
package com.amazon.whisperplay.cds.common.service;

import android.content.Intent;
import android.content.IntentFilter;

import com.amazon.whisperlink.services.WPProcessor;
import com.amazon.whisperlink.services.WPService;
import com.amazon.whisperlink.services.android.DefaultAndroidWhisperPlayService;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperplay.cds.common.manager.CDSWifiDisplayManager;
import com.amazon.whisperplay.cds.common.service.source.WhisperCastService;
import com.amazon.whisperplay.cds.common.service.source.WhisperCastServicesBroadcastReceiver;
import com.amazon.whisperplay.cds.common.service.source.WhisperCastSourceService;
import com.amazon.whisperplay.cds.common.service.source.WhispercastMetricsHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class for implementing service handlers in a WhisperCast application.
 * Subclasses need to provide a concrete display manager and coordination service. 
 */
public abstract class ServiceHandlerBase extends DefaultAndroidWhisperPlayService {
    protected CoordinationServiceBase mCoordinationService;
    /**
     * Set in getProcessors from isWfdSource; it decides which services are built and which role
     * setUp passes to the display manager.
     */
    protected boolean mIsSource;
    protected WhisperCastSourceService mWhisperCastSrcService;
    protected WhisperCastService mWhisperCastService;
    protected CDSWifiDisplayManager mDisplayManager;
    /**
     * Built only for a source; it stays null for a sink.
     */
    protected WhisperCastServicesBroadcastReceiver mBroadcastReceiver;
    protected WhispercastMetricsHelper mMetricsHelper;
    
    /**
     * Ensures the display manager is initialized only on the first setUp, even across later
     * tearDown and setUp cycles.
     */
    private boolean mOneTimeSetUp;
    protected boolean mInitialized;
    /**
     * True between setUp and tearDown, so tearDown does nothing when setUp has not run.
     */
    protected boolean mSetUp;
    /**
     * Services returned by getProcessors. The coordination service always comes first, followed
     * for a source by the source service and the cast service.
     */
    private List<WPService> mServList;
       
    protected ServiceHandlerBase() {
        // Do nothing
    }
    
    /**
     * Is this service handler for a Wifi Display source or sink.
     * @return if this is for a source
     */
    protected abstract boolean isWfdSource();

    /**
     * Subclasses should use this method to create and return a concrete
     * display manager (source or sink).
     * 
     * @return the concrete display manager
     */
    protected abstract CDSWifiDisplayManager createDisplayManager();
    
    /**
     * Subclasses should use this method to create and return a concrete
     * coordination service
     * 
     * @return the concrete coordination service
     */
    protected abstract CoordinationServiceBase createCoordinationService();

    /**
     * Metrics helper for logging client connect/connected times. Default implementation provided
     * here. Override this to enable metrics logging.
     * 
     * @return a concrete metrics helper
     */
    protected WhispercastMetricsHelper createMetricsHelper() {
        // default implementation, override if metrics support
        return new WhispercastMetricsHelper() {

            // All four callbacks do nothing, so unless this is overridden, metrics calls from the
            // source services have no effect.
            @Override
            public void finishDurationMetric() {

            }

            @Override
            public void setupDurationMetric() {

            }

            @Override
            public void recordSessionStartMetric() {

            }

            @Override
            public void setDisconnected(boolean isDisconnected) {

            }
        };
    }

    @Override
    protected WPProcessor[] getProcessors() {

        // The list is built only once; later calls return a new array over the same service
        // objects. For example, a sink gets one service and a source gets three.
        if (!mInitialized) {
            mDisplayManager = createDisplayManager();
            mCoordinationService = createCoordinationService();
            mServList = new ArrayList<WPService>();
            mServList.add(mCoordinationService);
            mIsSource = isWfdSource();
            // The source service, cast service and receiver are all given the single display
            // manager created above.
            if (mIsSource) {
                mMetricsHelper = createMetricsHelper();
                mWhisperCastSrcService = new WhisperCastSourceService(mDisplayManager, mMetricsHelper);
                mWhisperCastService = new WhisperCastService(mDisplayManager, mMetricsHelper );
                mServList.add(mWhisperCastSrcService);
                mServList.add(mWhisperCastService);
                mBroadcastReceiver = new WhisperCastServicesBroadcastReceiver(mWhisperCastSrcService,
                        mDisplayManager);
            }
            mInitialized = true;
        }
        return mServList.toArray(new WPService[mServList.size()]);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks Android to recreate the service with a null intent after its process
        // is killed; the intent is not used here.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Display manager cleanup follows the platform's own teardown in super.onDestroy.
        mDisplayManager.cleanup();
    }

    @Override
    protected void tearDown() {
        super.tearDown();

        // Undoes only a completed setUp, so a repeated tearDown does nothing.
        if (mSetUp) {
            try {
                if (mBroadcastReceiver != null) {
                    unregisterReceiver(mBroadcastReceiver);
                }
            } catch (IllegalArgumentException ise) {
                // Android throws IllegalArgumentException for a receiver that is not registered;
                // it is logged so the rest of teardown still runs.
                Log.error("ServiceHandlerBase", "Unable to unregister receiver");
            }
            Log.debug("ServiceHandlerBase", "Platform Core is disconnected");
            // The service stops itself once the platform link is gone, and mSetUp is cleared so a
            // later setUp registers the receiver again.
            stopSelf();
            mSetUp = false;
        }
    }

    @Override
    protected void setUp() {
        super.setUp();

        Log.debug("ServiceHandlerBase", "Platform Core is bound from qc-service");
        // The receiver is registered on every setUp, matching the unregister in each tearDown.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.amzn.whisperlink.cds.mirroring.start");
        intentFilter.addAction("com.amzn.whisperlink.cds.mirroring.stop");
        intentFilter.addAction("com.amzn.whisperlink.cds.mirroring.pause");
        intentFilter.addAction("com.amzn.whisperlink.cds.mirroring.resume");
        // Only senders that hold the app's signature permission reach the receiver.
        registerReceiver(mBroadcastReceiver, intentFilter, "com.amazon.whisperplay.cds.permission.MIRRORING", null);

        // Unlike the receiver registration, display manager initialization happens only on the
        // first setUp.
        if (!mOneTimeSetUp) {
            // 0 initializes as a source, 1 as a sink
            if (mIsSource) {
                mDisplayManager.initialize(getApplicationContext(), 0);
            } else {
                mDisplayManager.initialize(getApplicationContext(), 1);
            }
            mOneTimeSetUp = true;
        }
        // Set last, so tearDown unregisters only after the registration above has finished.
        mSetUp = true;
    }
}
