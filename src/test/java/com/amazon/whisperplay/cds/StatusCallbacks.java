/*
 * Callback service that plays a remote client. It registers itself on a separate device and hands
 * a callback handle to the service under test. Each status callback it receives is recorded as a
 * string, so tests can wait for an ordered sequence of them. Callbacks may arrive on other
 * threads, so the list is guarded by the instance lock and is only read through copies.
 */
package com.amazon.whisperplay.cds;

import com.amazon.whisperlink.cds.CDSWhisperCastStatusCb;
import com.amazon.whisperlink.cds.ConnectionState;
import com.amazon.whisperlink.cds.WhisperCastState;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.DeviceCallback;
import com.amazon.whisperlink.services.DefaultService;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import org.apache.thrift.TProcessor;

import java.util.ArrayList;
import java.util.List;

/** A remote client's status callback service, keeping each call as "KIND value device-cdsId". */
public class StatusCallbacks extends DefaultService implements CDSWhisperCastStatusCb.Iface {
    /**
     * A fixed client device, separate from the local one, that this callback service lives on.
     */
    public static final Device CLIENT = new Device("client", "Client", 0, "02:00:00:00:00:09", null);
    private final List<String> mCalls = new ArrayList<String>();

    public StatusCallbacks() {
        super("test.statuscb");
        // Registering in the constructor makes the service reachable as soon as it exists, and
        // callback() depends on the description this sets up.
        WhisperLinkUtil.registerService(CLIENT, this);
    }

    /**
     * Each call builds a new device-and-description handle for the same service; the tests pass
     * one to addStatusListener and build it again for removeStatusListener.
     */
    public DeviceCallback callback() {
        return new DeviceCallback(CLIENT, new Description(getDescription()));
    }

    @Override
    public Object getProcessorImpl() {
        return this;
    }

    @Override
    public TProcessor createProcessor() {
        return new CDSWhisperCastStatusCb.Processor<CDSWhisperCastStatusCb.Iface>(this);
    }

    @Override
    public synchronized void onSessionAvailabilityChange(Device device, boolean available) {
        mCalls.add("AVAIL " + available + " " + device.getCdsId());
    }

    @Override
    public synchronized void onConnectionStateChange(Device device, ConnectionState state, int info) {
        // The info argument is dropped from CONN and WC entries, so tests match only the state and
        // the device.
        mCalls.add("CONN " + state + " " + device.getCdsId());
    }

    @Override
    public synchronized void onWhisperCastStateChange(Device device, WhisperCastState state, int info) {
        mCalls.add("WC " + state + " " + device.getCdsId());
    }

    public synchronized List<String> calls() {
        return new ArrayList<String>(mCalls);
    }

    /** Waits until the calls, in order, are among those made. */
    public void await(String... expected) throws Exception {
        // The recorded calls are polled as copies, so a call that lands between two polls is
        // picked up on the next pass.
        TestHost.awaitInOrder(this::calls, expected);
    }
}
