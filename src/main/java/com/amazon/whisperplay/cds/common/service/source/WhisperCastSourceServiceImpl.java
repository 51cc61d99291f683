package com.amazon.whisperplay.cds.common.service.source;

import android.net.wifi.p2p.WifiP2pDevice;
import android.util.Log;

import com.amazon.whisperlink.cds.CDSSinkCoordinationService;
import com.amazon.whisperlink.cds.CDSWhisperCastStatusCb;
import com.amazon.whisperlink.cds.ConnectionState;
import com.amazon.whisperlink.cds.WhisperCastState;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.DeviceType;
import com.amazon.whisperlink.service.Registrar;
import com.amazon.whisperlink.service.event.Property;
import com.amazon.whisperlink.services.event.WPENPublisherUtil;
import com.amazon.whisperlink.util.Connection;
import com.amazon.whisperlink.util.SimpleFilter;
import com.amazon.whisperlink.util.ThreadUtils;
import com.amazon.whisperlink.util.WPDeviceUtil;
import com.amazon.whisperlink.util.WhisperLinkUtil;
import com.amazon.whisperplay.cds.common.manager.CDSWifiDisplayManager;
import com.amazon.whisperplay.cds.common.manager.WifiDisplayConnectionProgressListener;
import com.amazon.whisperplay.cds.common.util.P2pWfdDeviceInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.thrift.TException;
import org.apache.thrift.TServiceClientFactory;

/**
 * The shared instance is made by initialize, but the public constructor also lets callers build
 * separate instances, each with its own holder and translator.
 */
public class WhisperCastSourceServiceImpl {
    /**
     * Service id that selects the direct connect-and-mirror path. It must appear among the
     * target's registrar descriptions, and the manager must also know the target by its cdsId.
     */
    private static final String AMZN_WC_DISPLAY = "amzn.wcast";
    /**
     * Service id of the target's sink coordination service. It is used to pick the coordination
     * path and to filter the description lookup in doCoordinationConnect.
     */
    private static final String AMZN_CDS_COORDINATION = "amzn.crdsnk";
    private static final String TAG = "WCastSourceServiceImpl";

    /**
     * Indexed by Status.ordinal(), so the entries must stay in the declaration order of
     * WifiDisplayConnectionProgressListener.Status; for example, ordinal 1 yields "CONNECTED". The
     * name looked up here is what gets logged and published as source_state.
     */
    private static final String[] STATES = { "FAILED", "CONNECTED", "DISCONNECTED",
            "STARTING", "INITIALIZED", "IDLE", "ESTABLISHED", "ACTIVE", "STANDBY", "TEARDOWN",
            "AVALABLITY_CHANGE", "DETAIL", "DISCOVERING" };

    /**
     * Publisher identity under which the three properties target_macaddr, target_uuid and
     * source_state are registered, changed and deregistered.
     */
    public final static Description CDS_WHISPERCAST_PROPERTY_PUBLISHER = new Description("amzn.wcsrc",
            "", 0, 0, 0, (short) 1);

    /**
     * Wait handed to ThreadUtils.sleepQuitely on the worker thread before clearProps publishes the
     * blank values.
     */
    private static final long CLEAR_PROP_DELAY = 100L;
    /**
     * Wait on the coordination worker before the target's connectivity is checked. It applies
     * after a coordination in which the sink reported that its access point shuts down.
     */
    private static final long AP_DISCONNECT_DELAY = 1000L;

    private static WhisperCastSourceServiceImpl mInstance = null;
    /**
     * Performs the P2P connection, mirroring, pause, resume and disconnect. It is also the source
     * of the progress events EventTranslator receives once it is added as a manager listener.
     */
    private final CDSWifiDisplayManager mMgr;

    /**
     * Receives the disconnected flag from stopSession, the session start and duration setup when
     * an ACTIVE event arrives, and the duration finish when the session device is cleared.
     */
    private final WhispercastMetricsHelper mMetricsHelper;

    /**
     * One translator per service; it is attached to the manager only while it has at least one
     * listener.
     */
    private final EventTranslator mTranslator;
    /**
     * Set by the registration worker after the properties are registered. Until then, clearProps
     * and pubDevProp return without publishing.
     */
    private transient boolean mRegistered;

    /**
     * Holds the device of the single session in progress, or null. It is set when a start begins
     * and by onRecover, and cleared on disconnect or on a failed start.
     */
    protected final DeviceHolder mCurrentSessionDeviceHolder;

    /**
     * Name of the state replayed by onRecover, taken from STATES. registerProperties publishes it
     * as the initial source_state, so it stays empty unless a recovery happened.
     */
    private String mRecoveredStatus;

    /**
     * Construction publishes nothing and does not attach to the manager; both wait for the first
     * addTranslatorListener.
     */
    public WhisperCastSourceServiceImpl(CDSWifiDisplayManager mgr, WhispercastMetricsHelper metricsHelper) {
        mTranslator = new EventTranslator();
        mCurrentSessionDeviceHolder = new DeviceHolder();
        this.mRecoveredStatus = "";
        mMgr = mgr;
        mMetricsHelper = metricsHelper;
    }

    public static WhisperCastSourceServiceImpl getInstance() {
        return mInstance;
    }

    /**
     * Only the first call creates the instance. Later calls keep the manager and metrics helper
     * given then and ignore their own arguments.
     */
    public static boolean initialize(CDSWifiDisplayManager mgr, WhispercastMetricsHelper metricsHelper) {
        if (mInstance == null) {
            mInstance = new WhisperCastSourceServiceImpl(mgr, metricsHelper);
        }
        return false;
    }

    /**
     * Publishes empty strings for all three properties, so subscribers see no target and no state.
     * The registration check is made on the calling thread before the worker starts, so nothing is
     * queued while unregistered.
     */
    private void clearProps(final long delay) {
        if (!mRegistered) {
            return;
        }
        // Published asynchronously on a worker thread, optionally after a delay.
        ThreadUtils.runInWorker(new Runnable() {
            public void run() {
                if (delay > 0)
                    ThreadUtils.sleepQuitely(delay);

                List<Property> properties = new ArrayList<Property>();
                properties.add(new Property("target_macaddr", ""));
                properties.add(new Property("target_uuid", ""));
                properties.add(new Property("source_state", ""));
                // propertiesChanged updates values that registerProperties registered earlier,
                // instead of registering them again.
                WPENPublisherUtil.propertiesChanged(CDS_WHISPERCAST_PROPERTY_PUBLISHER, properties);
            }
        });
    }

    /**
     * Add an additional listener for this service.
     * @param listener the listener to add
     */
    public void addTranslatorListener(EventTranslatorListener listener) {
        // Read before adding, so only the change from no listeners to one registers the
        // properties. Adding a listener that is already present leaves the list unchanged and does
        // not re-register.
        boolean hadListeners = mTranslator.hasListeners();
        mTranslator.addListener(listener);
        if (!hadListeners) {
            // publish the initial properties to the publisher.
            registerProperties();
        }
    }

    /**
     * Remove a listener from this service.
     * @param listener the listener to remove.
     */
    public void removeTranslatorListener(EventTranslatorListener listener) {
        // Removing the last listener detaches the translator from the manager inside
        // removeListener and deregisters the properties. Removing an unknown listener also
        // deregisters when the list is empty.
        mTranslator.removeListener(listener);
        if (!mTranslator.hasListeners()) {
            // deregister properties from publisher, since this service is
            // no longer active.
            deregisterProps();
        }
    }

    /**
     * return the currently selected device mac if exists (null)
     */
    public String getCurrentSessionDeviceMac() {
        // Returns the session device's cdsId, the value compared elsewhere against P2P
        // deviceAddress strings; null when no session is held.
        return mCurrentSessionDeviceHolder.getDeviceMac();
    }

    /**
     * Registers the initial values on a worker thread: the session device's cdsId and uuid, or
     * empty strings when there is none, plus mRecoveredStatus as source_state. mRegistered is set
     * only after the registration call, so publishes requested before then are dropped.
     */
    private void registerProperties() {
        //Set up initial properties to be published.
        ThreadUtils.runInWorker(new Runnable() {
            public void run() {
                String mac = "";
                String uuid = "";
                synchronized(this) {
                    if (mCurrentSessionDeviceHolder.getDevice() != null) {
                        mac = mCurrentSessionDeviceHolder.getDevice().getCdsId();
                        uuid = mCurrentSessionDeviceHolder.getDevice().getUuid();
                    }
                }

                List<Property> propertyNames = new ArrayList<Property>();
                propertyNames.add(new Property("target_macaddr", mac));
                propertyNames.add(new Property("target_uuid", uuid));
                propertyNames
                        .add(new Property("source_state", mRecoveredStatus));
                WPENPublisherUtil.registerProperties(CDS_WHISPERCAST_PROPERTY_PUBLISHER, propertyNames);
                mRegistered = true;
            }
        });
    }

    /**
     * Removes every property of the publisher on a worker thread; the session device and the
     * tracked states are left unchanged.
     */
    private void deregisterProps() {
        ThreadUtils.runInWorker(new Runnable() {
            public void run() {
                WPENPublisherUtil.deregisterAllProperties(CDS_WHISPERCAST_PROPERTY_PUBLISHER);
            }
        });
    }

    /**
     * Publishes the target's cdsId and uuid, and for most statuses also its STATES name. Callers
     * pass a non-null device, because onStatusChange calls this only when the event address equals
     * the session address, where targetDev has been resolved.
     */
    protected void pubDevProp(final Device targetDev, final WifiDisplayConnectionProgressListener.Status state) {
        if (!mRegistered) {
            return;
        }
        ThreadUtils.runInWorker(new Runnable() {
            @Override
            public void run() {
                // the state is only published for session state changes
                List<Property> changedProperties = new ArrayList<Property>();
                changedProperties.add(new Property("target_macaddr", targetDev
                        .getCdsId()));
                changedProperties.add(new Property("target_uuid", targetDev
                        .getUuid()));
                // For AVAILABILITY and FINE_CONNECTION, source_state keeps its last published
                // value and only the target fields change. For ACTIVE, STATES[ordinal] gives
                // "ACTIVE".
                if (state != WifiDisplayConnectionProgressListener.Status.AVAILABILITY
                        && state != WifiDisplayConnectionProgressListener.Status.FINE_CONNECTION) {
                    changedProperties.add(new Property("source_state",
                            STATES[state.ordinal()]));
                }
                WPENPublisherUtil.propertiesChanged(CDS_WHISPERCAST_PROPERTY_PUBLISHER, changedProperties);
            }
        });
    }

        /**
     * Checks if a given feature is supported.
     * @param feature The feature to check
     * @return true if the given feature is supported, false otherwise
     */
    public boolean isSupported(String feature) throws TException {
        // Matching ignores case, so "FEATURE.MIRROR" is supported too; a null or unrecognised
        // feature returns false.
        if ("feature.mirror".equalsIgnoreCase(feature)) {
            return true;
        } else if ("feature.standby".equalsIgnoreCase(feature)) {
            // Standby support is decided entirely by the manager.
            return mMgr.supportsStandby();
        }
        // we don't know this feature!
        return false;
    }

    /**
     * is this device visible and available for whispercast sessions?
     * @param dev target displayer device
     * @return true/false based on determination of visibility AND availability for sessions
     */
    public boolean isAvailableForSession(Device dev) throws TException {
        // False for a null device or for one the manager holds no P2P entry for. Otherwise the
        // answer comes from the WFD info of that P2P device.
        boolean available = false;
        if (dev != null) {
            // The WhisperLink cdsId is the key into the manager's P2P devices, matching
            // buildFakeDevice, which sets cdsId to the P2P deviceAddress.
            WifiP2pDevice qcDev = mMgr.getDevice(dev.getCdsId());
            if (qcDev != null) {
                // ask the device's WFD info whether it is available for a session
                P2pWfdDeviceInfo devInfo = P2pWfdDeviceInfo.getWfdInfoFor(qcDev);
                available = devInfo.isAvailableForSession();
            }
        }
        return available;
    }

    /**
     * returns the connected device if available, null otherwise.
     */
    public Device getConnectedDevice() throws TException {
        // The holder is set as soon as a start begins, before the connection completes. A non-null
        // result therefore means a session is in progress, not necessarily that it is connected.
        Device dev = mCurrentSessionDeviceHolder.getDevice();
        Log.d(TAG, "getConnectedDevice -- " + ((dev != null)? dev.getCdsId(): "<null device>"));

        return dev;
    }

    /**
     * what is the connection state of this service?
     *
     * @return ConnectionState
     */
    public ConnectionState getConnectionState() throws TException {
        // Reflects only events for the session device; UNKNOWN until the first such event arrives.
        ConnectionState connState = mTranslator.getConnectionState();
        Log.d(TAG, "getConnectionState -- " + ((connState != null)? connState.getValue(): null));

        return connState;
    }

    /**
     * what is the whisperCast state of this service?
     *
     * @return WhisperCastState
     */
    public WhisperCastState getWhisperCastState() throws TException {
        // INVALID until a session state event arrives for the session device.
        WhisperCastState wcState = mTranslator.getWhisperCastState();
        Log.d(TAG, "getWhisperCastState" + ((wcState != null)? wcState.getValue(): null));

        return wcState;
    }

    /**
     * This method looks for displayer's {@link Description description} services in Registrar
     * service.
     *
     * @throws IllegalArgumentException For null device parameter
     * @param dev the device whose services are looked up.
     * @return {@link List} of {@link Description}, or null if the registrar lookup failed
     */
    private List<Description> getServiceListFromRegistrar(Device dev) {
        // Fails fast on null rather than querying the registrar.
        if (dev == null) {
            throw new IllegalArgumentException("Device cannot be null");
        }

        Connection<Registrar.Iface, Registrar.Client> regConn = null;
        List<Description> list = null;
        try {
            // A TException here is logged and leaves list null, which the caller treats as no
            // services found.
            regConn = WhisperLinkUtil.getRegistrarConnection();
            Registrar.Iface registrar = regConn.connect();
            list = registrar.getServicesByDevice(dev);

        } catch (TException e) {
            Log.e(TAG, "Failed to get service info for "
                    + WhisperLinkUtil.getFormattedDeviceUuid(dev) + " from the registrar.", e);
        } finally {
            // Closed in finally whenever a connection was obtained, including when the lookup
            // failed.
            if (regConn != null) {
                regConn.close();
            }
        }
        return list;
    }

    /**
     * Finds a device by cdsId among every device the registrar knows. Returns null both when no
     * device matches and when the lookup throws a TException.
     */
    private Device getDeviceFromRegistrarByCdsId(String cdsId) {
        Connection<Registrar.Iface, Registrar.Client> regConn = null;
        Device dev = null;
        try {
            regConn = WhisperLinkUtil.getRegistrarConnection(true);
            List<Device> devList = regConn.getClient().getKnownDevices(null);
            dev = WPDeviceUtil.findDeviceByCdsId(devList, cdsId);
        } catch (TException e) {
            Log.e(TAG, "Failed to find device " + cdsId + " from the registrar.", e);
        } finally {
            if (regConn != null) {
                regConn.close();
            }
        }
        return dev;
    }

    /**
     * Start whispercast session with target device.  This call is asynchronous, with updates coming in
     * through the registered callbacks.
     * <p/>
     * before calling this, call {@link #isAvailableForSession(Device)} to ensure
     * the device is available for mirroring.  Also, register a Callback to attach to callback methods
     * to see when any changes occur.
     *
     * @param   dev    Selected device for whispercast
     * @param   maxRetries    how many times to retry a connection attempt
     *
     * @throws TException if we are already currently mirroring or the session cannot be started
     */
    public void startMirrorScreenSession(Device dev, int maxRetries) throws TException {
        // Both public start methods go through the same synchronized method, so they share its
        // busy check.
        startMirrorScreenSessionInternal(dev, maxRetries);
    }

    /**
     * Start whispercast session with target device.  This call is asynchronous, with updates coming in
     * through the registered callbacks.
     * <p/>
     * before calling this, call {@link #isAvailableForSession(Device)} to ensure
     * the device is available for mirroring.  Also, register a Callback to attach to callback methods
     * to see when any changes occur.
     *
     * @param    uuid    uuid of the target device
     * @param    maxRetries    how many times to retry a connection attempt
     *
     * @throws TException if the device cannot be found, we are already mirroring, or the
     *         session cannot be started
     */
    public void startMirrorScreenSessionToUuid(String uuid, int maxRetries) throws TException {
        // The uuid is resolved first, so an unknown uuid fails before the busy check.
        Device dev = WhisperLinkUtil.getDevice(uuid);
        if (dev == null) {
            throw new TException("Device : " +uuid + " cannot be found");
        }
        startMirrorScreenSessionInternal(dev, maxRetries);
    }

    /**
     * Synchronized on the service, so concurrent starts cannot interleave between the busy check
     * and the setDevice below.
     */
    private synchronized void startMirrorScreenSessionInternal(Device dev, int maxRetries) throws TException {
        Log.i(TAG, "StartMirrorScreenSessionInternal Called");
        // One session at a time: a start is refused until the holder has been cleared by a
        // disconnect, a failure or a failed start.
        if (mCurrentSessionDeviceHolder.getDevice() != null) {
            throw new TException("Busy -- device mac already set to "
                    + mCurrentSessionDeviceHolder.getDeviceMac());
        }
        if (dev == null) {
            throw new TException("null target device");
        }

        // determine what this device supports
        boolean foundWhisperCast = false;
        boolean foundCoordination = false;

        // Computed once; the direct path needs both this and the direct service id in the
        // registrar list.
        boolean managerHasDevice = (mMgr.getDevice(dev.getCdsId()) != null);
        List<Description> serviceList = getServiceListFromRegistrar(dev);

        // A null list from a failed registrar lookup leaves both flags false and ends in the
        // out-of-sync branch.
        if (serviceList != null) {
            for (Description desc : serviceList) {
                // Example: with both service ids listed and the manager knowing the device,
                // foundWhisperCast is set and the direct path wins. If the manager does not know
                // it, the direct id is skipped and only the coordination id can still match.
                if (desc.isSetSid() && (desc.getSid().equals(AMZN_WC_DISPLAY)) && managerHasDevice) {
                    foundWhisperCast = true;
                } else if (desc.isSetSid() && (desc.getSid().equals(AMZN_CDS_COORDINATION))) {
                    foundCoordination = true;
                }
            }
        }
        // Set before connecting, so progress events that arrive during the connection already
        // match the session address in onStatusChange, and any further start is refused.
        mCurrentSessionDeviceHolder.setDevice(dev);

        try {
            if (foundWhisperCast) {
                Log.i(TAG, "CDS Service Found, Start now...");

                // The outcome arrives later through the manager's progress events.
                mMgr.connectAndMirror(mCurrentSessionDeviceHolder.getDevice().getCdsId(), maxRetries);

            } else if (foundCoordination) {
                Log.i(TAG, "Coordination Service Found, Coordinate...");
                // Returns at once, since the coordination runs on a worker. Its failures are
                // reported through error callbacks instead of being thrown here.
                doCoordinationConnect(mCurrentSessionDeviceHolder.getDevice(), maxRetries);

            } else {
                // Reached when the registrar gave no usable service or its lookup failed; the
                // details logged below show which.
                Log.w(TAG, "DeviceInfoOutOfSync - no devices found with needed services");
                Log.d(TAG, "Target device uuid: " +
                        (dev.isSetUuid() ? dev.getUuid() : "<no uuid set>"));
                Log.d(TAG, "Target device cdsId: " +
                        (dev.isSetCdsId() ? dev.getCdsId() : "<no cdsId set>"));
                Log.d(TAG, "Target device type: " +
                        (dev.isSetDeviceType() ? dev.getDeviceType() : "<no device type set>"));

                Log.d(TAG, "Service list from registrar: " +
                        (serviceList != null ? "(" + serviceList.size() + " services)" : "(null service list)"));

                if (serviceList != null) {
                    for(Description desc : serviceList)
                    {
                        Log.d(TAG, "description SID: " + (desc.isSetSid() ? desc.getSid() : "<no sid set>"));
                    }
                }
                Log.d(TAG, "Manager found device in map: " + (managerHasDevice ? "yes" : "no"));


                // Cleared so the service does not stay busy after a refused start.
                mCurrentSessionDeviceHolder.clearDevice();
                clearProps(CLEAR_PROP_DELAY);
                throw new TException("Device Unknown, registrar or WFD Service cache likely out of date");
            }
        } catch (Exception e) {
            // The TException thrown just above is also caught here, so the clear and the delayed
            // property clearing run again. The caller then receives a TException wrapping the
            // first one, with its message.
            mCurrentSessionDeviceHolder.clearDevice();
            clearProps(CLEAR_PROP_DELAY);
            Log.e(TAG, "Exception Mirroring:", e);
            throw new TException(e.getMessage(),e);
        }
    }

    /**
     * Stops the current session.
     */
    public void stopSession() throws TException {
        // The holder is not cleared here; that happens when the manager later reports the
        // disconnect through onStatusChange.
        mMetricsHelper.setDisconnected(true);
        mMgr.disconnect();
    }

    /**
     * Any exception from the manager, checked or not, reaches the caller as a TException.
     */
    public void pauseSession() throws TException {
        try {
            mMgr.pauseSession();
        } catch (Exception e) {
            //just rethrow it
            throw new TException(e);
        }
    }

    /**
     * Uses the same wrapping as pauseSession.
     */
    public void resumeSession() throws TException {
        try {
            mMgr.resumeSession();
        } catch (Exception e) {
            //just rethrow it
            throw new TException(e);
        }
    }

    /**
     * Runs on a worker and clears the session only when the address equals the session cdsId
     * exactly, so an event for another device cannot end the current session. Clearing a session
     * also finishes the duration metric.
     */
    protected void disconnected(final String devAddr) {
        ThreadUtils.runInWorker(new Runnable() {
            public void run() {
                if (devAddr.equals(mCurrentSessionDeviceHolder.getDeviceMac())) {
                    Log.d(TAG, "disconnected, clearing device");
                    mCurrentSessionDeviceHolder.clearDevice();
                    // Finishing the duration metric is skipped when the service was built without
                    // a metrics helper.
                    if (mMetricsHelper != null)
                        mMetricsHelper.finishDurationMetric();

                } else {
                    Log.d(TAG, "disconnected(), mismatch in devAddr, ignoring. Given: " + devAddr
                            + ", mine: " + mCurrentSessionDeviceHolder.getDeviceMac());
                }
            }
        });

    }

    /**
     * Coordination path, run on a worker: finds the target's coordination service, reads its sink
     * info, asks it to allow this device to connect, then has the manager connect once the target
     * is discovered. Any failure sends a FAILED connection callback and releases the session
     * device.
     */
    private void doCoordinationConnect(final Device targetDev, final int maxRetries) {
        ThreadUtils.runInWorker(new Runnable() {
            public void run() {
                // The local device is what the sink is asked to admit through allowConnection.
                Device localDevice = WhisperLinkUtil.getLocalDevice(false);
                String targetMacAddr = targetDev.getCdsId();
                Log.i(TAG, "Starting Coordination");
                // A target without a cdsId cannot be matched to a P2P device, so coordination is
                // abandoned in the else branch.
                if (targetMacAddr != null) {
                    Log.d(TAG, "creating coordination connection to " + targetDev);
                    boolean isAPDisconnecting = false;
                    Connection<CDSSinkCoordinationService.Iface, CDSSinkCoordinationService.Client> coordConnection = null;
                    try {
                        SimpleFilter.ServiceIdDeviceFilter deviceSpecificFilter = new SimpleFilter.ServiceIdDeviceFilter(
                                AMZN_CDS_COORDINATION, targetDev);
                        CDSSinkCoordinationService.Client.Factory cdsCoordClientFactory = new CDSSinkCoordinationService.Client.Factory();
                        // A null description means the target no longer lists the coordination
                        // service.
                        Description desc = WhisperLinkUtil.quickDescriptionLookup(deviceSpecificFilter);
                        if (desc != null) {
                            coordConnection = new Connection<CDSSinkCoordinationService.Iface, CDSSinkCoordinationService.Client>(
                                    targetDev, desc, cdsCoordClientFactory);
                            // The connection opened here is closed in finally whether or not the
                            // calls below succeed.
                            CDSSinkCoordinationService.Iface client = coordConnection.connect();
                            Map<String, String> info = client.getSinkInfo();
                            Log.i(TAG, "Making target device discoverable");
                            client.allowConnection(localDevice);
                            // A case-insensitive "true" for sink.ap.shutdown marks that the
                            // target's access point goes down while mirroring. It triggers the
                            // delayed connectivity check below.
                            String apDisconnect = info.get("sink.ap.shutdown");
                            if (apDisconnect != null && "true".equalsIgnoreCase(apDisconnect)) {
                                isAPDisconnecting = true;
                            }
                            // Reached only after allowConnection has returned without an
                            // exception.
                            mMgr.connectWhenDiscovered(targetMacAddr, maxRetries);
                        } else {
                            Log.e(TAG, "Coordination Service has been removed from device:"
                                    + WhisperLinkUtil.getFormattedDeviceUuid(targetDev));
                            mTranslator.sendErrorEvent(targetDev);
                            // The early return skips the AP check; the finally block still runs.
                            disconnected(targetMacAddr);
                            return;
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Connect error", e);
                        mTranslator.sendErrorEvent(targetDev);
                        // Reset so the AP check below does not run after a failure; connectivity
                        // is checked right here instead.
                        isAPDisconnecting = false;
                        disconnected(targetMacAddr);
                        List<Device> devList = new ArrayList<Device>(1);
                        devList.add(targetDev);
                        WhisperLinkUtil.verifyConnectivity(devList);
                    } finally {
                        if (coordConnection != null) {
                            coordConnection.close();
                        }
                    }
                    // Runs after the coordination connection has been closed, so the wait does not
                    // hold it open.
                    if (isAPDisconnecting) {
                        Log.i(TAG, "Target AP will be disconnecting for duration of mirror session");
                        List<Device> devList = new ArrayList<Device>(1);
                        devList.add(targetDev);
                        // give the AP an extra second before checking.
                        ThreadUtils.sleepQuitely(AP_DISCONNECT_DELAY);
                        WhisperLinkUtil.verifyConnectivity(devList);
                    }

                } else {
                    Log.d(TAG, "abandoning coordination discovery. device was null.");
                    // disconnected() matches by mac, which this device lacks, so the session
                    // device is cleared here.
                    mCurrentSessionDeviceHolder.clearDevice();
                    mTranslator.sendErrorEvent(targetDev);

                }
            }
        });
    }

    /**
     * Each listener gets the status-callback client factory and a handler whose connectSuccess
     * issues the actual callback. How and to whom the listener connects is up to its
     * implementation.
     */
    public interface EventTranslatorListener {
        public void invokeCallbackForEvent(
                TServiceClientFactory<CDSWhisperCastStatusCb.Client> fac,
                Connection.ConnectCompleteHandler<CDSWhisperCastStatusCb.Iface> handler);
    }

    /**
     * All access goes through methods synchronized on the holder. clearDevice goes through
     * setDevice, so every change, including a clear, is logged.
     */
    private static class DeviceHolder {
        private Device mDevice;

        public synchronized Device getDevice() {
            return mDevice;
        }

        public synchronized String getDeviceMac() {
            return mDevice != null ? mDevice.getCdsId() : null;
        }

        public synchronized void clearDevice() {
            setDevice(null);
        }

        public synchronized void setDevice(Device dev) {
            Log.d(TAG, String.format("SERVICE IMPL selected device change: %s -> %s", (mDevice != null ? mDevice.getCdsId() : null), (dev != null ? dev.getCdsId() : null)));
            mDevice = dev;
        }
    }

    /**
     * Keeps the latest connection and session states of the session device and forwards each
     * manager event to every listener. Listeners sit in a CopyOnWriteArrayList, so onStatusChange
     * and sendErrorEvent can iterate them without the lock while listeners are added or removed.
     */
    private class EventTranslator implements WifiDisplayConnectionProgressListener {
        private WhisperCastState mWCState;
        private ConnectionState mConnState;
        private final List<EventTranslatorListener> mTranslatorListeners;
        /**
         * One factory shared by every callback connection.
         */
        private final TServiceClientFactory<CDSWhisperCastStatusCb.Client> mFac;

        public EventTranslator() {
            mWCState = WhisperCastState.INVALID;
            mConnState = ConnectionState.UNKNOWN;
            mTranslatorListeners = new CopyOnWriteArrayList<EventTranslatorListener>();
            mFac = new CDSWhisperCastStatusCb.Client.Factory();
        }

        /**
         * Registers with the manager only on the change from no listeners to one; a duplicate
         * listener is not added twice.
         */
        public synchronized void addListener(EventTranslatorListener listener) {
            boolean wasEmpty = mTranslatorListeners.isEmpty();
            if (!mTranslatorListeners.contains(listener))
                mTranslatorListeners.add(listener);
            if (wasEmpty)
                mMgr.addListener(this);
        }

        public synchronized WhisperCastState getWhisperCastState() {
            return mWCState;
        }
        public synchronized ConnectionState getConnectionState() {
            return mConnState;
        }

        /**
         * Detaches from the manager whenever the list is empty after removal, even if it was
         * already empty before.
         */
        public synchronized void removeListener(EventTranslatorListener listener) {
            mTranslatorListeners.remove(listener);
            if (mTranslatorListeners.isEmpty())
                mMgr.removeListener(this);
        }
        public synchronized boolean hasListeners() {
            return !mTranslatorListeners.isEmpty();
        }

        /**
         * Called when a session with the given device is recovered.  If the device is known to the
         * registrar, it becomes the current session device and the status is replayed.
         * @param dev the target device
         * @param status the status of the session
         */
        @Override
        public void onRecover(WifiP2pDevice dev, Status status) {
            // The P2P deviceAddress is used as the cdsId for the registrar lookup. A device the
            // registrar does not know is ignored, and the recovery then has no effect.
            Log.d(TAG, "onRecover called.  Device=" + dev + "\n status:" + STATES[status.ordinal()]);
            Device foundDev = getDeviceFromRegistrarByCdsId(dev.deviceAddress);
            if (foundDev != null) { // we know the device!
                Log.d(TAG, "onRecover - found device: " + WhisperLinkUtil.printDeviceUuid(foundDev));
                mCurrentSessionDeviceHolder.setDevice(foundDev);
                // Stored for the next property registration; properties already registered are not
                // updated from this field.
                mRecoveredStatus = STATES[status.ordinal()];
                // Replayed after setDevice, so the event's address matches the session and its
                // state is tracked; info 0 is passed.
                onStatusChange(dev, status, 0);
            }

        }

        /**
         * Translates one manager event into a connection change, a session state change or an
         * availability change. It updates the tracked states when the event is for the session
         * device and releases the session on disconnect or failure. It then calls back every
         * listener, republishes or clears properties, and records metrics when the status is
         * ACTIVE.
         */
        @Override
        public void onStatusChange(final WifiP2pDevice device, Status status, final int info) {
            // A null device is allowed. With no address there is no device lookup and no callback,
            // and the properties are cleared instead of published.
            String devAddr = (device != null) ? device.deviceAddress : null;

            if (Log.isLoggable(TAG, Log.DEBUG))
                Log.d(TAG, "EventTranslator - status:" + ((status == null) ? "NULL Status" : STATES[status.ordinal()]) + " device:"
                        + devAddr + " device.status:" + ((device == null) ? "NULL devices" : device.status)
                        + " info:" + info);
            else Log.i(TAG, "EventTranslator - status:" + ((status == null) ? "NULL Status" : STATES[status.ordinal()]) + " device.status:"
                    + ((device == null) ? "NULL devices" : device.status) + " info:" + info);

            // Each event sets at most one kind: connChange, availChange, or otherwise a session
            // state in wcState.
            boolean availChange = false;
            ConnectionState connState = ConnectionState.UNKNOWN;
            boolean connChange = false;
            WhisperCastState wcState = WhisperCastState.INVALID;

            // Passed to callbacks unchanged, except for FINE_CONNECTION with a failed P2P device,
            // which forces 3.
            int addlInfo = info;
            String currSession = mCurrentSessionDeviceHolder.getDeviceMac();
            switch (status) {
                case DISCOVERING:
                    connChange = true;
                    connState = ConnectionState.DISCOVERING;
                    break;

                case FAILED:
                    connChange = true;
                    connState = ConnectionState.FAILED;
                    break;
                case DISCONNECTED:
                    connChange = true;
                    // A disconnect is reported as AVAILABLE, yet it still releases the session
                    // below, because that test also checks the DISCONNECTED status itself.
                    connState = ConnectionState.AVAILABLE;
                    break;
                case CONNECTED:
                    connChange = true;
                    connState = ConnectionState.CONNECTED;
                    break;
                case STARTING:
                    // no op, covered by discovering.
                    return;
                case ACTIVE:
                    wcState = WhisperCastState.ACTIVE;
                    break;
                case STANDBY:
                    wcState = WhisperCastState.STANDBY;
                    break;
                case TEARDOWN:
                    wcState = WhisperCastState.TEARDOWN;
                    break;
                case ESTABLISHED:
                    wcState = WhisperCastState.ESTABLISHED;
                    break;
                case IDLE:
                    wcState = WhisperCastState.IDLE;
                    break;
                case INITIALIZED:
                    wcState = WhisperCastState.INITIALIZED;
                    break;
                case AVAILABILITY:
                    availChange = true;
                    break;
                // The connection state follows the P2P device's own status. With a null device,
                // connChange stays set and the state stays UNKNOWN.
                case FINE_CONNECTION:
                    connChange = true;
                    if (device != null) {
                        switch (device.status) {
                            case WifiP2pDevice.AVAILABLE:
                                connState = ConnectionState.AVAILABLE;
                                break;
                            case WifiP2pDevice.CONNECTED:
                                connState = ConnectionState.CONNECTED;
                                break;
                            case WifiP2pDevice.FAILED:
                                connState = ConnectionState.FAILED;
                                addlInfo = 3;
                                break;
                            case WifiP2pDevice.UNAVAILABLE:
                                connState = ConnectionState.UNAVAILABLE;
                                break;
                            case WifiP2pDevice.INVITED:
                                connState = ConnectionState.INVITED;
                                break;
                            default:
                                connState = ConnectionState.UNKNOWN;
                        }

                    }
                    break;
                // Unmapped statuses return before any state, callback, property or metric work.
                default:
                    Log.i(TAG, "Unknown status: " + status);
                    return;
            }

            // The callback target is the session device when the address matches it (ignoring
            // case), otherwise the registrar's device with that cdsId, otherwise one built from
            // the P2P data. Every event with an address therefore has a target.
            Device wpDev = null;
            if (devAddr != null) {
                // handle current device
                if (devAddr.equalsIgnoreCase(currSession)) {
                    wpDev = mCurrentSessionDeviceHolder.getDevice();
                }
                // not current session device, try and look it up.
                else {
                    // This registrar query runs on whichever thread delivered the event.
                    wpDev = getDeviceFromRegistrarByCdsId(devAddr);
                }

                if (wpDev == null)
                    wpDev = buildFakeDevice(device);
            }
            // Final copies captured by the anonymous callback handler below.
            final Device targetDev = wpDev;
            final WhisperCastState finalState = wcState;
            final ConnectionState finalConn = connState;
            final boolean finalAvailChange = availChange;
            final boolean finalConnChange = connChange;
            final int finalInfo = addlInfo;

            // handle session specific state change
            if (currSession != null && currSession.equalsIgnoreCase(devAddr)) {
                // keep track of the current state
                synchronized (this) {
                    // Connection events update only mConnState. AVAILABILITY updates neither;
                    // every other event overwrites mWCState.
                    if (connChange) {
                        mConnState = connState;
                    } else if (!availChange) {
                        mWCState = wcState;

                        // a session state arriving while the connection state is still unknown
                        // implies the device is connected.
                        if (mConnState == ConnectionState.UNKNOWN
                                && wcState != WhisperCastState.IDLE
                                && wcState != WhisperCastState.INVALID) {
                            // Example: with mConnState UNKNOWN, an ESTABLISHED event sets it to
                            // CONNECTED, while IDLE leaves it UNKNOWN.
                            mConnState = ConnectionState.CONNECTED;
                        }
                    }
                }
            }
            // on a disconnect or failure, clear the session device.
            if (connChange && devAddr != null && (status == Status.DISCONNECTED || connState == ConnectionState.FAILED))
                disconnected(devAddr);
            else if (mCurrentSessionDeviceHolder.getDevice() != null && device == null)
                disconnected(currSession);

            // Callbacks go out only for events that carry a device address.
            if (devAddr != null) {
                // iterate through all the clients for the translation layer...
                Connection.ConnectCompleteHandler<CDSWhisperCastStatusCb.Iface> handler =
                        new Connection.ConnectCompleteHandler<CDSWhisperCastStatusCb.Iface>() {
                            @Override
                            public void connectSuccess(CDSWhisperCastStatusCb.Iface iface) throws TException {
                                // Availability is read from the device's WFD info when the
                                // callback runs.
                                if (finalAvailChange) {
                                    P2pWfdDeviceInfo devInfo = P2pWfdDeviceInfo.getWfdInfoFor(device);
                                    Log.i(TAG, "Invoking Callback: AvailabilityChange - "
                                            + devInfo.isAvailableForSession());
                                    iface.onSessionAvailabilityChange(targetDev,
                                            devInfo.isAvailableForSession());
                                } else if (finalConnChange) {
                                    Log.i(TAG, "Invoking Callback: ConnectionChange - "
                                            + finalConn.getValue());
                                    // finalInfo is the event's own info, or the value forced for a
                                    // failed FINE_CONNECTION.
                                    iface.onConnectionStateChange(targetDev, finalConn, finalInfo);
                                } else {
                                    Log.i(TAG, "Invoking Callback: WhisperCastChange - "
                                            + finalState.getValue());
                                    // For an event on a non-session device, finalState still
                                    // carries the mapped state, even though the tracked state was
                                    // not changed.
                                    iface.onWhisperCastStateChange(targetDev, finalState, finalInfo);
                                }
                            }

                            @Override
                            public void connectFail(int reason) throws TException {
                                Log.e(TAG, "Cannot connect to Callback - reason=" + reason);
                            }

                        };
                // Every listener is handed the same handler, so each connected callback receives
                // the same event.
                for (EventTranslatorListener l : mTranslatorListeners)
                    l.invokeCallbackForEvent(mFac, handler);
            }

            if (currSession != null && currSession.equals(devAddr)) {
                // on a disconnect or failure, clear the published properties.
                if (connChange && devAddr != null && (status == Status.DISCONNECTED || connState == ConnectionState.FAILED)) {
                    clearProps(CLEAR_PROP_DELAY);
                }
                pubDevProp(targetDev, status);
            } else {
                // Events for any other device, or with no device at all, blank the published
                // properties after the delay.
                clearProps(CLEAR_PROP_DELAY);
            }

            // Both the start metric and the duration setup run for each ACTIVE event, whatever
            // device it names. They run under the helper's lock, so the two steps happen together.
            if (status == Status.ACTIVE && mMetricsHelper != null) {
                synchronized (mMetricsHelper) {
                    mMetricsHelper.recordSessionStartMetric();
                    //setup duration after the session is active
                    mMetricsHelper.setupDurationMetric();
                }
            }
        }

        /**
         * Sends a FAILED connection change with info 0 to every listener, without touching the
         * tracked states or the properties.
         */
        public void sendErrorEvent(final Device targetDev) {
            for (EventTranslatorListener l : mTranslatorListeners) {
                l.invokeCallbackForEvent(mFac, new Connection.ConnectCompleteHandler<CDSWhisperCastStatusCb.Iface>() {
                    @Override
                    public void connectSuccess(CDSWhisperCastStatusCb.Iface iface) throws TException {
                        Log.i(TAG, "Invoking Callback: ConnectionChange - FAILED");
                        iface.onConnectionStateChange(targetDev, ConnectionState.FAILED, 0);
                    }

                    @Override
                    public void connectFail(int reason) throws TException {
                        Log.e(TAG, "Cannot connect to Callback - reason=" + reason);
                    }
                });
            }
        }

        // buildFakeDevice is intended to only be used in the case where we're generating a WP device
        //  instance to pass to callers.  The idiom here is:
        //   - WP device is fetched, if it exists, give to caller
        //   - ELSE build one, give it to caller so events are propagated.
        private Device buildFakeDevice(WifiP2pDevice qcDev) {
            // Uses the P2P address for both uuid and cdsId, so the callback target carries the
            // same address the event came from; the device type is WHISPERCAST_DISPLAY.
            Device dev = new Device();
            dev.setDeviceType(DeviceType.WHISPERCAST_DISPLAY.getValue());
            dev.setFriendlyName(qcDev.deviceName);
            dev.setUuid(qcDev.deviceAddress);
            dev.setCdsId(qcDev.deviceAddress);
            Log.d(TAG, "Created fake WhisperCast Display device " + qcDev.deviceAddress);
            return dev;
        }
    }
}
