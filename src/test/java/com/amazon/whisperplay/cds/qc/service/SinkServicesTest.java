/*
 * Drives the sink-side WhisperCastServicesHandler end to end under Robolectric. startSink creates
 * the service and attaches a recorder to its QcomWifiDisplayManager. It waits until the session
 * service reports device type 1 and a local WFD device exists, then opens a Thrift client for the
 * amzn.crdsnk coordination service. The tests then act out a source through P2pFrameworkShadow and
 * check what the sink does: the activities and broadcasts it sends, the session it starts and its
 * peer address, the metrics recorded through AndroidMetricsFactoryImpl, and how its progress
 * listener treats repeated statuses. One test edits the host's network interfaces with ip(8).
 */
package com.amazon.whisperplay.cds.qc.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.wifi.p2p.WifiP2pDevice;

import com.amazon.client.metrics.AndroidMetricsFactoryImpl;
import com.amazon.whisperlink.cds.CDSSinkCoordinationService;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.Route;
import com.amazon.whisperlink.util.WhisperLinkUtil;
import com.amazon.whisperplay.cds.TestHost;
import com.amazon.whisperplay.cds.common.manager.WifiDisplayConnectionProgressListener;
import com.amazon.whisperplay.cds.common.manager.WifiDisplayConnectionProgressListener.Status;
import com.amazon.whisperplay.cds.common.util.P2pWfdDeviceInfo;
import com.amazon.whisperplay.cds.qc.manager.QcomWifiDisplayManager;
import com.qualcomm.wfd.WfdDevice;
import com.qualcomm.wfd.service.WfdSessionService;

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
import java.util.Collections;
import java.util.List;

import p2pstandin.P2pFrameworkShadow;

@RunWith(RobolectricTestRunner.class)
public class SinkServicesTest {
    private static final String SOURCE = "02:00:00:00:00:03";
    private static final String DISCOVERY = "com.amazon.whispercast.discovery";
    private static final String ACTIVE = "com.amazon.wcast.intent.action.WIFI_DISPLAY_ACTIVE";

    private final TestHost.Recorder recorder = new TestHost.Recorder();
    private WfdSessionService session;
    private ServiceController<WhisperCastServicesHandler> controller;
    private QcomWifiDisplayManager manager;
    private CDSSinkCoordinationService.Iface coordination;

    @Before
    public void startSink() throws Exception {
        WhisperLinkUtil.reset();
        // Passing true empties the events recorded in earlier tests, so metricsWith sees only this
        // test's events.
        AndroidMetricsFactoryImpl.getRecordedEvents(true);
        session = TestHost.bindSessionService();
        controller = Robolectric.buildService(WhisperCastServicesHandler.class).create();
        manager = ReflectionHelpers.getField(controller.get(), "mMgr");
        manager.addListener(recorder);
        // Until both hold, the sink has not finished setting itself up, and the checks in
        // startRegisters... would race it.
        TestHost.await("sink ready", () -> session.getDeviceType() == 1 && manager.getLocalWfdDevice() != null);
        coordination = TestHost.connect(WhisperLinkUtil.getLocalDevice(true), "amzn.crdsnk",
                new CDSSinkCoordinationService.Client.Factory());
    }

    @After
    public void stopSink() {
        // Null when a test has already destroyed the service itself, so it is not destroyed twice.
        if (controller != null) {
            controller.destroy();
        }
    }

    /**
     * Waits until the manager lists the peer before the peer connects, so the connection concerns
     * a device the manager already knows.
     */
    private void connectSource(String address, int type, boolean sinkOwnsGroup) throws Exception {
        P2pFrameworkShadow.placePeer(address, type, true);
        TestHost.await("source found", () -> manager.getDevice(address) != null);
        P2pFrameworkShadow.peerConnects(address, sinkOwnsGroup);
    }

    /**
     * Goes through every broadcast the application has sent in this test, so the counts only grow
     * and earlier intents keep their indexes.
     */
    private static List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<Intent>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    @Test
    public void startRegistersCoordinationAndAdvertisesAnAvailablePrimarySink() throws Exception {
        P2pWfdDeviceInfo local = P2pWfdDeviceInfo.getWfdInfoFor(manager.getLocalWfdDevice());
        assertEquals(1, local.getDeviceType());
        assertTrue(local.isAvailableForSession());
        assertTrue(manager.isSinkEnabled());
        // A bound connection after create shows that the service bound to something while
        // starting.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size() > 0);
        // Nulled so that stopSink skips its destroy.
        controller.destroy();
        controller = null;
        // After destroy, amzn.crdsnk is no longer registered on the local device and an unbound
        // connection has been recorded.
        assertNull(WhisperLinkUtil.quickDescriptionLookup(new com.amazon.whisperlink.util.SimpleFilter
                .ServiceIdDeviceFilter("amzn.crdsnk", WhisperLinkUtil.getLocalDevice(true))));
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().isEmpty());
    }

    @Test
    public void allowConnectionStartsHomeThenBroadcastsTheDevice() throws Exception {
        coordination.allowConnection(new Device("src", "Living room", 0, SOURCE, null));
        Intent home = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        // The discovery broadcast is not there straight after the call, so it is polled for rather
        // than read at once.
        assertTrue("a second later", broadcasts(DISCOVERY).isEmpty());
        TestHost.await("discovery broadcast", () -> broadcasts(DISCOVERY).size() == 1);
        assertEquals(SOURCE, broadcasts(DISCOVERY).get(0).getStringExtra("com.amazon.intent.extra.cds_device"));
        assertEquals("Living room", broadcasts(DISCOVERY).get(0).getStringExtra("com.amazon.intent.extra.cds_name"));

        // Starts home again and sends a second discovery broadcast, this one without extras.
        coordination.becomeDiscoverable();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        TestHost.await("second broadcast", () -> broadcasts(DISCOVERY).size() == 2);
        assertNull(broadcasts(DISCOVERY).get(1).getExtras());
        assertEquals(Collections.singletonMap("sink.ap.shutdown", "true"), coordination.getSinkInfo());
    }

    private void assertSessionWith(String address, String ip) throws Exception {
        // Each expected event names the address and ends in 0; after them, the session's connected
        // device must carry the MAC and the given IP.
        recorder.await("CONNECTED " + address + " 0", "STARTING " + address + " 0", "ACTIVE " + address + " 0");
        WfdDevice peer = session.getStatus().connectedDevice;
        assertEquals(address, peer.macAddress);
        assertEquals(ip, peer.ipAddress);
    }

    @Test
    public void aSourceConnectsAndTheSessionStartsWithTheGroupOwnersAddress() throws Exception {
        connectSource(SOURCE, 0, false);
        assertSessionWith(SOURCE, "127.0.0.1");
    }

    @Test
    public void aGroupGoneBeforeItsInfoArrivesStartsNoSessionAndTheManagerGoesOn() throws Exception {
        // Calls the manager's private setSourceDeviceForP2pConnection with 1 before any source is
        // known; the connection that follows must still give a full session with the same address.
        ReflectionHelpers.callInstanceMethod(manager, "setSourceDeviceForP2pConnection",
                ReflectionHelpers.ClassParameter.from(int.class, 1));
        connectSource(SOURCE, 0, false);
        assertSessionWith(SOURCE, "127.0.0.1");
    }

    @Test
    public void aDualDeviceWhoseOwnerAddressDiffersByOneBitIsAccepted() throws Exception {
        // The source's interface address differs from SOURCE in one bit: 0x03 and 0x07 differ only
        // in 0x04. With type 3 the sink must still accept it.
        P2pFrameworkShadow.setInterfaceAddress(SOURCE, "02:00:00:00:00:07");
        connectSource(SOURCE, 3, false);
        assertSessionWith(SOURCE, "127.0.0.1");
    }

    @Test
    public void aPrimarySinkIsRefused() throws Exception {
        connectSource(SOURCE, 1, false);
        // No event arrives to wait for, so the main looper is pumped every 10 ms for 500 ms to let
        // any pending work run before the absence is checked.
        long end = System.currentTimeMillis() + 500;
        while (System.currentTimeMillis() < end) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertFalse(recorder.snapshot().toString().contains("CONNECTED"));
        assertNull(session.getStatus().connectedDevice);
    }

    @Test
    public void asGroupOwnerTheSourceComesFromTheArpTable() throws Exception {
        String mac = "02:11:22:33:44:55";
        // Clears any p2p0 left from an earlier run; ip() ignores a failing del.
        ip("link", "del", "p2p0");
        // A veth pair gives p2p0 a link that can hold a neighbour entry.
        ip("link", "add", "p2p0", "type", "veth", "peer", "name", "p2p0peer");
        try {
            ip("neigh", "replace", "169.254.49.2", "lladdr", mac, "dev", "p2p0", "nud", "permanent");
            connectSource(mac, 0, true);
            assertSessionWith(mac, "169.254.49.2");
        } finally {
            // Runs even when the test fails, so the host keeps no p2p0 from this test.
            ip("link", "del", "p2p0");
        }
    }

    /** Runs ip(8), as root, on this machine's ARP table. */
    private static void ip(String... args) throws Exception {
        List<String> command = new ArrayList<String>();
        command.add("ip");
        Collections.addAll(command, args);
        // Merging stderr into stdout makes the thrown message hold the tool's whole complaint.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(process.getInputStream().readAllBytes());
        // A failing command throws unless its second argument is del. args[1] is read only on
        // failure, so a failing call needs at least two arguments.
        if (process.waitFor() != 0 && !"del".equals(args[1])) {
            throw new IllegalStateException(command + ": " + out);
        }
    }

    @Test
    public void progressListenerBroadcastsAndRecordsTheSession() throws Exception {
        // The route value carries A1B2 between wp:deviceType: and :x, and that is the DeviceType
        // string that MirroringStarted must carry.
        java.util.Map<String, Route> routes = Collections.singletonMap("cloud", new Route("wp:deviceType:A1B2:x"));
        coordination.allowConnection(new Device("src", "Living room", 0, SOURCE, routes));
        // Waiting here makes the allowConnection broadcast index 0, so index 1 below is the one
        // sent on CONNECTED.
        TestHost.await("allow broadcast", () -> broadcasts(DISCOVERY).size() == 1);
        connectSource(SOURCE, 0, false);
        recorder.await("ACTIVE " + SOURCE + " 0");
        TestHost.await("active broadcast", () -> broadcasts(ACTIVE).size() == 1);
        assertNull("CONNECTED sends the discovery broadcast without extras", broadcasts(DISCOVERY).get(1).getExtras());
        assertEquals("A1B2", TestHost.metricsWith("MirroringStarted").get(0).getStrings().get("DeviceType"));

        // The handler's own listener is called directly with a second ACTIVE for the same device
        // and code.
        WifiDisplayConnectionProgressListener listener = ReflectionHelpers.getField(controller.get(), "mProgressListener");
        WifiP2pDevice source = manager.getDevice(SOURCE);
        listener.onStatusChange(source, Status.ACTIVE, 0);
        assertEquals("the first ACTIVE alone is broadcast", 1, broadcasts(ACTIVE).size());

        // Teardown must give one MirroringDurationSec event with a MirroringStopSession counter
        // and clear the coordination service's target device.
        session.teardown();
        recorder.await("TEARDOWN " + SOURCE + " 0");
        TestHost.await("end metric", () -> TestHost.metricsWith("MirroringDurationSec").size() == 1);
        assertTrue(TestHost.metricsWith("MirroringDurationSec").get(0).getCounters().containsKey("MirroringStopSession"));
        assertNull(((SinkCoordinationService) ReflectionHelpers.getField(controller.get(), "mSinkCoordinate")).getTargetDevice());
        // Repeating TEARDOWN after the session has already ended must not record the duration
        // again.
        listener.onStatusChange(source, Status.TEARDOWN, 0);
        assertEquals("a second TEARDOWN records nothing", 1, TestHost.metricsWith("MirroringDurationSec").size());
    }
}
