/*
 * Drives the source services handler end to end under Robolectric. Before each test it resets the
 * platform registry and the source singleton, binds the display-session service and creates the
 * handler. It then waits until the handler's manager is a source with a local WFD device, connects
 * to the source service as a remote client and adds a callback listener. Peers are placed through
 * the P2P framework shadow. Results are checked through three channels: the client's recorded
 * callbacks, the manager's recorded progress, and the properties the source publishes. Ordered
 * waits, not fixed sleeps, carry the timing throughout.
 */
package com.amazon.whisperplay.cds.common.service;

import static com.amazon.whisperplay.cds.TestHost.SINK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Intent;

import com.amazon.client.metrics.AndroidMetricsFactoryImpl;
import com.amazon.client.metrics.MetricEvent;
import com.amazon.whisperlink.cds.CDSWhisperCastService;
import com.amazon.whisperlink.cds.CDSWhisperCastSourceService;
import com.amazon.whisperlink.cds.ConnectionState;
import com.amazon.whisperlink.cds.WhisperCastState;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.Registrar;
import com.amazon.whisperlink.services.event.WPENPublisherUtil;
import com.amazon.whisperlink.util.WhisperLinkUtil;
import com.amazon.whisperplay.cds.StatusCallbacks;
import com.amazon.whisperplay.cds.TestHost;
import com.amazon.whisperplay.cds.common.service.source.WhisperCastServicesBroadcastReceiver;
import com.amazon.whisperplay.cds.common.service.source.WhisperCastSourceServiceImpl;
import com.amazon.whisperplay.cds.common.util.P2pWfdDeviceInfo;
import com.amazon.whisperplay.cds.qc.service.SinkCoordinationService;
import com.amazon.whisperplay.cds.qc.service.WhisperCastSourceServicesHandler;
import com.qualcomm.wfd.service.WfdSessionService;

import org.apache.thrift.TException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import p2pstandin.P2pFrameworkShadow;

@RunWith(RobolectricTestRunner.class)
public class SourceServicesTest {
    /**
     * The sink's address is used as both its uuid and its MAC, so the source can resolve the
     * device by either one.
     */
    private static final Device SINK_DEVICE = new Device(SINK, "Sink", 0, SINK, null);
    /**
     * Permission the mirroring receiver must be registered with; one test grants it to the app
     * before sending intents.
     */
    private static final String MIRRORING_PERMISSION = "com.amazon.whisperplay.cds.permission.MIRRORING";

    /**
     * Attached directly to the manager, this sees progress the client callbacks may not report,
     * such as a pause after the listener is removed.
     */
    private final TestHost.Recorder recorder = new TestHost.Recorder();
    private WfdSessionService session;
    private ServiceController<WhisperCastSourceServicesHandler> controller;
    private ServiceHandlerBase handler;
    private StatusCallbacks callbacks;
    private CDSWhisperCastSourceService.Iface source;

    @Before
    public void startSource() throws Exception {
        // The registry, the source singleton and the recorded metrics are all static, so all three
        // are reset to keep one test's state out of the next.
        WhisperLinkUtil.reset();
        ReflectionHelpers.setStaticField(WhisperCastSourceServiceImpl.class, "mInstance", null);
        AndroidMetricsFactoryImpl.getRecordedEvents(true);
        // This must be bound before create, because the handler's manager binds the session
        // service while it starts.
        session = TestHost.bindSessionService();
        controller = Robolectric.buildService(WhisperCastSourceServicesHandler.class).create();
        handler = controller.get();
        // The recorder is added after create, so statuses reported during create itself are not
        // recorded; the tests only wait on later events.
        handler.mDisplayManager.addListener(recorder);
        // Device type 0 on the session service together with a non-null local WFD device shows
        // that the manager has started as a source.
        TestHost.await("source ready", () -> session.getDeviceType() == 0
                && handler.mDisplayManager.getLocalWfdDevice() != null);
        callbacks = new StatusCallbacks();
        // The source is reached by its id amzn.wcsrc on the local device, over a Thrift client, as
        // a remote client would reach it.
        source = TestHost.connect(WhisperLinkUtil.getLocalDevice(true), "amzn.wcsrc", new CDSWhisperCastSourceService.Client.Factory());
        // A new callbacks object per test means its list starts empty and receives every change
        // from this point on.
        source.addStatusListener(callbacks.callback());
    }

    @After
    public void stopSource() {
        // The field is null when a test has already destroyed the handler itself, which avoids a
        // second destroy.
        if (controller != null) {
            controller.destroy();
        }
    }

    /**
     * Adds the sink to the registry with exactly the listed service ids, then places it as an
     * available P2P peer and waits until the manager knows it. A test can pass no ids when it
     * registers the sink's services itself.
     */
    private void placeSink(String... services) throws Exception {
        List<Description> descs = new ArrayList<Description>();
        for (String sid : services) {
            Description desc = new Description();
            desc.setSid(sid);
            descs.add(desc);
        }
        WhisperLinkUtil.addDevice(SINK_DEVICE, descs.toArray(new Description[0]));
        // Type 1, available. The manager tests show that a type-0 peer is refused at session
        // start.
        P2pFrameworkShadow.placePeer(SINK, 1, true);
        TestHost.await("sink found", () -> handler.mDisplayManager.getDevice(SINK) != null);
    }

    /**
     * Takes the direct path, since the sink offers amzn.wcast. The helper returns once the client
     * has seen the connection and then an active cast.
     */
    private void mirrorToSink() throws Exception {
        placeSink("amzn.wcast");
        source.startMirrorScreenSession(SINK_DEVICE, 3);
        callbacks.await("CONN CONNECTED " + SINK, "WC ACTIVE " + SINK);
    }

    /**
     * Properties published for the source service id; the tests treat null as nothing published
     * yet.
     */
    private static Map<String, String> published() {
        return WPENPublisherUtil.getProperties("amzn.wcsrc");
    }

    /**
     * Opens a registrar connection on every call and collects the ids of services registered on
     * the local device.
     */
    private static List<String> registeredSids() throws TException {
        List<String> sids = new ArrayList<String>();
        Registrar.Iface registrar = WhisperLinkUtil.getRegistrarConnection().connect();
        for (Description desc : registrar.getServicesByDevice(WhisperLinkUtil.getLocalDevice(true))) {
            sids.add(desc.getSid());
        }
        return sids;
    }

    /**
     * True only for a receiver of this class that is registered for the start action and with the
     * mirroring permission. Together the three checks single it out from any other receiver.
     */
    private boolean mirroringReceiverRegistered() {
        for (org.robolectric.shadows.ShadowApplication.Wrapper w
                : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (w.getBroadcastReceiver() instanceof WhisperCastServicesBroadcastReceiver
                    && w.getIntentFilter().hasAction("com.amzn.whisperlink.cds.mirroring.start")
                    && MIRRORING_PERMISSION.equals(w.broadcastPermission)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void startRegistersTheServicesAndStartsASourceAndDestroyUndoesIt() throws Exception {
        assertTrue(registeredSids().containsAll(java.util.Arrays.asList("amzn.crdsrc", "amzn.wcsrc", "amzn.wcast")));
        // Type 0 is the source role, the same value the manager tests check.
        assertEquals(0, P2pWfdDeviceInfo.getWfdInfoFor(handler.mDisplayManager.getLocalWfdDevice()).getDeviceType());
        assertFalse(handler.mDisplayManager.isSinkEnabled());
        assertTrue(mirroringReceiverRegistered());
        // Destroy must remove the source service and the receiver and unbind the session service.
        // A non-empty unbound list shows that an unbind took place.
        controller.destroy();
        assertFalse(registeredSids().contains("amzn.wcsrc"));
        assertFalse(mirroringReceiverRegistered());
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().isEmpty());
        // Clearing the controller stops the After step from destroying the handler a second time.
        controller = null;
    }

    @Test
    public void isSupportedKnowsMirrorAndStandbyInAnyCase() throws Exception {
        assertTrue(source.isSupported("feature.mirror"));
        // Mixed-case input is still recognised, so feature names are compared without regard to
        // case.
        assertTrue(source.isSupported("FEATURE.Standby"));
        assertFalse(source.isSupported("feature.photo"));
    }

    @Test
    public void availabilityComesFromThePeersWfdInfo() throws Exception {
        placeSink("amzn.wcast");
        assertTrue(source.isAvailableForSession(SINK_DEVICE));
        // A device that was never placed as a peer has no WFD info, so it is not available.
        assertFalse(source.isAvailableForSession(new Device("other", "Other", 0, "02:00:00:00:00:07", null)));
        // The bridge is the amzn.wcast service on the sink device, called here as a client would
        // call it.
        CDSWhisperCastService.Iface bridge = TestHost.connect(SINK_DEVICE, "amzn.wcast", new CDSWhisperCastService.Client.Factory());
        assertTrue(bridge.isAvailableForSession());
        // Placing the same peer again as unavailable updates its info. The client hears AVAIL
        // false, and the bridge's answer may change only afterwards, hence the separate polling
        // wait.
        P2pFrameworkShadow.placePeer(SINK, 1, false);
        callbacks.await("AVAIL false " + SINK);
        TestHost.await("unavailable", () -> !bridge.isAvailableForSession());
    }

    @Test
    public void directMirroringPublishesAndAnswersTheSession() throws Exception {
        mirrorToSink();
        // This asks for IDLE between CONNECTED and ACTIVE, a stricter sequence than the one
        // mirrorToSink waits for.
        callbacks.await("CONN CONNECTED " + SINK, "WC IDLE " + SINK, "WC ACTIVE " + SINK);
        // Each change is published from its own worker, so IDLE and ACTIVE may land in either order.
        TestHost.await("published", () -> published() != null && published().get("source_state").matches("IDLE|ACTIVE"));
        assertEquals(SINK, published().get("target_macaddr"));
        assertEquals(SINK, published().get("target_uuid"));
        assertEquals(SINK_DEVICE, source.getConnectedDevice());
        assertEquals(ConnectionState.CONNECTED, source.getConnectionState());
        assertEquals(WhisperCastState.ACTIVE, source.getWhisperCastState());
        // Losing availability during a session must be reported only as availability; the cast
        // state has to stay ACTIVE.
        P2pFrameworkShadow.placePeer(SINK, 1, false);
        callbacks.await("AVAIL false " + SINK);
        assertEquals("an availability change keeps the session's state", WhisperCastState.ACTIVE,
                source.getWhisperCastState());
    }

    @Test
    public void startsThatCannotBeMadeAreTExceptions() throws Exception {
        // Registered with no services, so neither the direct path nor the coordination path
        // applies and the start must throw.
        WhisperLinkUtil.addDevice(new Device("bare", "Bare", 0, "02:00:00:00:00:05", null));
        try {
            source.startMirrorScreenSession(WhisperLinkUtil.getDevice("bare"), 3);
            fail("a device with neither service");
        } catch (TException expected) {
        }
        // The refused start must not leave a current session MAC behind.
        assertNull(WhisperCastSourceServiceImpl.getInstance().getCurrentSessionDeviceMac());
        try {
            source.startMirrorScreenSession(null, 3);
            fail("a null device");
        } catch (TException expected) {
        }
        try {
            source.startMirrorScreenSessionToUuid("unknown", 3);
            fail("an unknown uuid");
        } catch (TException expected) {
        }
        // After a successful mirror, a start while that session is active is refused as well.
        mirrorToSink();
        try {
            source.startMirrorScreenSession(SINK_DEVICE, 3);
            fail("a second start while busy");
        } catch (TException expected) {
        }
    }

    @Test
    public void coordinationPathAsksTheSinkThenConnectsWhenDiscovered() throws Exception {
        final List<String> asked = new ArrayList<String>();
        // The subclass only counts getSinkInfo calls, so the test can check how often the
        // coordination path asked this service.
        SinkCoordinationService coordination = new SinkCoordinationService(RuntimeEnvironment.getApplication()) {
            @Override
            public Map<String, String> getSinkInfo() throws TException {
                asked.add("getSinkInfo");
                return super.getSinkInfo();
            }
        };
        // Registers the coordination service on the sink device so the source reaches it there.
        WhisperLinkUtil.registerService(SINK_DEVICE, coordination);
        // This device offers only amzn.crdsnk and has no MAC. The start goes through coordination
        // but cannot name a peer, so the client sees CONN FAILED with a null cds id.
        Device noMac = new Device("nomac", "No mac", 0, null, null);
        WhisperLinkUtil.addDevice(noMac, new Description().setSid("amzn.crdsnk"));
        source.startMirrorScreenSession(noMac, 3);
        callbacks.await("CONN FAILED null");
        // The sink is placed without a direct service, so this second start must take the
        // coordination path and connect once the manager discovers the peer.
        placeSink();
        source.startMirrorScreenSession(SINK_DEVICE, 3);
        recorder.await("CONNECTED " + SINK + " 0", "ACTIVE " + SINK + " 0");
        callbacks.await("CONN CONNECTED " + SINK, "WC ACTIVE " + SINK);
        // Only the start to the sink asked this service for its info, and it asked exactly once.
        assertEquals("[getSinkInfo]", asked.toString());
        // The coordination service holds the source device, whose uuid on this host is local, as
        // its target.
        assertEquals("local", coordination.getTargetDevice().getUuid());
    }

    @Test
    public void mirroringByUuid() throws Exception {
        placeSink("amzn.wcast");
        // The sink is resolved from the uuid alone; SINK is also the sink device's uuid.
        source.startMirrorScreenSessionToUuid(SINK, 3);
        callbacks.await("CONN CONNECTED " + SINK, "WC ACTIVE " + SINK);
    }

    @Test
    public void stopSessionEndsAndClearsTheSession() throws Exception {
        mirrorToSink();
        source.stopSession();
        callbacks.await("WC TEARDOWN " + SINK, "CONN AVAILABLE " + SINK);
        // Clearing happens asynchronously and after the callbacks. The session MAC becomes null,
        // while the published target and state are set to empty strings rather than removed.
        TestHost.await("cleared", () -> WhisperCastSourceServiceImpl.getInstance().getCurrentSessionDeviceMac() == null
                && "".equals(published().get("target_macaddr")) && "".equals(published().get("source_state")));
    }

    @Test
    public void pauseAndResumeReachTheListeners() throws Exception {
        mirrorToSink();
        source.pauseSession();
        // Each wait pairs the previous state with the new one, so the order of the transitions is
        // checked and not just their presence.
        callbacks.await("WC ACTIVE " + SINK, "WC STANDBY " + SINK);
        source.resumeSession();
        callbacks.await("WC STANDBY " + SINK, "WC ACTIVE " + SINK);
    }

    @Test
    public void aRemovedListenerGetsNoMoreCallbacks() throws Exception {
        mirrorToSink();
        // A handle built again from the same device and description removes the one that was added
        // in setup.
        source.removeStatusListener(callbacks.callback());
        source.pauseSession();
        // The manager's recorder proves the pause took effect, so a missing client callback comes
        // from the removal and not from timing.
        recorder.await("STANDBY " + SINK + " 0");
        assertFalse(callbacks.calls().contains("WC STANDBY " + SINK));
    }

    @Test
    public void theBridgeMirrorsToItsTargetAndSupportsNothingElse() throws Exception {
        placeSink("amzn.wcast");
        CDSWhisperCastService.Iface bridge = TestHost.connect(SINK_DEVICE, "amzn.wcast", new CDSWhisperCastService.Client.Factory());
        // The bridge starts mirroring to the sink it runs for, without being given a device.
        bridge.startMirrorScreenSession(3);
        callbacks.await("CONN CONNECTED " + SINK, "WC ACTIVE " + SINK);
        // The three other session kinds are tried in turn, and each must throw TException.
        for (int kind = 0; kind < 3; kind++) {
            try {
                if (kind == 0) {
                    bridge.startPhotoSession();
                } else if (kind == 1) {
                    bridge.startAudioSession();
                } else {
                    bridge.startVideoSession();
                }
                fail("not supported");
            } catch (TException expected) {
            }
        }
    }

    @Test
    public void mirroringIntentsStartPauseResumeAndStop() throws Exception {
        // The app holds the permission it declares, as on a device.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(MIRRORING_PERMISSION);
        placeSink("amzn.wcast");
        WhisperLinkUtil.addDevice(SINK_DEVICE);
        // Sent without a UUID extra, this start is dropped; the count check below proves that only
        // the second start connected.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.amzn.whisperlink.cds.mirroring.start"));
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent("com.amzn.whisperlink.cds.mirroring.start").putExtra("UUID", SINK));
        callbacks.await("CONN CONNECTED " + SINK, "WC ACTIVE " + SINK);
        // Counts exact recorder entries. A second CONNECTED would mean the start without a UUID
        // had been acted on.
        assertEquals("the start without a UUID was dropped", 1, count(recorder.snapshot(), "CONNECTED " + SINK + " 0"));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.amzn.whisperlink.cds.mirroring.pause"));
        callbacks.await("WC ACTIVE " + SINK, "WC STANDBY " + SINK);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.amzn.whisperlink.cds.mirroring.resume"));
        callbacks.await("WC STANDBY " + SINK, "WC ACTIVE " + SINK);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.amzn.whisperlink.cds.mirroring.stop"));
        callbacks.await("WC TEARDOWN " + SINK, "CONN AVAILABLE " + SINK);
    }

    /**
     * Counts exact matches, for checks like "only once" that ordered waits cannot express.
     */
    private static int count(List<String> events, String event) {
        int n = 0;
        for (String e : events) {
            n += e.equals(event) ? 1 : 0;
        }
        return n;
    }

    /** Waits for a metric event with the counter and returns the latest. */
    private static MetricEvent awaitMetric(String counter) throws Exception {
        TestHost.await("metric " + counter, () -> !TestHost.metricsWith(counter).isEmpty());
        List<MetricEvent> found = TestHost.metricsWith(counter);
        return found.get(found.size() - 1);
    }

    @Test
    public void metricsRecordTheStartAndHowTheSessionEnded() throws Exception {
        mirrorToSink();
        MetricEvent started = awaitMetric("MirroringStarted");
        // The stop metric must carry the same session id as the start, which ties the two events
        // to one session.
        String sessionId = started.getStrings().get("MirroringSessionId");
        source.stopSession();
        MetricEvent stopped = awaitMetric("MirroringStopSession");
        assertTrue(stopped.getTimers().containsKey("MirroringDuration"));
        assertEquals(sessionId, stopped.getStrings().get("MirroringSessionId"));

        // Resets the recorded metrics so that the second phase cannot match events left from the
        // first.
        AndroidMetricsFactoryImpl.getRecordedEvents(true);
        callbacks.await("CONN AVAILABLE " + SINK);
        // A busy source refuses a new start, so the previous session's MAC has to be cleared
        // before starting again.
        TestHost.await("session cleared", () -> WhisperCastSourceServiceImpl.getInstance().getCurrentSessionDeviceMac() == null);
        source.startMirrorScreenSession(SINK_DEVICE, 3);
        awaitMetric("MirroringStarted");
        // Ending the session from the session service, not from the client, gives a teardown
        // metric instead of a stop-session one, and both carry a duration.
        session.teardown();
        MetricEvent tornDown = awaitMetric("MirroringTeardown");
        assertTrue(tornDown.getTimers().containsKey("MirroringDuration"));
    }
}
