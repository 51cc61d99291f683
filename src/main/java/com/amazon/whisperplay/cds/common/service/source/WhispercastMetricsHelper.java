/*
 * Source-side session metrics contract: a start marker, a duration timer opened and closed by
 * separate calls, and a disconnect flag.
 */
package com.amazon.whisperplay.cds.common.service.source;

/**
 * Records the start and the duration of a mirroring session as seen by the source.
 */
public interface WhispercastMetricsHelper {
    void setDisconnected(boolean isDisconnected);

    void recordSessionStartMetric();

    void setupDurationMetric();

    void finishDurationMetric();
}
