// Stand-in for the platform core's DefaultAndroidWhisperPlayService: an Android service whose
// processors the platform registers for the local device. onCreate registers getProcessors(),
// calls onServerStart() on each, then setUp(); onDestroy calls tearDown() and undoes the rest.
package com.amazon.whisperlink.services.android;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.services.WPProcessor;
import com.amazon.whisperlink.util.WhisperLinkUtil;

public abstract class DefaultAndroidWhisperPlayService extends Service {
    private WPProcessor[] mRegistered = new WPProcessor[0];

    protected abstract WPProcessor[] getProcessors();

    /** Called once the platform has registered the services. */
    protected void setUp() {
    }

    /** Called when the platform lets the services go. */
    protected void tearDown() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Device local = WhisperLinkUtil.getLocalDevice(true);
        mRegistered = getProcessors();
        for (WPProcessor processor : mRegistered) {
            WhisperLinkUtil.registerService(local, processor);
            processor.onServerStart();
        }
        setUp();
    }

    @Override
    public void onDestroy() {
        tearDown();
        Device local = WhisperLinkUtil.getLocalDevice(true);
        for (WPProcessor processor : mRegistered) {
            processor.onServerStop();
            WhisperLinkUtil.deregisterService(local, processor.getDescription().getSid());
        }
        mRegistered = new WPProcessor[0];
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
