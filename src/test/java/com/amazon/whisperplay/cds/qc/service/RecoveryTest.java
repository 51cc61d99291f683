/*
 * Checks that the sink and source services, when created while a Wi-Fi Display session is already
 * running, pick up that session rather than wait for a new one. Each test first brings up a P2P
 * link through P2pFrameworkShadow and starts a session on the bound WfdSessionService. Only then
 * does it create the service, so recovery is the only way the service can learn of the peer. The
 * sink test waits for a recovered connection on the manager's listener. The source test waits for
 * the source singleton to report the peer, then reads it back over the amzn.wcsrc Thrift service.
 */
package com.amazon.whisperplay.cds.qc.service;

import static com.amazon.whisperplay.cds.TestHost.SINK;
import static org.junit.Assert.assertEquals;

import android.app.Service;
import android.os.Bundle;

import com.amazon.whisperlink.cds.CDSWhisperCastSourceService;
import com.amazon.whisperlink.cds.ConnectionState;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.util.WhisperLinkUtil;
import com.amazon.whisperplay.cds.TestHost;
import com.amazon.whisperplay.cds.common.manager.CDSWifiDisplayManager;
import com.amazon.whisperplay.cds.common.service.source.WhisperCastSourceServiceImpl;
import com.qualcomm.wfd.WfdDevice;
import com.qualcomm.wfd.service.IWfdActionListener;
import com.qualcomm.wfd.service.WfdSessionService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import p2pstandin.P2pFrameworkShadow;

/** A service that starts while a session is going on recovers it. */
@RunWith(RobolectricTestRunner.class)
public class RecoveryTest {
    /**
     * Collects the manager's status events as strings, which await matches against.
     */
    private final TestHost.Recorder recorder = new TestHost.Recorder();
    private WfdSessionService session;
    /**
     * Every test must assign this, because stop() destroys it without a null check.
     */
    private ServiceController<? extends Service> controller;

    @Before
    public void reset() {
        WhisperLinkUtil.reset();
        // Clears the singleton so that getInstance() in the source test sees this test's service,
        // not an instance left by an earlier test.
        ReflectionHelpers.setStaticField(WhisperCastSourceServiceImpl.class, "mInstance", null);
        // Bound before any test step, because sessionGoingOn drives this session object.
        session = TestHost.bindSessionService();
    }

    @After
    public void stop() {
        controller.destroy();
    }

    /** The P2P link and the display session are up before the service starts. */
    private void sessionGoingOn(String peer, int localType, int peerType, boolean ownsGroup) throws Exception {
        // The P2P group is formed before the display session starts, as it would be on a device;
        // ownsGroup tells whether this device is the group owner.
        P2pFrameworkShadow.placePeer(peer, peerType, false);
        P2pFrameworkShadow.peerConnects(peer, ownsGroup);
        // Only the remote device carries a MAC, and that MAC is what the services must later
        // report.
        WfdDevice local = new WfdDevice();
        local.deviceType = localType;
        WfdDevice remote = new WfdDevice();
        remote.deviceType = peerType;
        remote.macAddress = peer;
        // Every callback is ignored, because the results are read from the services and not from
        // the session.
        session.init(new IWfdActionListener.Stub() {
            public void onStateUpdate(int state, int sessionId) {
            }

            public void notifyEvent(int event, int sessionId) {
            }

            public void notify(Bundle bundle, int sessionId) {
            }
        }, local);
        // Starting the session before any service exists is what leaves a session for the service
        // to recover.
        session.startWfdSession(remote);
    }


    @Test
    public void theSinkRecoversTheSessionsSource() throws Exception {
        String source = "02:00:00:00:00:03";
        // This device is type 1 and the source is type 0, and this device does not own the group.
        sessionGoingOn(source, 1, 0, false);
        // buildService constructs the service without running onCreate, so mMgr already exists and
        // the recorder is listening before create() starts recovery.
        controller = Robolectric.buildService(WhisperCastServicesHandler.class);
        ((CDSWifiDisplayManager) ReflectionHelpers.getField(controller.get(), "mMgr")).addListener(recorder);
        controller.create();
        recorder.await("RECOVER CONNECTED " + source);
    }

    @Test
    public void theSourceTakesTheRecoveredSinkAsItsSessionDevice() throws Exception {
        // Registered before the service starts, so the source can turn the recovered MAC into this
        // Device, which getConnectedDevice must then equal.
        Device sinkDevice = new Device(SINK, "Sink", 0, SINK, null);
        WhisperLinkUtil.addDevice(sinkDevice);
        // The roles are reversed here: this device is type 0, the peer is type 1, and this device
        // owns the group.
        sessionGoingOn(SINK, 0, 1, true);
        // The source's manager is made on create; its translator hears the recovery.
        controller = Robolectric.buildService(WhisperCastSourceServicesHandler.class).create();
        // Polled, because recovery is not assumed to be finished when create() returns; the Thrift
        // answers below are meaningful only after this.
        TestHost.await("session device", () -> SINK.equals(WhisperCastSourceServiceImpl.getInstance().getCurrentSessionDeviceMac()));
        // Reaches the source service as a client would, by its service id on the local device.
        CDSWhisperCastSourceService.Iface source = TestHost.connect(WhisperLinkUtil.getLocalDevice(true), "amzn.wcsrc",
                new CDSWhisperCastSourceService.Client.Factory());
        assertEquals(sinkDevice, source.getConnectedDevice());
        assertEquals(ConnectionState.CONNECTED, source.getConnectionState());
    }
}
