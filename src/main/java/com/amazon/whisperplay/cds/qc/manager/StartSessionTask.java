/*
 * Starts a Wi-Fi Display session with one peer device as an AsyncTask. doInBackground runs the
 * checks and remote calls off the UI thread, and the other callbacks report outcomes to the owning
 * QcomWifiDisplayManager. Each early failure point publishes FAILED with its own error code and
 * returns 0; onProgressUpdate forwards each published pair as a status change. On success it
 * publishes STARTING and returns the id from startWfdSession, which onPostExecute checks.
 * onCancelled reports FAILED and tears the session down.
 */
package com.amazon.whisperplay.cds.qc.manager;

import android.net.wifi.p2p.WifiP2pDevice;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.util.Log;

import com.amazon.whisperplay.cds.common.manager.WifiDisplayConnectionProgressListener;
import com.amazon.whisperplay.cds.common.util.P2pWfdDeviceInfo;
import com.qualcomm.wfd.WfdDevice;
import com.qualcomm.wfd.WfdEnums;

/**
 * A simple subclass of {@link AsyncTask} to handle the QC session creation.
 *
 */
public class StartSessionTask extends AsyncTask<WifiP2pDevice, Integer, Integer> {
    private static final String TAG = "StartSessionTask";

    /**
     * Stored in doInBackground so that the UI-thread callbacks can name the peer in their status
     * reports.
     */
    private WifiP2pDevice mPeerDevice;
    private QcomWifiDisplayManager mMgr;

    /**
     * Creates a new StartSessionTask.
     * 
     */
    public StartSessionTask(QcomWifiDisplayManager mgr) {
        this.mMgr = mgr;
    }

    @Override
    protected Integer doInBackground(WifiP2pDevice... params) {
        Log.d(TAG, "StartSessionTask: doInBackground called");
        // Only the first argument is used; calling execute with no device throws
        // ArrayIndexOutOfBoundsException here.
        mPeerDevice = params[0];
        P2pWfdDeviceInfo devInfo = P2pWfdDeviceInfo.getWfdInfoFor(mPeerDevice);

        // A peer whose WFD device type is 4 is refused before any session manager call, with error
        // code 10001.
        if (devInfo.getDeviceType() == 4) {
            publishProgress(WifiDisplayConnectionProgressListener.Status.FAILED.ordinal(),
                    10001);
            return 0;
        }

        // Both init and the later conversion need the local device, so its absence ends the task
        // with code 10002.
        if (mMgr.getLocalWfdDevice() == null) {
            publishProgress(WifiDisplayConnectionProgressListener.Status.FAILED.ordinal(),
                    10002);
            return 0;
        }
        try {
            Log.d(TAG, "StartSessionTask- doInBackground- Setting surface to a surface");
            // init session manager with session listener and local device
            int status = mMgr.getSessionMgr().init(mMgr.getActionListener(), QcomWifiDisplayManager
                    .convertToWfdDevice(mMgr.getLocalWfdDevice(), null, false));
            // an already initialized session manager is not treated as an error
            if (status != 0
                    && status != WfdEnums.ErrorType.ALREADY_INITIALIZED.getCode()) {
                Log.e(TAG, "StartSessionTask- doInBackground: init failed with error- "+ status);
                if (status != WfdEnums.ErrorType.ALREADY_INITIALIZED.getCode()) {
                    publishProgress(WifiDisplayConnectionProgressListener.Status.FAILED
                            .ordinal(), 10003);
                    return 0;
                }
            }

            //remember local device type
            boolean isSink = mMgr.isSinkEnabled();

            // without connection info the end-point IP is unknown
            if (mMgr.getConnectionInfo() == null) {
                Log.e(TAG,
                        "StartSessionTask- doInBackground: Cannot start session because wifiP2pInfo is null");
                publishProgress(WifiDisplayConnectionProgressListener.Status.FAILED
                            .ordinal(), 10004);
                return 0;
            }
            WfdDevice peerDev = QcomWifiDisplayManager.convertToWfdDevice(
                    mPeerDevice, mMgr.getConnectionInfo(), isSink);
            //do not start session without the peer IP address ...
            if (peerDev.ipAddress == null) {
                // A missing address is fatal only for a sink; a source goes on to STARTING and
                // calls startWfdSession with the null address.
                Log.i(TAG,"StartSessionTask- doInBackground: ipaddress null");
                //... when the local device is a sink.
                if (isSink) {
                    Log.e(TAG,
                        "StartSessionTask- doInBackground: ipaddress null pop up");
                    publishProgress(WifiDisplayConnectionProgressListener.Status.FAILED
                            .ordinal(), 10005);
                    return 0;
                }
            }
            // STARTING is published before the remote start call, so listeners see it even if that
            // call then fails.
            publishProgress(WifiDisplayConnectionProgressListener.Status.STARTING
                    .ordinal(), 0);
            // now launch the session
            return mMgr.getSessionMgr().startWfdSession(peerDev);
        } catch (RemoteException e) {
            Log.e(TAG, "Remote exception", e);
        }
        // Reached only after a RemoteException. A negative id makes onPostExecute report FAILED
        // (10101) and tear down.
        return -1;
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        // progress[0] is a Status ordinal and progress[1] an error code, the pair layout used by
        // every publishProgress call in doInBackground; values() turns the ordinal back into the
        // enum.
        mMgr.onStatusChange(mPeerDevice, WifiDisplayConnectionProgressListener.Status.values()[progress[0]],
                progress[1]);
    }

    /**
     * Runs on the UI thread instead of onPostExecute when the task was cancelled; it reports
     * FAILED with 10006 and calls teardown on the session manager directly, whereas a negative
     * session id goes through the manager's handleTeardown.
     */
    @Override
    protected void onCancelled(Integer result) {
        try {
            mMgr.onStatusChange(mPeerDevice, WifiDisplayConnectionProgressListener.Status.FAILED,
                    10006);
            mMgr.getSessionMgr().teardown();
        } catch (RemoteException e) {
            Log.e(TAG, "qc exception", e);
        }
    }

    @Override
    protected void onPreExecute() {
        Log.d(TAG, "StartSessionTask- onPreExecute() called");
    }

    @Override
    protected void onPostExecute(Integer sessionId) {
        // The early failures in doInBackground return 0 and have already published FAILED, so they
        // do not enter this branch.
        if (sessionId < 0) {
            Log.e(TAG,"StartSessionTask: onPostExecute- sessionId < 0, Failed to start session with error: "+sessionId);
            // For example, startWfdSession returning -3 gives the error code 10100 - (-3) = 10103.
            mMgr.onStatusChange(mPeerDevice, WifiDisplayConnectionProgressListener.Status.FAILED,
                    10100 -sessionId);
            mMgr.handleTeardown();
            return;
        }
        Log.i(TAG,"StartSessionTask: completed successfully.");
    }
}
