/*
 * Runs one session control command against the Qualcomm Wi-Fi Display session manager on its own
 * thread. The constructor records the owning manager and the operation. run, reached through
 * start(), fetches the session manager from that owner and returns at once if it is not available
 * yet. Each operation maps to a single remote call whose negative result or RemoteException is
 * only logged, so no failure reaches the code that started the thread.
 */
package com.amazon.whisperplay.cds.qc.manager;

import android.os.RemoteException;
import android.util.Log;

import com.qualcomm.wfd.service.ISessionManagerService;

/**
 * A new instance is needed for each command, since a Thread can be started only once.
 */
public class SessionControlTask extends Thread {
    /** Log tag. */
    private static final String TAG = "SessionControlTask";

    /**
     * Session control operations supported.
     */
    public enum Operation {
        /**
         * TEARDOWN and END_SESSION lead to the same remote teardown call in run.
         */
        PLAY, PAUSE, STANDBY, START_UIBC, STOP_UIBC, TEARDOWN, END_SESSION
    }

    /** Handle to QualcommWFDManager. */
    private QcomWifiDisplayManager mQualcommWFDManager;

    /** Operation to perform. */
    private Operation mOp;

    /**
     * Creates a new SessionControlTask.
     *
     * @param manager The owning Qualcomm manager
     * @param op The operation to perform.
     */
    public SessionControlTask(QcomWifiDisplayManager manager, Operation op) {
        this.mQualcommWFDManager = manager;
        this.mOp = op;
    }

    @Override
    public void run() {
        // Read when the thread runs, so the result reflects the manager's state at that moment
        // rather than at construction.
        ISessionManagerService sessMgr = mQualcommWFDManager.getSessionMgr();
        if (sessMgr == null) {
            Log.i(TAG, "Not yet initialized");
            return;
        } else {
            Log.d(TAG, "Session Control Operation- do in background started");
        }
        int ret;
        // Switching on a null operation throws NullPointerException, so the constructor must be
        // given a non-null op.
        switch (mOp) {
            case PLAY:
                try {
                    Log.d(TAG, "Control Operation- play()");
                    ret = sessMgr.play();
                    // The session manager signals failure with a negative return code; zero or
                    // positive results are treated as success.
                    if (ret < 0) {
                        Log.e(TAG, "Error when calling play(): " + ret);
                    }
                } catch (RemoteException e) {
                    Log.e(TAG, "Remote exception when calling play()", e);
                }
                break;
            case PAUSE:
                try {
                    Log.d(TAG, "Control Operation- pause()");
                    ret = sessMgr.pause();
                    if (ret < 0) {
                        Log.e(TAG, "Error when calling pause(): " + ret);
                    } else
                        Log.d(TAG, "Called pause() successfully");
                } catch (RemoteException e) {
                    Log.e(TAG, "Remote exception when calling pause()", e);
                }
                Log.d(TAG, "Called pause() successfully- outside try block");
                break;
            case STANDBY:
                try {
                    Log.d(TAG, "Control Operation- standby()");
                    ret = sessMgr.standby();
                    if (ret < 0) {
                        Log.e(TAG, "Error when calling standby():" + ret);
                    }
                } catch (RemoteException e) {
                    Log.e(TAG, "Remote exception when calling standby()", e);
                }
                break;
            case START_UIBC:
                try {
                    Log.d(TAG, "Control Operation- startUibcSession()");
                    ret = sessMgr.startUibcSession();
                    if (ret < 0) {
                        Log.e(TAG, "Error when calling startUibcSession(): " + ret);
                    }
                } catch (RemoteException e) {
                    Log.e(TAG, "Remote exception when calling startUibcSession()", e);
                }
                break;
            case STOP_UIBC:
                try {
                    Log.d(TAG, "Control Operation- stopUibcSession()");
                    ret = sessMgr.stopUibcSession();
                    if (ret < 0) {
                        Log.e(TAG, "Error when calling stopUibcSession(): " + ret);
                    }
                } catch (RemoteException e) {
                    Log.e(TAG, "Remote exception when calling stopUibcSession()", e);
                }
                break;
            // The return value of teardown is not checked, so only a RemoteException is reported
            // for these two operations.
            case TEARDOWN:
            case END_SESSION:
                try {
                    Log.i(TAG, "Control Operation- teardown()");
                    sessMgr.teardown();
                    Log.d(TAG, "After teardown");
                } catch (RemoteException e) {
                    Log.e(TAG, "Remote exception", e);
                }
                break;
            default:
                break;
        }
    }
}
