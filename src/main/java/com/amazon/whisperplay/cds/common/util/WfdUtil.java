package com.amazon.whisperplay.cds.common.util;

import android.net.wifi.p2p.WifiP2pManager;

import com.amazon.whisperlink.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * Provides functions missing from the Android Framework
 */
public class WfdUtil {

    /**
     * The reflection handles are cached across calls. The method is synchronized so that only one
     * thread fills them in.
     */
    private static boolean mInitialized;
    private static Constructor<?> mInfoCons;
    private static Class<?> mWifiP2pWfdInfo;
    private static Method mSetInfo;

    /**
     * Sets the Wfd deviceInformation for the local device.
     * <p>
     * Wfd information includes the controlPort, maxThroughput
     * and devInfo.
     * </p>
     *
     * @param p2pMgr wifiP2pManager
     * @param channel A channel returned by initialize method connecting to Wi-Fi p2p
     *        framework.
     * @param info WFD Device information. Instance of
     *        {@link P2pWfdDeviceInfo}
     * @param listener for callbacks on success or failure.
     */
    public static synchronized void  setWfdInfo(WifiP2pManager p2pMgr, WifiP2pManager.Channel channel, P2pWfdDeviceInfo info, WifiP2pManager.ActionListener listener) {
        // The lookup is retried on every call until all three lookups succeed. A partial success
        // leaves mSetInfo null.
        if (!mInitialized) {
            try {
                mWifiP2pWfdInfo = Class.forName("android.net.wifi.p2p.WifiP2pWfdInfo");
                mInfoCons = mWifiP2pWfdInfo.getConstructor(int.class, int.class, int.class);
                // setWFDInfo is looked up on the runtime class of the manager passed in on the
                // first successful call.
                mSetInfo = p2pMgr.getClass().getMethod("setWFDInfo", WifiP2pManager.Channel.class, mWifiP2pWfdInfo, WifiP2pManager.ActionListener.class);
                mInitialized = true;
            } catch(Exception e) {
                Log.error("WfdUtil", "Exception:", e);
            }
        }
        // Code -1000 means the framework method is unavailable, and -1001 means construction or
        // invocation threw. In both cases the listener must be non-null.
        if (mSetInfo == null) {
            listener.onFailure(-1000);
        } else {
            try {
                // The argument order must match the three-int WifiP2pWfdInfo constructor: device
                // info, control port, max throughput.
                Object wfd = mInfoCons.newInstance(info.getDeviceInfo(), info.getSessionMgmtCtrlPort(), info.getMaxThroughput());
                mSetInfo.invoke(p2pMgr, channel, wfd, listener);
			} catch (Exception e) {
                Log.error("WfdUtil", "Exception calling setWfdInfo", e);
                listener.onFailure(-1001);
			}
        }
    }
}
