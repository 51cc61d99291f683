/*
 * Test helpers that do a device host's work. They bind the vendor display-session service for its
 * intent, connect to a service as a remote client would, and wait by driving the main looper while
 * polling a condition. Recorder captures a manager's progress callbacks as strings. awaitInOrder
 * succeeds once the expected strings appear as an ordered subsequence of the recorded ones, so
 * unrelated events in between are ignored.
 */
package com.amazon.whisperplay.cds;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.net.wifi.p2p.WifiP2pDevice;
import android.os.Looper;

import com.amazon.client.metrics.AndroidMetricsFactoryImpl;
import com.amazon.client.metrics.MetricEvent;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.util.Connection;
import com.amazon.whisperplay.cds.common.manager.WifiDisplayConnectionProgressListener;
import com.qualcomm.wfd.service.WfdSessionService;

import org.apache.thrift.TException;
import org.apache.thrift.TServiceClient;
import org.apache.thrift.TServiceClientFactory;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** The host's part for the tests: binding the display-session service, waiting, recording. */
public class TestHost {
    /**
     * Sink peer address shared by the tests, which also use it as the sink device's id.
     */
    public static final String SINK = "02:00:00:00:00:02";

    /** Binds a new display-session service stand-in for the vendor's service intent. */
    public static WfdSessionService bindSessionService() {
        return bindSessionService(new WfdSessionService());
    }

    /** Binds the given display-session service for the vendor's service intent. */
    public static WfdSessionService bindSessionService(WfdSessionService service) {
        // One manager test calls this again after cleanup, so that the restarted manager binds the
        // overriding session service instead.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.qualcomm.wfd.service.WfdService").setPackage("com.qualcomm.wfd.service"),
                new ComponentName("com.qualcomm.wfd.service", "WfdService"), service);
        return service;
    }

    /** A client of the service with that id on the device, called as a remote client calls it. */
    public static <I, C extends TServiceClient> I connect(Device device, String sid, TServiceClientFactory<C> factory)
            throws TException {
        // Only the sid is set in the description; the platform connection resolves it on the given
        // device and returns the typed Thrift client.
        return new Connection<I, C>(device, new Description().setSid(sid), factory).connect();
    }

    /** Runs the main looper until the condition holds, failing after ten seconds. */
    public static void await(String what, Callable<Boolean> condition) throws Exception {
        // The deadline is wall-clock time, ten seconds from now.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Idling first lets posted callbacks run before the condition is checked. The 5 ms
            // sleep afterwards gives worker threads time to make progress.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(5);
        }
        // fail throws AssertionError, so on timeout the caller never returns normally.
        fail("Timed out waiting for " + what);
    }

    /** The recorded metric events that carry the counter, oldest first. */
    public static List<MetricEvent> metricsWith(String counter) {
        List<MetricEvent> found = new ArrayList<MetricEvent>();
        // Every recorded event is scanned and the matches keep their recorded order.
        for (MetricEvent event : AndroidMetricsFactoryImpl.getRecordedEvents(false)) {
            if (event.getCounters().containsKey(counter)) {
                found.add(event);
            }
        }
        return found;
    }

    /** Keeps every status and recovery a manager reports, as "STATUS address info". */
    public static class Recorder implements WifiDisplayConnectionProgressListener {
        /**
         * Written under the lock; readers should use snapshot to get a consistent copy.
         */
        public final List<String> events = new ArrayList<String>();

        @Override
        public synchronized void onStatusChange(WifiP2pDevice dev, Status status, int detail) {
            // A null device is recorded as the text null; for example, a failure with no device
            // and detail 0 reads "FAILED null 0".
            events.add(status + " " + (dev == null ? null : dev.deviceAddress) + " " + detail);
        }

        @Override
        public synchronized void onRecover(WifiP2pDevice dev, Status status) {
            // Recovery entries start with RECOVER and carry no detail.
            events.add("RECOVER " + status + " " + (dev == null ? null : dev.deviceAddress));
        }

        public synchronized List<String> snapshot() {
            return new ArrayList<String>(events);
        }

        /** Waits until the events, in order, are among those reported. */
        public void await(String... expected) throws Exception {
            awaitInOrder(this::snapshot, expected);
        }
    }

    /** Waits until the expected entries, in order, are among those the source lists. */
    public static void awaitInOrder(final Callable<List<String>> source, final String... expected) throws Exception {
        // This is a greedy subsequence match: an entry advances next only when it equals the next
        // expected string. Entries [A, X, B] against [A, B] reach next 2 and succeed; entries [B,
        // A] reach only 1 and the wait keeps polling.
        await(java.util.Arrays.toString(expected), new Callable<Boolean>() {
            public Boolean call() throws Exception {
                int next = 0;
                for (String entry : source.call()) {
                    if (next < expected.length && entry.equals(expected[next])) {
                        next++;
                    }
                }
                // An empty expected list succeeds on the first pass, because next starts at 0.
                return next == expected.length;
            }
        });
    }
}
