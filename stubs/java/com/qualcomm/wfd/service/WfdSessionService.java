// Stand-in for the vendor's display-session service itself: a binder that keeps one session and
// reports each change of its state to the listener given to init. Reports are delivered on the
// main looper, after whatever the caller posted there before.
package com.qualcomm.wfd.service;

import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.qualcomm.wfd.WfdDevice;
import com.qualcomm.wfd.WfdEnums.ErrorType;
import com.qualcomm.wfd.WfdEnums.SessionState;
import com.qualcomm.wfd.WfdStatus;

public class WfdSessionService extends ISessionManagerService.Stub {
    private static int sLastSessionId;

    private final Handler mMain = new Handler(Looper.getMainLooper());
    private IWfdActionListener mListener;
    private WfdDevice mLocal;
    private int mDeviceType = -1;
    private WfdDevice mPeer;
    private int mSessionId;
    private SessionState mState = SessionState.INVALID;

    @Override
    public synchronized int init(IWfdActionListener listener, WfdDevice localDevice) {
        if (mListener != null) {
            return ErrorType.ALREADY_INITIALIZED.getCode();
        }
        mListener = listener;
        mLocal = localDevice;
        report(SessionState.INITIALIZED, -1);
        return 0;
    }

    @Override
    public synchronized int deinit() {
        if (mListener == null) {
            return ErrorType.NOT_INITIALIZED.getCode();
        }
        mListener = null;
        mPeer = null;
        mSessionId = 0;
        mState = SessionState.INVALID;
        return 0;
    }

    @Override
    public synchronized int setDeviceType(int type) {
        mDeviceType = type;
        return 0;
    }

    /** The type last given to setDeviceType, -1 before any. */
    public synchronized int getDeviceType() {
        return mDeviceType;
    }

    /**
     * Starts a session with a peer whose role completes this device's: a source (0) pairs with
     * any sink, a sink with a source (0) or a dual device (3). The session is established, then
     * plays; the answer is its new positive id.
     */
    @Override
    public synchronized int startWfdSession(WfdDevice peer) throws RemoteException {
        if (mListener == null) {
            return ErrorType.NOT_INITIALIZED.getCode();
        }
        if (mPeer != null) {
            return ErrorType.INCORRECT_STATE.getCode();
        }
        boolean localSource = mLocal != null && mLocal.deviceType == 0;
        boolean peerSource = peer.deviceType == 0 || peer.deviceType == 3;
        if ((localSource && peer.deviceType == 0) || (!localSource && !peerSource)) {
            return ErrorType.INVALID_ARG.getCode();
        }
        mPeer = peer;
        mSessionId = ++sLastSessionId;
        report(SessionState.ESTABLISHED, mSessionId);
        report(SessionState.PLAY, mSessionId);
        return mSessionId;
    }

    @Override
    public int play() {
        return change(SessionState.PLAY);
    }

    @Override
    public int pause() {
        return change(SessionState.PAUSE);
    }

    @Override
    public int standby() {
        return change(SessionState.PAUSE);
    }

    /** Ends the session: the service is back to INITIALIZED, reported with the ended id. */
    @Override
    public synchronized int teardown() {
        if (mPeer == null) {
            return ErrorType.INCORRECT_STATE.getCode();
        }
        int ended = mSessionId;
        mPeer = null;
        mSessionId = 0;
        report(SessionState.INITIALIZED, ended);
        return 0;
    }

    @Override
    public synchronized int startUibcSession() {
        return mPeer == null ? ErrorType.INCORRECT_STATE.getCode() : 0;
    }

    @Override
    public synchronized int stopUibcSession() {
        return mPeer == null ? ErrorType.INCORRECT_STATE.getCode() : 0;
    }

    @Override
    public synchronized WfdStatus getStatus() {
        WfdStatus status = new WfdStatus();
        status.connectedDevice = mPeer;
        status.sessionId = mSessionId;
        status.state = mState.ordinal();
        return status;
    }

    /** Sends an event, such as an HDCP failure, to the listener. */
    public synchronized void sendEvent(final int event) {
        final IWfdActionListener listener = mListener;
        final int sessionId = mSessionId;
        mMain.post(new Runnable() {
            public void run() {
                try {
                    if (listener != null) {
                        listener.notifyEvent(event, sessionId);
                    }
                } catch (RemoteException e) {
                    android.util.Log.e("WfdSessionService", "notifyEvent failed", e);
                }
            }
        });
    }

    private synchronized int change(SessionState state) {
        if (mPeer == null) {
            return ErrorType.INCORRECT_STATE.getCode();
        }
        report(state, mSessionId);
        return 0;
    }

    private void report(final SessionState state, final int sessionId) {
        mState = state;
        final IWfdActionListener listener = mListener;
        mMain.post(new Runnable() {
            public void run() {
                try {
                    if (listener != null) {
                        listener.onStateUpdate(state.ordinal(), sessionId);
                    }
                } catch (RemoteException e) {
                    android.util.Log.e("WfdSessionService", "onStateUpdate failed", e);
                }
            }
        });
    }
}
