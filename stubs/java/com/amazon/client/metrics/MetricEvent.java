// Stand-in for the metrics client's MetricEvent: strings, counters and timers with their measured
// time, readable once recorded.
package com.amazon.client.metrics;

import android.os.SystemClock;

import java.util.LinkedHashMap;
import java.util.Map;

public class MetricEvent {
    private final String mProgram;
    private final String mSource;
    private final Map<String, String> mStrings = new LinkedHashMap<String, String>();
    private final Map<String, Double> mCounters = new LinkedHashMap<String, Double>();
    private final Map<String, Long> mTimerStarts = new LinkedHashMap<String, Long>();
    private final Map<String, Long> mTimers = new LinkedHashMap<String, Long>();

    public MetricEvent(String program, String source) {
        mProgram = program;
        mSource = source;
    }

    public synchronized void addString(String name, String value) {
        mStrings.put(name, value);
    }

    public synchronized void addCounter(String name, double value) {
        Double old = mCounters.get(name);
        mCounters.put(name, (old == null ? 0 : old) + value);
    }

    public synchronized void startTimer(String name) {
        mTimerStarts.put(name, SystemClock.elapsedRealtime());
    }

    /** Records the milliseconds since startTimer; a timer never started records nothing. */
    public synchronized void stopTimer(String name) {
        Long start = mTimerStarts.remove(name);
        if (start != null) {
            mTimers.put(name, SystemClock.elapsedRealtime() - start);
        }
    }

    public String getProgram() {
        return mProgram;
    }

    public String getSource() {
        return mSource;
    }

    public synchronized Map<String, String> getStrings() {
        return new LinkedHashMap<String, String>(mStrings);
    }

    public synchronized Map<String, Double> getCounters() {
        return new LinkedHashMap<String, Double>(mCounters);
    }

    public synchronized Map<String, Long> getTimers() {
        return new LinkedHashMap<String, Long>(mTimers);
    }
}
