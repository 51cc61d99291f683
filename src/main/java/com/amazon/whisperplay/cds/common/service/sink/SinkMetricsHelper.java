/*
 * Declares the calls that record a mirroring session's start, duration and stop reason.
 */
package com.amazon.whisperplay.cds.common.service.sink;

public interface SinkMetricsHelper {
	void setDisconnected(boolean disconnected);
	void recordSessionStartMetric(String deviceType);
	void setupDurationMetric();
	void finishDurationMetric();
	
}
