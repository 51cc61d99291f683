/*
 * Records mirroring-session metrics through a metrics factory fetched from the context on each
 * call. recordSessionStartMetric sends a start event tagged with a fresh random session id and an
 * optional device type. finishDurationMetric sends an event with the duration and the stop reason.
 * setupDurationMetric must run before finishDurationMetric for a duration to be written; otherwise
 * the finish event counts a connect failure. setDisconnected marks a requested stop, which selects
 * the stop counter over the teardown counter, and setupDurationMetric clears that mark.
 */
package com.amazon.whisperplay.cds.common.service.sink;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.amazon.client.metrics.AndroidMetricsFactoryImpl;
import com.amazon.client.metrics.MetricEvent;
import com.amazon.client.metrics.MetricsFactory;

import java.util.UUID;

public class SinkMetricsHelperImpl implements SinkMetricsHelper {
	
	private static final String TAG = "SinkMetricsHelperImpl";
	private static final String CDS_METRICS_DEVICE_TYPE_LABEL = "DeviceType";
	private static final String CDS_METRICS_SESSION_START_LABEL = "MirroringStarted";
	private static final String CDS_METRICS_SESSION_ID_LABEL = "MirroringSessionId";
	
	private static final String CDS_METRICS_DURATION_LABEL = "MirroringDuration";
	private static final String CDS_METRICS_DURATION_COUNTER_LABEL = "MirroringDurationSec";
	private static final String CDS_METRICS_SESSION_STOP_LABEL = "MirroringStopSession";
	private static final String CDS_METRICS_SESSION_UNWANTED_TEARDOWN_LABEL = "MirroringTeardown";
	private static final String CDS_METRICS_SESSION_FAILED_LABEL = "MirroringConnectFailed";
	
	/**
	 * Sentinel meaning no start time is held; elapsedRealtime never returns a negative value, so
	 * it cannot clash with a real reading.
	 */
	private static long START_TIME_NOT_INITIALIZED = -1;
	
	private Context mContext;
	private String mProgramName;
	private String mSourceName;
	
	/**
	 * Serialises setup and finish so the start time is read and reset as one step.
	 */
	private Object mDurationLock = new Object();
	/**
	 * Milliseconds since boot from elapsedRealtime, which keeps counting through deep sleep and
	 * ignores wall-clock changes, so the difference gives the real session length.
	 */
	private long startTimeSystemMillis = START_TIME_NOT_INITIALIZED;
	private String mSessionId;
	/**
	 * True only if setDisconnected(true) was called after the last setupDurationMetric;
	 * finishDurationMetric uses it to choose the stop counter.
	 */
	private boolean mDisconnectCalled;
	
	
	public SinkMetricsHelperImpl(Context ctx, String program, String source)
	{
		this.mContext = ctx;
		this.mProgramName = program;
		this.mSourceName = source;
	}
	
	private MetricsFactory getMetricsFactory() {
		return AndroidMetricsFactoryImpl.getInstance(mContext);
	}


	@Override
	public void setDisconnected(boolean disconnected) {
		mDisconnectCalled = disconnected;
		Log.d(TAG, "disconnected: " + disconnected);
	}


	@Override
	public void recordSessionStartMetric(String deviceType) {
		MetricsFactory metricsFactory = getMetricsFactory();
		if (metricsFactory != null) {
			MetricEvent metricEvent = metricsFactory.createMetricEvent(mProgramName, mSourceName);
			if (metricEvent != null) {
				
				// Each start event replaces the id, so a later finish event carries the id of the
				// most recent start.
				mSessionId = UUID.randomUUID().toString();
				if (mSessionId != null) {
					metricEvent.addString(CDS_METRICS_SESSION_ID_LABEL, mSessionId);
					Log.d(TAG, "METRIC: " + CDS_METRICS_SESSION_ID_LABEL + ": " + mSessionId);
				}
				
				if (deviceType != null) {
					metricEvent.addString(CDS_METRICS_DEVICE_TYPE_LABEL, deviceType);
					Log.d(TAG, "METRIC: " + CDS_METRICS_DEVICE_TYPE_LABEL + ": " + deviceType);
				}
				metricEvent.addCounter(CDS_METRICS_SESSION_START_LABEL, 1.0);
				Log.d(TAG, "METRIC: " + CDS_METRICS_SESSION_START_LABEL);
				
				metricsFactory.record(metricEvent);
			}
		}
	}


	@Override
	public void setupDurationMetric() {
		synchronized (mDurationLock) {
			startTimeSystemMillis = SystemClock.elapsedRealtime();
			// Cleared here so that a disconnect left over from an earlier session cannot mark this
			// session as a requested stop.
			mDisconnectCalled = false;
			Log.i(TAG, "METRIC: set mirroring session start time to " + startTimeSystemMillis);
		}
	}


	@Override
	public void finishDurationMetric() {
		synchronized (mDurationLock) {
			MetricsFactory metricsFactory = getMetricsFactory();
			if (metricsFactory == null) {
				Log.i(TAG, "METRIC: Couldn't obtain metrics factory");
				return;
			}
			MetricEvent metricEvent = metricsFactory.createMetricEvent(mProgramName, mSourceName);
			if (startTimeSystemMillis != START_TIME_NOT_INITIALIZED) {
				long endTimeSystemMillis = SystemClock.elapsedRealtime();
				// Integer division truncates: a start of 10000 ms and an end of 75500 ms give
				// 65500/1000 = 65 seconds.
				int durationSeconds = (int)((endTimeSystemMillis - startTimeSystemMillis)/1000L);
				metricEvent.addCounter(CDS_METRICS_DURATION_COUNTER_LABEL, durationSeconds);
				// After this reset, a second finish with no new setup records a connect failure
				// instead of a duration.
				startTimeSystemMillis = START_TIME_NOT_INITIALIZED; //reset the start time
				Log.i(TAG, "METRIC: writing mirroring duration in seconds: " + durationSeconds);
				
				String reason;
				if (mDisconnectCalled) {
					reason = CDS_METRICS_SESSION_STOP_LABEL;
				} else {
					reason = CDS_METRICS_SESSION_UNWANTED_TEARDOWN_LABEL;
				}
				Log.i(TAG, "METRIC: writing session stop event: " + reason);
				metricEvent.addCounter(reason, 1.0);
			} else {
				Log.i(TAG, "METRIC: Start time was uninitialized when writing duration metric, writing 'session failed'");
				metricEvent.addCounter(CDS_METRICS_SESSION_FAILED_LABEL, 1.0);
			}
			
			if (mSessionId != null) {
				metricEvent.addString(CDS_METRICS_SESSION_ID_LABEL, mSessionId);
			}
			
			metricsFactory.record(metricEvent);
		}
	}


	
	
}
