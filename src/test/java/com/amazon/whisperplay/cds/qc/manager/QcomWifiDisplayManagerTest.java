/*
 * Exercises the display manager directly as a source. Each test binds the display-session service,
 * initializes the manager in role 0 with a recorder attached, waits for the local WFD device, and
 * cleans up afterwards. Peers are placed through the P2P framework shadow, and every outcome is
 * read as an ordered sequence of "STATUS address detail" strings. The cases cover discovery then
 * connect, a known or unknown peer, a framework refusal, availability changes, refused or failing
 * session starts, pause and resume, session-state mapping, and an HDCP runtime error.
 */
package com.amazon.whisperplay.cds.qc.manager;

import static com.amazon.whisperplay.cds.TestHost.SINK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.RemoteException;

import com.amazon.whisperplay.cds.TestHost;
import com.amazon.whisperplay.cds.common.util.P2pWfdDeviceInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.qualcomm.wfd.WfdDevice;
import com.qualcomm.wfd.WfdEnums.SessionState;
import com.qualcomm.wfd.WfdEnums.WfdEvent;
import com.qualcomm.wfd.service.IWfdActionListener;
import com.qualcomm.wfd.service.WfdSessionService;

import p2pstandin.P2pFrameworkShadow;

@RunWith(RobolectricTestRunner.class)
public class QcomWifiDisplayManagerTest {
    private final TestHost.Recorder recorder = new TestHost.Recorder();
    private QcomWifiDisplayManager manager;
    private WfdSessionService session;

    @Before
    public void bindAndStart() throws Exception {
        session = TestHost.bindSessionService();
        startAsSource();
    }

    private void startAsSource() throws Exception {
        manager = new QcomWifiDisplayManager();
        manager.addListener(recorder);
        // Role 0 is the source; the tests expect device type 0 afterwards.
        manager.initialize(RuntimeEnvironment.getApplication(), 0);
        // The local WFD device appears asynchronously, so tests must not act before it is set.
        TestHost.await("this device's WFD info", () -> manager.getLocalWfdDevice() != null);
    }

    @After
    public void cleanup() {
        // Releases the manager after every test. One test also calls this partway through to
        // restart with a different session service.
        manager.cleanup();
    }

    private void placeAndFind(String address, int type) throws Exception {
        // Places the peer as available with the given WFD type and waits until the manager has it.
        P2pFrameworkShadow.placePeer(address, type, true);
        TestHost.await("peer " + address, () -> manager.getDevice(address) != null);
    }

    @Test
    public void initializeAsSourceAdvertisesAnAvailableSource() {
        P2pWfdDeviceInfo info = P2pWfdDeviceInfo.getWfdInfoFor(manager.getLocalWfdDevice());
        assertEquals(0, info.getDeviceType());
        assertTrue(info.isAvailableForSession());
        assertTrue(!manager.isSinkEnabled());
    }

    @Test
    public void connectWhenDiscoveredMirrorsThenDisconnects() throws Exception {
        // Called before the peer exists, the manager reports DISCOVERING and connects only once
        // the peer is found.
        manager.connectWhenDiscovered(SINK, 3);
        recorder.await("DISCOVERING " + SINK + " 0");
        // The peer shows up while discovery runs.
        P2pFrameworkShadow.placePeer(SINK, 1, true);
        // Once the peer appears, connect, start, idle and active must follow in this order.
        recorder.await("DISCOVERING " + SINK + " 0", "CONNECTED " + SINK + " 0", "STARTING " + SINK + " 0",
                "IDLE " + SINK + " 0", "ACTIVE " + SINK + " 0");
        manager.disconnect();
        // Disconnect tears down the session before reporting the P2P link as disconnected.
        recorder.await("ACTIVE " + SINK + " 0", "TEARDOWN " + SINK + " 0", "DISCONNECTED " + SINK + " 0");
    }

    @Test
    public void connectAndMirrorToAPeerAlreadyFound() throws Exception {
        placeAndFind(SINK, 1);
        manager.connectAndMirror(SINK, 3);
        recorder.await("CONNECTED " + SINK + " 0", "ACTIVE " + SINK + " 0");
    }

    @Test
    public void disconnectWhileDiscoveringReportsDisconnectedForTheTarget() throws Exception {
        manager.connectWhenDiscovered(SINK, 3);
        recorder.await("DISCOVERING " + SINK + " 0");
        manager.disconnect();
        recorder.await("DISCONNECTED " + SINK + " 15");
    }

    @Test
    public void aConnectTheFrameworkRefusesReportsFailedWithItsReason() throws Exception {
        placeAndFind(SINK, 1);
        // An unavailable peer makes the framework refuse the connect, and the framework's error
        // code becomes the FAILED detail.
        P2pFrameworkShadow.setPeerStatus(SINK, WifiP2pDevice.UNAVAILABLE);
        manager.connectAndMirror(SINK, 3);
        recorder.await("FAILED " + SINK + " " + WifiP2pManager.ERROR);
    }

    @Test
    public void connectAndMirrorToAnUnknownPeerReportsFailed() throws Exception {
        // The address was never placed, so the manager has no such peer and fails at once with
        // detail 0.
        manager.connectAndMirror("02:00:00:00:00:08", 3);
        recorder.await("FAILED 02:00:00:00:00:08 0");
    }

    @Test
    public void aChangeOfAvailabilityIsReported() throws Exception {
        placeAndFind(SINK, 1);
        // Placing the same peer again as unavailable changes only its availability, which is
        // reported as AVAILABILITY.
        P2pFrameworkShadow.placePeer(SINK, 1, false);
        recorder.await("AVAILABILITY " + SINK + " 0");
    }

    @Test
    public void aRefusedSessionStartFailsThenTearsDown() throws Exception {
        // A type-0 peer lets the P2P connect succeed but the session start is refused with detail
        // 10102, and the manager still tears down.
        placeAndFind(SINK, 0);
        manager.connectAndMirror(SINK, 3);
        recorder.await("CONNECTED " + SINK + " 0", "FAILED " + SINK + " 10102", "TEARDOWN " + SINK + " 0");
    }

    @Test
    public void aSessionServiceFailureFailsThenTearsDown() throws Exception {
        // Cleans up first, then binds a session service whose start throws, so that the restarted
        // manager uses that service.
        manager.cleanup();
        TestHost.bindSessionService(new WfdSessionService() {
            @Override
            public synchronized int startWfdSession(WfdDevice peer) throws RemoteException {
                throw new RemoteException("session service died");
            }
        });
        startAsSource();
        placeAndFind(SINK, 1);
        manager.connectAndMirror(SINK, 3);
        // A remote failure in the start call is reported as FAILED 10101, distinct from the 10102
        // refusal, and is followed by teardown.
        recorder.await("CONNECTED " + SINK + " 0", "FAILED " + SINK + " 10101", "TEARDOWN " + SINK + " 0");
    }

    @Test
    public void pauseAndResumeReachTheSession() throws Exception {
        mirror();
        manager.pauseSession();
        recorder.await("ACTIVE " + SINK + " 0", "STANDBY " + SINK + " 0");
        manager.resumeSession();
        recorder.await("STANDBY " + SINK + " 0", "ACTIVE " + SINK + " 0");
    }

    private void mirror() throws Exception {
        placeAndFind(SINK, 1);
        manager.connectAndMirror(SINK, 3);
        recorder.await("ACTIVE " + SINK + " 0");
    }

    @Test
    public void sessionStatesFromTheServiceMapToStatuses() throws Exception {
        mirror();
        // State updates are fed straight into the manager's listener, bypassing the session
        // service.
        IWfdActionListener listener = manager.getActionListener();
        SessionState[] states = {SessionState.PAUSE, SessionState.ESTABLISHED, SessionState.PLAY, SessionState.IDLE,
            SessionState.INITIALIZED, SessionState.INVALID};
        for (SessionState state : states) {
            // The second argument is 0 only for INITIALIZED. The expected mapping is PAUSE to
            // STANDBY, ESTABLISHED and IDLE to IDLE, PLAY to ACTIVE, INITIALIZED to INITIALIZED,
            // and INVALID to FAILED 10000.
            listener.onStateUpdate(state.ordinal(), state == SessionState.INITIALIZED ? 0 : 1);
        }
        recorder.await("STANDBY " + SINK + " 0", "IDLE " + SINK + " 0", "ACTIVE " + SINK + " 0", "IDLE " + SINK + " 0",
                "INITIALIZED " + SINK + " 0", "FAILED " + SINK + " 10000");
        // TEARDOWN is sent last because it ends the session, producing TEARDOWN and then
        // DISCONNECTED.
        listener.onStateUpdate(SessionState.TEARDOWN.ordinal(), 1);
        recorder.await("FAILED " + SINK + " 10000", "TEARDOWN " + SINK + " 0", "DISCONNECTED " + SINK + " 0");
    }

    @Test
    public void anHdcpFailureFailsWithFourAndDisconnects() throws Exception {
        mirror();
        // The event is sent as its ordinal. An HDCP runtime error must fail with detail 4, then
        // tear down and disconnect.
        session.sendEvent(WfdEvent.HDCP_RUNTIME_ERROR.ordinal());
        recorder.await("FAILED " + SINK + " 4", "TEARDOWN " + SINK + " 0", "DISCONNECTED " + SINK + " 0");
    }
}
