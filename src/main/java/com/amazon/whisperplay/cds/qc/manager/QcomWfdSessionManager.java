/*
 * Binds to the Qualcomm Wi-Fi Display service, forwards session commands to it and turns the
 * service's state callbacks into SessionManagerEventListener states. initialize must run first
 * because it starts the bind. Each session command goes through getSessionMgr, which waits on this
 * object's monitor until the connection callback stores the binder and wakes it. The same monitor
 * guards the binder field, which is cleared again on disconnect. WfdActionListener maps each
 * remote SessionState or HDCP event to a State and fires it on the manager.
 */
package com.amazon.whisperplay.cds.qc.manager;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.amazon.whisperlink.util.Log;
import com.amazon.whisperplay.cds.common.manager.session.AbstractSessionManager;
import com.amazon.whisperplay.cds.common.manager.session.SessionManagerEventListener;
import com.amazon.whisperplay.cds.common.manager.session.SessionManagerEventListener.State;
import com.qualcomm.wfd.WfdDevice;
import com.qualcomm.wfd.WfdEnums;
import com.qualcomm.wfd.WfdEnums.SessionState;
import com.qualcomm.wfd.service.ISessionManagerService;
import com.qualcomm.wfd.service.IWfdActionListener;

import java.lang.ref.WeakReference;

/**
 * Implementation of SessionManager based on the
 * com.qualcomm.wfd.service.ISessionManagerService AIDL interface. This class
 * simply statically binds to a SessionManagerService and maps all calls on
 * the SessionManager interface to calls on the
 * com.qualcomm.wfd.service.ISessionManagerService interface of the underlying
 * (Qualcomm) service.
 */
public class QcomWfdSessionManager extends AbstractSessionManager {
    protected static final String TAG = "QcomWfdSessionManager";

    /**
     * Store the binder and notify under the same monitor that getSessionMgr waits on, so a blocked
     * caller sees the new value when it wakes.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.debug(TAG, "QcomWfdSessionManager object created");
            synchronized (QcomWfdSessionManager.this) {
                mQCSessionManager = ISessionManagerService.Stub
                        .asInterface(service);
                QcomWfdSessionManager.this.notifyAll();
            }
            // A new listener is built on every connect, and SESSION_MGR_READY is fired only after
            // the binder is stored, so a listener reacting to it can already issue commands.
            mActionListener = new WfdActionListener(QcomWfdSessionManager.this);
            fireStateChange(State.SESSION_MGR_READY, 0);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Log.debug(TAG, "Remote service disconnected");
            // NOT_READY is fired first, then the binder is cleared, so later commands block in
            // getSessionMgr until the service connects again.
            fireStateChange(State.SESSION_MGR_NOT_READY, 0);
            synchronized (QcomWfdSessionManager.this) {
                mQCSessionManager = null;
            }
        }
    };

    // The wrapped QC service
    private ISessionManagerService mQCSessionManager;
    /**
     * Listener stub handed out through getActionListener; it holds this manager only weakly.
     */
    private IWfdActionListener mActionListener;

    /**
     * Blocks until onServiceConnected has run. Android delivers that callback on the main thread,
     * so calling this there before connecting never returns. An interrupted or spurious wake-up
     * waits again.
     */
    public synchronized ISessionManagerService getSessionMgr() {
        while (mQCSessionManager == null) {
            try {
                wait();
            } catch (InterruptedException e) {
                Log.info(TAG,
                        "Interrupted Wait while getting session manager instance");
            }
        }
        return mQCSessionManager;
    }

    public synchronized IWfdActionListener getActionListener() {
        return mActionListener;
    }

    @Override
    public void initialize(Context ctx, SessionManagerEventListener listener) {
        super.initialize(ctx, listener);
        Log.info(TAG, "Creating QcomWifiDisplayManager");
        // The intent names the service package explicitly, and BIND_AUTO_CREATE starts the service
        // if it is not already running; the result arrives later through mConnection.
        Intent serviceIntent = new Intent("com.qualcomm.wfd.service.WfdService");
        serviceIntent.setPackage("com.qualcomm.wfd.service");
        mContext.bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
        Log.debug(TAG, "bound service WfdService");
    }

    @Override
    public void cleanup() {
        mContext.unbindService(mConnection);
    }
    
    @Override
    public boolean supportsStandby() {
        // Standby is a distinct remote call (standby), separate from pause.
        return true;
    }

    @Override
    public void pauseSession() {
        try {
            // A RemoteException is only logged, so the caller gets no failure signal; actual state
            // changes are reported through WfdActionListener.
            getSessionMgr().pause();
        } catch (RemoteException e) {
            Log.error(TAG, "Error Pausing", e);
        }
    }

    @Override
    public void standbySession() {
        try {
            getSessionMgr().standby();
        } catch (RemoteException e) {
            Log.error(TAG, "Error going to Standby", e);
        }
    }

    @Override
    public void resumeSession() {
        try {
            // Resume and play both map to the same remote play() call.
            getSessionMgr().play();
        } catch (RemoteException e) {
            Log.error(TAG, "Error Resuming", e);
        }
    }

    @Override
    public void playSession() {
        try {
            getSessionMgr().play();
        } catch (RemoteException e) {
            Log.error(TAG, "Error Playing", e);
        }
    }

    public int startSession(Object driverSpecificData) {
        int result;
        try {
            // The argument must be a WfdDevice, since a ClassCastException is not caught here. The
            // service's return value is passed through, and -1 is returned only when the remote
            // call throws.
            result = getSessionMgr().startWfdSession((WfdDevice)driverSpecificData);
        } catch (RemoteException e) {
            Log.error(TAG, "Error Starting", e);
            result = -1;
        }
        return result;
    }

    @Override
    public void endSession() {
        try {
            getSessionMgr().teardown();
            
        } catch (RemoteException e) {
            Log.error(TAG, "Error Tearing Down", e);
        }
    }

    /**
     * Binder stub that receives the service's callbacks. The weak reference keeps the remote side
     * from holding the manager alive, and callbacks that arrive after it is collected are dropped.
     */
    public static class WfdActionListener extends IWfdActionListener.Stub {
        private final WeakReference<QcomWfdSessionManager> mMgr;
        
        WfdActionListener(QcomWfdSessionManager mgr) {
          mMgr = new WeakReference<QcomWfdSessionManager>(mgr);
        }
        @Override
        public void onStateUpdate(int value, int sessionId)
                throws RemoteException {

            // value is used as an ordinal of SessionState, so a number outside its range throws
            // ArrayIndexOutOfBoundsException before the manager is even looked up.
            SessionState state = WfdEnums.SessionState.values()[value];

            QcomWfdSessionManager mgr = mMgr.get();
            if (mgr == null) return;
            // IDLE and ESTABLISHED both map to READY, and PAUSE maps to STANDBY; any state without
            // a case fires nothing.
            switch (state) {
            case IDLE:
                Log.info("WfdActionListener", "WfdEnums.SessionState==IDLE");
                mgr.fireStateChange(State.READY,0);
                break;
            case PLAY:
                Log.info("WfdActionListener", "WfdEnums.SessionState==PLAY");
                mgr.fireStateChange(State.PLAYING,0);
                break;
            case PAUSE:
                Log.info("WfdActionListener", "WfdEnums.SessionState==PAUSE");
                mgr.fireStateChange(State.STANDBY,0);
                break;
            case ESTABLISHED:
                Log.info("WfdActionListener",
                        "WfdEnums.SessionState==ESTABLISHED");
                mgr.fireStateChange(State.READY,0);
                break;
            case INITIALIZED:
                Log.info("WfdActionListener", "WfdEnums.SessionState==INITIALIZED, sessionId=" + sessionId);
                // INITIALIZED with a positive session id is reported as TEARDOWN, for example
                // sessionId 3, while 0 or a negative id is reported as INITIALIZED.
                if(sessionId > 0) {
                    mgr.fireStateChange(State.TEARDOWN,0);
                } else {
                    mgr.fireStateChange(State.INITIALIZED,0);
                }
                break;
            case TEARDOWN:
                Log.info("WfdActionListener", "WfdEnums.SessionState==TEARDOWN");
                mgr.fireStateChange(State.TEARDOWN,0);
                break;
            case INVALID:
                Log.info("WfdActionListener", "WfdEnums.SessionState==INVALID");
                mgr.fireStateChange(State.ERROR,10000);
                break;
            }

        }

        @Override
        public void notifyEvent(int value, int sessionId)
                throws RemoteException {

            Log.info("WfdActionListener", "Session Action - NotifyEvent - event:" + value + ", sessionId:" + sessionId);
            
            // Events arrive as ordinals of WfdEvent. Only the two HDCP failures raise ERROR with
            // code 4; every other event is just logged.
            if ( value == WfdEnums.WfdEvent.HDCP_CONNECT_FAIL.ordinal() ||
                    value == WfdEnums.WfdEvent.HDCP_RUNTIME_ERROR.ordinal()) {
                QcomWfdSessionManager mgr = mMgr.get();
                if (mgr != null) 
                    mgr.fireStateChange(State.ERROR, 4);
            }
        }

        @Override
        public void notify(Bundle aBundle, int sessionId)
                throws RemoteException {
            // Bundle notifications are logged only and change no state.
            Log.info("WfdActionListener", "Session Action - Notify sessionId:" + sessionId + ", Bundle:" + aBundle);
        }

    }
}
