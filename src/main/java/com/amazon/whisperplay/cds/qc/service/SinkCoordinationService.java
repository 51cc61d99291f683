/*
 * Implements the Thrift sink coordination service through which a remote source asks this device
 * to become discoverable or to accept one particular device. Each such request records the allowed
 * device, sends the launcher to its home screen, and about one second later broadcasts a discovery
 * intent from a worker thread. The intent carries the device's CDS id and friendly name only when
 * a device was given. Other code reads the recorded device through getTargetDevice and clears it
 * with reset.
 */
package com.amazon.whisperplay.cds.qc.service;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.amazon.whisperlink.cds.CDSSinkCoordinationService;
import com.amazon.whisperlink.cds.VideoQuality;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.util.ThreadUtils;
import com.amazon.whisperplay.cds.common.service.CoordinationServiceBase;

import java.util.HashMap;
import java.util.Map;

import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;

public class SinkCoordinationService extends CoordinationServiceBase implements CDSSinkCoordinationService.Iface {

    private static final String TAG = "SinkCoordinationService";

    /**
     * The same action string that ProgressListener in WhisperCastServicesHandler broadcasts when a
     * device connects.
     */
    private static final String DISCOVERY_INTENT_ACTION = "com.amazon.whispercast.discovery";
    private static final String EXTRA_DEVICE_ADDR = "com.amazon.intent.extra.cds_device";
    private static final String EXTRA_DEVICE_NAME = "com.amazon.intent.extra.cds_name";
    private static final int DISCOVERY_INTENT_ACTION_DELAY_MS = 1000;

    private Context mContext;
    /**
     * Null means any source may connect, both after becomeDiscoverable and after reset.
     */
    private Device mTargetDevice;

    public SinkCoordinationService(Context context) {
        super("amzn.crdsnk");
        this.mContext = context;
    }

    @Override
    public TProcessor createProcessor() {
        return new CDSSinkCoordinationService.Processor(this);
    }

    /**
     * Accepted but ignored; a quality hint changes nothing here.
     */
    @Override
    public void hintVideoQuality(VideoQuality qualityHint) throws TException {
    }

    @Override
    public void becomeDiscoverable() throws TException {
        // Pass a null device here to open discovery to any source.
        allowConnection(null);
    }

    @Override
    public void allowConnection(Device targetDevice) throws TException {
        mTargetDevice = targetDevice;
        fireHomeIntent();

        // Built before the worker starts; with a null target device the intent carries no extras.
        final Intent allowIntent = new Intent(DISCOVERY_INTENT_ACTION);
        if (targetDevice != null) {
            allowIntent.putExtra(EXTRA_DEVICE_ADDR, targetDevice.getCdsId());
            allowIntent.putExtra(EXTRA_DEVICE_NAME, targetDevice.getFriendlyName());
        }

        // Send the broadcast with a delay after the HOME intent above.
        ThreadUtils.runInWorker(new Runnable() {
            @Override
            public void run() {
                // Sleeping on a worker thread lets the Thrift call return without waiting, while
                // the broadcast still trails the home intent by about one second.
                ThreadUtils.sleepQuitely(DISCOVERY_INTENT_ACTION_DELAY_MS);
                mContext.sendBroadcast(allowIntent);
            }
        });
    }

    @Override
    public Map<String, String> getSinkInfo() throws TException {
        Map<String, String> ret = new HashMap<String, String>();
        // Fixed content: one entry that does not depend on any state of this service.
        ret.put("sink.ap.shutdown", "true");
        return ret;
    }

    /**
     * Force launcher to home application
     */
    private void fireHomeIntent() {
        Log.d(TAG, "fireHomeIntent");
        Intent i = new Intent(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_HOME);
        // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a non-activity context
        // such as a service.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(i);
    }

    /**
     * Returns the device allowed to connect, or null for open discovery.
     */
    public Device getTargetDevice() {
        return mTargetDevice;
    }

    public void reset() {
        mTargetDevice = null;
    }
}
