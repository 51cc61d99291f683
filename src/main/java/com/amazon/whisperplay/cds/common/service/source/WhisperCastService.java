/*
 * Exposes the shared WhisperCastSourceServiceImpl singleton as a Thrift bridge service described
 * by the id "amzn.wcast". Each session call is forwarded to that singleton, and the target device
 * comes from getTargetDevice() of the bridge base rather than from an argument. The constructor
 * creates the singleton only if none exists. onServerStart registers this object as a translator
 * listener and onServerStop removes it, so CDSWhisperCastStatusCb listeners are reached through
 * invokeCallbackForEvent only between those two calls. Photo, audio and video sessions are
 * rejected with a TException.
 */
package com.amazon.whisperplay.cds.common.service.source;

import com.amazon.whisperlink.cds.CDSMediaControlServiceInfo;
import com.amazon.whisperlink.cds.CDSWhisperCastService;
import com.amazon.whisperlink.cds.CDSWhisperCastStatusCb;
import com.amazon.whisperlink.service.AccessLevel;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.DeviceCallback;
import com.amazon.whisperlink.service.Flags;
import com.amazon.whisperlink.service.Security;
import com.amazon.whisperlink.services.DefaultBridgeService;
import com.amazon.whisperlink.util.Connection;
import com.amazon.whisperplay.cds.common.manager.CDSWifiDisplayManager;

import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;
import org.apache.thrift.TServiceClientFactory;

public class WhisperCastService extends DefaultBridgeService implements CDSWhisperCastService.Iface, WhisperCastSourceServiceImpl.EventTranslatorListener {

    /**
     * Constructs a new {@link WhisperCastService} object.
     */
    public WhisperCastService(final CDSWifiDisplayManager displayManager, final WhispercastMetricsHelper metricsHelper) {
        // No id is passed to the superclass; the Description assigned next carries "amzn.wcast"
        // with local access, no encryption and the require-device flag.
        super((String)null);
        description = new Description("amzn.wcast", null, AccessLevel.LOCAL.getValue(),
                Security.NO_ENCRYPTION.getValue(), Flags.REQUIRE_DEVICE.getValue(), (short) 0);
        // This class and WhisperCastSourceService share one impl, and whichever is constructed
        // first initializes it; on later constructions both arguments here are ignored.
        if (WhisperCastSourceServiceImpl.getInstance() == null) {
            WhisperCastSourceServiceImpl.initialize(displayManager, metricsHelper);
        }
    }

    @Override
    public Object getProcessorImpl() {
        return this;
    }

    @Override
    public TProcessor createProcessor() {
        // The processor wraps this same object, so incoming Thrift calls land directly on the
        // forwarding methods below.
        return new CDSWhisperCastService.Processor(this);
    }

    @Override
    protected Class<?>[] getCallbackInterfaces() {
        // Names the callback type that addListener, removeListener and invokeCallback below are
        // keyed on.
        return new Class<?>[] { CDSWhisperCastStatusCb.class };
    }

    @Override
    public void onServerStart() {
        super.onServerStart();
        // The listener is added after the base start and removed before the base stop, so events
        // arrive only while the base service is running.
        WhisperCastSourceServiceImpl.getInstance().addTranslatorListener(this);
    }

    @Override
    public void onServerStop() {
        WhisperCastSourceServiceImpl.getInstance().removeTranslatorListener(this);
        super.onServerStop();
    }

    @Override
    public boolean isSupported(final String mediaType) throws TException {
        return WhisperCastSourceServiceImpl.getInstance().isSupported(mediaType);
    }

    @Override
    public boolean isAvailableForSession() throws TException {
        // The caller supplies no device; the device checked is the one the bridge base reports
        // through getTargetDevice().
        return WhisperCastSourceServiceImpl.getInstance().isAvailableForSession(getTargetDevice());
    }

    @Override
    public void startMirrorScreenSession(final int maxRetries) throws TException {
        WhisperCastSourceServiceImpl.getInstance().startMirrorScreenSession(getTargetDevice(), maxRetries);
    }

    @Override
    public void stopSession() throws TException {
        // Stop, pause and resume take no device and act on whatever session the impl currently
        // holds.
        WhisperCastSourceServiceImpl.getInstance().stopSession();
    }

    @Override
    public void pauseSession() throws TException {
        WhisperCastSourceServiceImpl.getInstance().pauseSession();
    }

    @Override
    public void resumeSession() throws TException {
        WhisperCastSourceServiceImpl.getInstance().resumeSession();
    }

    @Override
    public CDSMediaControlServiceInfo startPhotoSession() throws TException {
        // Only screen mirroring is offered here; each of the three media-session starts always
        // throws.
        throw new TException("Not supported");
    }

    @Override
    public CDSMediaControlServiceInfo startAudioSession() throws TException {
        throw new TException("Not supported");
    }

    @Override
    public CDSMediaControlServiceInfo startVideoSession() throws TException {
        throw new TException("Not supported");
    }

    @Override
    public void addStatusListener(final DeviceCallback cb) throws TException {
        // Listeners are stored by the base class under CDSWhisperCastStatusCb, the same key that
        // invokeCallbackForEvent passes to invokeCallback.
        addListener(CDSWhisperCastStatusCb.class, cb);
    }

    @Override
    public void removeStatusListener(final DeviceCallback cb) throws TException {
        removeListener(CDSWhisperCastStatusCb.class, cb);
    }

    @Override
    public void invokeCallbackForEvent(final TServiceClientFactory<CDSWhisperCastStatusCb.Client> factory, final Connection.ConnectCompleteHandler<CDSWhisperCastStatusCb.Iface> completeHandler) {
        // The EventTranslatorListener hook passes each event to the base invokeCallback for
        // listeners registered under CDSWhisperCastStatusCb, with completeHandler issuing the
        // call.
        invokeCallback(CDSWhisperCastStatusCb.class, factory, completeHandler);
    }

}
