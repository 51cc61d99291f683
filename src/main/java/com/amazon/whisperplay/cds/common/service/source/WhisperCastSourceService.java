/*
 * Offers the shared WhisperCastSourceServiceImpl as a Thrift service with the default id
 * "amzn.wcsrc". Unlike WhisperCastService, callers name the target Device explicitly. Each session
 * and query method forwards to the singleton, and this class keeps no state of its own. The base
 * class keeps status listeners under CDSWhisperCastStatusCb, and they are reached through
 * invokeCallbackForEvent between onServerStart and onServerStop. The class also exposes a
 * UUID-based start and the current session MAC, which WhisperCastServicesBroadcastReceiver relies
 * on.
 */
package com.amazon.whisperplay.cds.common.service.source;

import com.amazon.whisperlink.cds.CDSWhisperCastSourceService;
import com.amazon.whisperlink.cds.CDSWhisperCastStatusCb;
import com.amazon.whisperlink.cds.ConnectionState;
import com.amazon.whisperlink.cds.WhisperCastState;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.DeviceCallback;
import com.amazon.whisperlink.services.DefaultService;
import com.amazon.whisperlink.util.Connection;
import com.amazon.whisperplay.cds.common.manager.CDSWifiDisplayManager;

import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;
import org.apache.thrift.TServiceClientFactory;

public class WhisperCastSourceService extends DefaultService implements CDSWhisperCastSourceService.Iface, WhisperCastSourceServiceImpl.EventTranslatorListener
{
    public WhisperCastSourceService(CDSWifiDisplayManager displayManager, WhispercastMetricsHelper metricsHelper)
    {
        // Public construction always uses the "amzn.wcsrc" id; the protected constructor lets a
        // subclass register under another id.
        this("amzn.wcsrc", displayManager, metricsHelper);
    }

    protected WhisperCastSourceService(String serviceId, CDSWifiDisplayManager displayManager, WhispercastMetricsHelper metricsHelper)
    {
        super(serviceId);
        // This uses the same lazy initialization as the bridge service: the first of the two
        // classes constructed supplies the display manager and metrics helper, and later ones
        // reuse that impl.
        if(WhisperCastSourceServiceImpl.getInstance() == null)
        {
            WhisperCastSourceServiceImpl.initialize(displayManager, metricsHelper);
        }
    }

    public Object getProcessorImpl()
    {
        return this;
    }

    public TProcessor createProcessor()
    {
        // The processor wraps this object, so Thrift calls land directly on the forwarding
        // methods.
        return new CDSWhisperCastSourceService.Processor(this);
    }

    protected Class<?>[] getCallbackInterfaces()
    {
        return new Class<?>[] { CDSWhisperCastStatusCb.class };
    }

    public void onServerStart()
    {
        super.onServerStart();
        // From here until onServerStop removes it, the impl can reach this object through
        // invokeCallbackForEvent.
        WhisperCastSourceServiceImpl.getInstance().addTranslatorListener(this);
    }

    public void onServerStop()
    {
        WhisperCastSourceServiceImpl.getInstance().removeTranslatorListener(this);
        super.onServerStop();
    }

    public boolean isSupported(String mediaType)
        throws TException
    {
        return WhisperCastSourceServiceImpl.getInstance().isSupported(mediaType);
    }

    /**
     * The caller supplies the device here, whereas the bridge service takes it from its
     * connection.
     */
    public boolean isAvailableForSession(Device targetDev)
        throws TException
    {
        return WhisperCastSourceServiceImpl.getInstance().isAvailableForSession(targetDev);
    }

    public Device getConnectedDevice()
        throws TException
    {
        // These state queries are answered entirely by the impl; nothing is cached in this class.
        return WhisperCastSourceServiceImpl.getInstance().getConnectedDevice();
    }

    public ConnectionState getConnectionState()
        throws TException
    {
        return WhisperCastSourceServiceImpl.getInstance().getConnectionState();
    }

    public WhisperCastState getWhisperCastState()
        throws TException
    {
        return WhisperCastSourceServiceImpl.getInstance().getWhisperCastState();
    }

    public void startMirrorScreenSession(Device targetDev, int maxRetries)
        throws TException
    {
        WhisperCastSourceServiceImpl.getInstance().startMirrorScreenSession(targetDev, maxRetries);
    }

    public void startMirrorScreenSessionToUuid(String uuid, int maxRetries)
            throws TException
    {
        // WhisperCastServicesBroadcastReceiver calls this with the intent's UUID and three
        // retries.
        WhisperCastSourceServiceImpl.getInstance().startMirrorScreenSessionToUuid(uuid, maxRetries);
    }

    public void stopSession()
        throws TException
    {
        WhisperCastSourceServiceImpl.getInstance().stopSession();
    }

    public void pauseSession()
        throws TException
    {
        WhisperCastSourceServiceImpl.getInstance().pauseSession();
    }

    public void resumeSession()
        throws TException
    {
        WhisperCastSourceServiceImpl.getInstance().resumeSession();
    }

    public void addStatusListener(DeviceCallback cb)
        throws TException
    {
        addListener(CDSWhisperCastStatusCb.class, cb);
    }

    public void removeStatusListener(DeviceCallback cb)
        throws TException
    {
        removeListener(CDSWhisperCastStatusCb.class, cb);
    }

    public String getCurrentSessionDeviceMac()
    {
        // The receiver treats a null or empty result as no session in progress and uses a
        // non-empty one as its fallback lookup key.
        return WhisperCastSourceServiceImpl.getInstance().getCurrentSessionDeviceMac();
    }

    public void invokeCallbackForEvent(TServiceClientFactory<CDSWhisperCastStatusCb.Client> factory, Connection.ConnectCompleteHandler<CDSWhisperCastStatusCb.Iface> completeHandler)
    {
        // Hands each event from the impl to the base class, which invokes it for listeners
        // registered under CDSWhisperCastStatusCb.
        invokeCallback(CDSWhisperCastStatusCb.class, factory, completeHandler);
    }
}
