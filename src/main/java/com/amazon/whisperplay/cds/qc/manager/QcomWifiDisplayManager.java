/*
 * Adapts the session-manager-based Wi-Fi Display manager to a Qualcomm WFD service, reached
 * through the QcomWfdSessionManager handed to the superclass. Android P2P peer data is converted
 * into Qualcomm WfdDevice records: P2pWfdDeviceInfo supplies the type, control port and flags, and
 * the group-ownership info supplies an IP address. Superclass hooks start a session on a
 * background task when a peer connects and rebuild the connected device from the service status to
 * recover a session. They also de-initialize the service on teardown and push the default device
 * type when custom message 1001 arrives.
 */
package com.amazon.whisperplay.cds.qc.manager;

import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pInfo;
import android.os.Message;
import android.os.RemoteException;

import com.amazon.whisperlink.util.Log;
import com.amazon.whisperplay.cds.common.manager.CDSWifiDisplayManager;
import com.amazon.whisperplay.cds.common.manager.session.CdsSmWifiDisplayManager;
import com.amazon.whisperplay.cds.common.util.P2pWfdDeviceInfo;
import com.amazon.whisperplay.cds.util.CDSUtils;
import com.qualcomm.wfd.WfdDevice;
import com.qualcomm.wfd.WfdEnums;
import com.qualcomm.wfd.WfdStatus;
import com.qualcomm.wfd.service.ISessionManagerService;
import com.qualcomm.wfd.service.IWfdActionListener;

/**
 * Qualcomm-specific implementation for {@link CDSWifiDisplayManager}
 */
public class QcomWifiDisplayManager extends CdsSmWifiDisplayManager {

    private static final String LOG_TAG = "QcomWifiDisplayManager";

    /**
     * Set only by setLocalDeviceType and returned by isSinkEnabled.
     */
    private boolean mSinkEnabled;


    //----------------------------------
    // Constructor
    //----------------------------------

    public QcomWifiDisplayManager() {
        // getSessionMgr and getActionListener cast the session manager back to
        // QcomWfdSessionManager, which holds because this constructor passes one.
        super(new QcomWfdSessionManager());
    }


    //----------------------------------
    // Public static methods
    //----------------------------------

    static WfdEnums.WFDDeviceType googleDevtype2QCom(int deviceType)
    {
        // Codes 0 to 3 follow the DEVICE_TYPES order in P2pWfdDeviceInfo; 4 (Invalid) and every
        // other value map to UNKNOWN.
        WfdEnums.WFDDeviceType ntype = WfdEnums.WFDDeviceType.UNKNOWN;
        switch (deviceType)
        {
        case 0:
            ntype = WfdEnums.WFDDeviceType.SOURCE;
            break;
        case 1:
            ntype = WfdEnums.WFDDeviceType.PRIMARY_SINK;
            break;
        case 2:
            ntype = WfdEnums.WFDDeviceType.SECONDARY_SINK;
            break;
        case 3:
            ntype = WfdEnums.WFDDeviceType.SOURCE_PRIMARY_SINK;
            break;
        default:
            break;
        }
        return ntype;
    }

    public static WfdDevice convertToWfdDevice(WifiP2pDevice wifiP2pDevice,
                                               WifiP2pInfo info,
                                               boolean parseArpForIp) {

        // The peer must carry WFD information, because getWfdInfoFor returns null otherwise and
        // the next use dereferences the result.
        P2pWfdDeviceInfo wfdInfo = P2pWfdDeviceInfo.getWfdInfoFor(wifiP2pDevice);
        WfdDevice wfdDevice= new WfdDevice();

        wfdDevice.deviceType = wfdInfo.getDeviceType();
        wfdDevice.macAddress = wifiP2pDevice.deviceAddress;
        wfdDevice.deviceName = wifiP2pDevice.deviceName;
        Log.debug(LOG_TAG, "convertToWfdDevice: peer macAddress= " + wfdDevice.macAddress);

        /* If this is a GroupClient then use the GroupOwner IP address */
        if (info != null && !info.isGroupOwner) {
            // As a group client, the one known peer address is the group owner's, so it is taken
            // directly from the connection info.
            wfdDevice.ipAddress = info.groupOwnerAddress.getHostAddress();
            Log.debug(LOG_TAG, "convertToWfdDevice- isGroupOwner = false, IP: " + wfdDevice.ipAddress);
        } else {
            Log.debug(LOG_TAG, "convertToWfdDevice info null or isGroupOwner = true");
            /* Else we are the GroupOwner so we must use Arp to locate the client*/
            if (info != null && parseArpForIp) {
                // As group owner, the peer address is looked up from its MAC, and only when the
                // caller asks; with null info neither branch sets an address.
                wfdDevice.ipAddress = CDSUtils.getIPforMac(wfdDevice.macAddress, 12);
            }
            Log.debug(LOG_TAG, "convertToWfdDevice- info null or isGroupOwner = true, IP: " + wfdDevice.ipAddress);
        }
        // A missing address is only logged, and the device is still returned.
        if (wfdDevice.ipAddress == null) {
            Log.info(LOG_TAG, "convertToWfdDevice- no ipAddress was found");
        }

        // This is 7236 unless the descriptor supplied another port.
        wfdDevice.rtspPort = wfdInfo.getSessionMgmtCtrlPort();
        wfdDevice.isAvailableForSession = wfdInfo.isAvailableForSession();
        // Stored as the enum ordinal, not the enum value.
        wfdDevice.preferredConnectivity = wfdInfo.isPreferredConnectivityTdls() ?
                                                WfdEnums.PreferredConnectivity.TDLS.ordinal() : WfdEnums.PreferredConnectivity.P2P.ordinal();
        // These fields are not derived from the P2P data and get fixed empty values.
        wfdDevice.addressOfAP = null;
        wfdDevice.coupledSinkStatus = 0;
        wfdDevice.capabilities = null;

        return wfdDevice;
    }

    public ISessionManagerService getSessionMgr() {
        return ((QcomWfdSessionManager) getSessionManager()).getSessionMgr();
    }

    public IWfdActionListener getActionListener() {
        return ((QcomWfdSessionManager) getSessionManager()).getActionListener();
    }

    //----------------------------------
    // Overrides
    //----------------------------------

    /**
     * This will return true if active app acts as the sink device
     */
    @Override
    public boolean isSinkEnabled() {
        return mSinkEnabled;
    }

    /**
     * This is used to define the type of device we are; any type other than
     * source (0) enables sink mode.
     *
     * @param type A device type code as used by {@link P2pWfdDeviceInfo}
     */
    @Override
    public void setLocalDeviceType(boolean create, int type) {
        // Any type other than 0 enables sink mode, including 4 (Invalid); the flag is set before
        // the superclass handles the type.
        mSinkEnabled = (type != 0);
        super.setLocalDeviceType(create, type);
    }

    /**
     * This starts a WFD session with the specified peer on a background task.
     *
     * @param dev device to initiate connection with
     */
    @Override
    public void startSession(WifiP2pDevice dev) {
        // Returns at once; the session is started later by the task, which holds this manager.
        new StartSessionTask(this).execute(dev);
    }


    /**
     * Returns true and queues recovery when the service reports a connected device. Only
     * RemoteException is caught, and it yields false.
     */
    protected boolean checkForOngoingConnection() {
        boolean recovering = false;
        try {
            WfdStatus status = getSessionMgr().getStatus();
            WfdDevice dev = status.connectedDevice;
            if (dev == null) {
                Log.debug(LOG_TAG, "checkForOngoingConnection: No session to recover");
            } else {
                // The rebuilt device carries only the MAC and name from the service status.
                WifiP2pDevice qcdev = new WifiP2pDevice();
                qcdev.deviceAddress = dev.macAddress;
                qcdev.deviceName = dev.deviceName;
                setConnectedDev(qcdev);
                recovering = true;
                // The state is set before the event is posted, so the handler sees RECOVERING when
                // it processes MSG_RECOVER.
                mStartingState = CDSWifiDisplayManager.StartupState.RECOVERING;
                // Post message so internal handler thread will handle this.
                mEventHandler.quickPost(ManagerEventHandler.MSG_RECOVER);
            }
        } catch(RemoteException e) {
            Log.error(LOG_TAG, "Exception getting status:", e);
            recovering = false;
        }
        return recovering;
    }

    @Override
    protected void startRecovering() {
        // When connected but the service reports no connected device, recovery stops before the
        // superclass runs. A RemoteException falls through to the superclass, and when not
        // connected the superclass runs directly.
        if (isConnected()) {
            try {
                WfdStatus status = getSessionMgr().getStatus();
                WfdDevice dev = status.connectedDevice;
                if (dev == null) {
                    Log.debug(LOG_TAG, "No session to recover");
                    return;
                }
            } catch(RemoteException e) {
                Log.error(LOG_TAG, "Exception recovering:", e);
            }
        }
        super.startRecovering();
    }

    @Override
    protected void handleTeardown() {
         Log.info(LOG_TAG, "HandleTeardown Called");
        try {
            // The service is de-initialized before the superclass teardown; failures are only
            // logged, so the superclass teardown still runs.
            getSessionMgr().deinit();
        } catch(Exception e) {
            Log.error(LOG_TAG, "Exception de-initializing WhisperCast", e);
        }
        super.handleTeardown();
    }

    @Override
    protected boolean handleConnectedEvent(WifiP2pDevice dev) {
        // This can take a while so run it on a task to ensure it does not hold-up the
        // inner looper.
        startSession(dev);
        // True is returned as soon as the task is scheduled, before the session exists.
        return true;
    }

    @Override
    protected boolean handleCustomEvents(Message msg) {
        boolean processed = false;
        switch(msg.what) {
            case 1001:
                // An arg1 of -1 marks the message handled without any action.
                if (msg.arg1 == -1) {
                    processed = true;
                } else {
                    // checkForOngoingConnection runs only while connected, and the device type is
                    // pushed only when there is no session to recover. Example: connected with a
                    // live session, recovery is queued and setDeviceType is skipped.
                    if (!isConnected() || !checkForOngoingConnection()) {
                        try {
                            Log.debug(LOG_TAG, "Calling mWfdService.setDeviceType");
                            // mDefaultDeviceType is mapped to the Qualcomm enum code. A return of
                            // 0 means success, and any other value is logged as an error code.
                            int setDeviceTypeRet = getSessionMgr()
                                    .setDeviceType(googleDevtype2QCom(mDefaultDeviceType).getCode());
                            if (setDeviceTypeRet == 0) {
                                Log.debug(LOG_TAG, "mWfdService.setDeviceType called.");
                            } else {
                                Log.debug(LOG_TAG, "mWfdService.setDeviceType failed with error code: " + setDeviceTypeRet);
                            }
                        } catch(Exception e) {
                            Log.error(LOG_TAG, "mWfdService.setDeviceType failed with exception: ", e);
                        }
                    }
                    // Message 1001 counts as processed whether or not setDeviceType succeeds;
                    // every other message returns false.
                    processed = true;
                }
                break;
            default:
                break;
        }
        return processed;
    }
}
