/*
 * Turns broadcast intents into mirroring commands on a WhisperCastSourceService. Each intent first
 * resolves a Wi-Fi P2P device through the display manager. The lookup key is the intent's "UUID"
 * extra or, if that is absent, the MAC of the current session. If there is neither key, or no
 * device is found, the intent is dropped. Start needs a UUID and an available device; stop, pause
 * and resume act on the current session, and other actions do nothing.
 */
package com.amazon.whisperplay.cds.common.service.source;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.p2p.WifiP2pDevice;
import android.os.Bundle;

import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.StringUtil;
import com.amazon.whisperplay.cds.common.manager.CDSWifiDisplayManager;
import com.amazon.whisperplay.cds.common.util.P2pWfdDeviceInfo;

public class WhisperCastServicesBroadcastReceiver extends BroadcastReceiver
{
    private final CDSWifiDisplayManager displayManager;
    private final WhisperCastSourceService whisperCastService;

    public WhisperCastServicesBroadcastReceiver(WhisperCastSourceService whisperCastService, CDSWifiDisplayManager displayMgr)
    {
        this.displayManager = displayMgr;
        this.whisperCastService = whisperCastService;
    }

    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        Bundle extras = intent.getExtras();
        Log.debug("WhisperCastServicesBroadcastReceiver", "WhisperCastServicesBroadcastReceiver received: " + action);
        // A null or empty MAC means no session is in progress.
        String currDevMac = whisperCastService.getCurrentSessionDeviceMac();
        boolean alreadyConnected = !StringUtil.isEmpty(currDevMac);
        String uuid = null;
        if(extras != null)
        {
            uuid = extras.getString("UUID");
        }
        boolean providedUuid = !StringUtil.isEmpty(uuid);
        if(!providedUuid && !alreadyConnected)
        {
            Log.error("WhisperCastServicesBroadcastReceiver", "UUID not provided for session and there is no onging session in WhisperCastService.");
            return;
        }
        // A provided UUID wins over the session MAC, so a stop intent carrying a UUID during a
        // session looks up that UUID instead of the MAC.
        String devKey = providedUuid ? uuid : currDevMac;
        WifiP2pDevice qcDev = displayManager.getDevice(devKey);
        // The lookup only gates the command; stop, pause and resume never use the device that was
        // found.
        if(qcDev == null)
        {
            Log.error("WhisperCastServicesBroadcastReceiver", "Device is null. uuid provided? " + providedUuid);
            Log.debug("WhisperCastServicesBroadcastReceiver", "device info requested was: " + devKey);
            return;
        }
        try
        {
            if(action.equals("com.amzn.whisperlink.cds.mirroring.start"))
            {
                // A start intent without a UUID falls through to the return and does nothing, even
                // while a session exists.
                if(providedUuid)
                {
                    P2pWfdDeviceInfo devInfo = P2pWfdDeviceInfo.getWfdInfoFor(qcDev);
                    if(devInfo.isAvailableForSession())
                    {
                        // Broadcast-started sessions always use three retries.
                        whisperCastService.startMirrorScreenSessionToUuid(uuid, 3);
                    } else
                    {
                        Log.error("WhisperCastServicesBroadcastReceiver", "Device is not available for mirroring session.");
                        Log.debug("WhisperCastServicesBroadcastReceiver", "device info requested:" + uuid);
                    }
                }
                return;
            }
            if(action.equals("com.amzn.whisperlink.cds.mirroring.stop"))
            {
                whisperCastService.stopSession();
                return;
            }
            if(action.equals("com.amzn.whisperlink.cds.mirroring.pause"))
            {
                whisperCastService.pauseSession();
                return;
            }
            if(action.equals("com.amzn.whisperlink.cds.mirroring.resume"))
            {
                whisperCastService.resumeSession();
                return;
            }
        }
        catch(Exception ex)
        {
            // Service failures, and a null action reaching equals, are logged here and not
            // propagated out of onReceive.
            Log.error("WhisperCastServicesBroadcastReceiver", "Connect error", ex);
        }
    }
}
