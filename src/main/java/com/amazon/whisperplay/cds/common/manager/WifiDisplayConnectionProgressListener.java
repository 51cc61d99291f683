/*
 * Callback contract that reports a Wi-Fi P2P device's connection progress as a Status value, with
 * onStatusChange also carrying an int detail.
 */
package com.amazon.whisperplay.cds.common.manager;

import android.net.wifi.p2p.WifiP2pDevice;

public interface WifiDisplayConnectionProgressListener
{

    public static enum Status
    {
        FAILED, CONNECTED, DISCONNECTED, STARTING, INITIALIZED, IDLE, 
        ESTABLISHED, ACTIVE, STANDBY, TEARDOWN, AVAILABILITY, FINE_CONNECTION, 
        DISCOVERING;
    }

    public abstract void onRecover(WifiP2pDevice dev, Status status);

    public abstract void onStatusChange(WifiP2pDevice dev, Status status, int detail);
}
