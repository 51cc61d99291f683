// Stand-in for the metrics client's Android factory: keeps each recorded event where a caller can
// read it, instead of uploading it.
package com.amazon.client.metrics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class AndroidMetricsFactoryImpl implements MetricsFactory {
    private static final AndroidMetricsFactoryImpl INSTANCE = new AndroidMetricsFactoryImpl();
    private final List<MetricEvent> mRecorded = new ArrayList<MetricEvent>();

    public static MetricsFactory getInstance(Context context) {
        return INSTANCE;
    }

    @Override
    public MetricEvent createMetricEvent(String program, String source) {
        return new MetricEvent(program, source);
    }

    @Override
    public synchronized void record(MetricEvent event) {
        mRecorded.add(event);
    }

    /** The events recorded so far, oldest first; clear empties the list. */
    public static List<MetricEvent> getRecordedEvents(boolean clear) {
        synchronized (INSTANCE) {
            List<MetricEvent> events = new ArrayList<MetricEvent>(INSTANCE.mRecorded);
            if (clear) {
                INSTANCE.mRecorded.clear();
            }
            return events;
        }
    }
}
