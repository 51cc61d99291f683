/*
 * Records two metric events for a mirroring session. A start event is tagged with a fresh random
 * session id, and a duration event is timed between setupDurationMetric and finishDurationMetric.
 * At finish, the disconnect flag decides whether the stop counts as MirroringStopSession or
 * MirroringTeardown. recordSessionStartMetric should run before setup so the duration event
 * carries the id. setDisconnected(true) between setup and finish selects the stop-session counter.
 */
package com.amazon.whisperplay.cds.util;

import android.content.Context;

import com.amazon.client.metrics.AndroidMetricsFactoryImpl;
import com.amazon.client.metrics.MetricEvent;
import com.amazon.client.metrics.MetricsFactory;
import com.amazon.whisperplay.cds.common.service.source.WhispercastMetricsHelper;

import java.util.UUID;

/**
 * Records start and duration metrics of Whispercast mirroring sessions.
 */
public class WhisperCastSourceMetricsHelper implements WhispercastMetricsHelper {

    private boolean mDisconnectCalled;
    private MetricEvent mDurationEvent;
    private Object mDurationEventLock = new Object();
    private MetricsFactory getMetricsFactory()
    {
        // The factory is fetched on every use, and each method skips its work when it is null.
        return AndroidMetricsFactoryImpl.getInstance(mContext);
    }
    private String mSessionId;
    private Context mContext;
    public WhisperCastSourceMetricsHelper(Context context)
    {
        mContext = context;
    }
    @Override
    public void setDisconnected(boolean disconnected)
    {
        this.mDisconnectCalled = disconnected;
    }
    @Override
    public void recordSessionStartMetric()
    {
        MetricsFactory factory =getMetricsFactory();
        if(null != factory)
        {
            MetricEvent event = factory.createMetricEvent("WhisperplayCDS", "WifiDisplayManager");
            if(null != event)
            {
                // Each start replaces the previous id, so a later duration event is tagged with
                // the newest session.
                mSessionId = UUID.randomUUID().toString();
                if(null!= mSessionId)
                {
                    event.addString("MirroringSessionId", mSessionId);
                }
                event.addCounter("MirroringStarted", 1);
                factory.record(event);
            }
        }
    }
    @Override
    public void setupDurationMetric()
    {
        synchronized(mDurationEventLock)
        {
            MetricsFactory factory = getMetricsFactory();
            if(null != factory) {
                // If setup runs twice without a finish, the existing event is reused and its timer
                // is started again.
                if(null == mDurationEvent)
                    mDurationEvent = factory.createMetricEvent("WhisperplayCDS", "WifiDisplayManager");
                if(null != mDurationEvent) {
                    // The flag is reset here, so a setDisconnected call made before setup has no
                    // effect on the stop reason.
                    mDisconnectCalled = false;
                    mDurationEvent.startTimer("MirroringDuration");
                    if(null != mSessionId) {
                        mDurationEvent.addString("MirroringSessionId", mSessionId);
                    }
                }
            }
        }
    }
    @Override
    public void finishDurationMetric()
    {
        synchronized(mDurationEventLock)
        {
            if(null != mDurationEvent)
            {
                MetricsFactory factory = getMetricsFactory();
                if(null != factory) {
                    mDurationEvent.stopTimer("MirroringDuration");
                    if(mDisconnectCalled)
                        mDurationEvent.addCounter("MirroringStopSession", 1);
                    else
                        mDurationEvent.addCounter("MirroringTeardown", 1);
                    factory.record(mDurationEvent);
                    // Clearing the event lets the next setup create a fresh one. If the factory
                    // was null, the event is kept and finish records nothing.
                    mDurationEvent = null;
                }
            }
        }
    }
}
