/*
 * Joins a Wi-Fi Display manager to a session manager. initialize and cleanup are passed on to it,
 * pause, resume and end each run on a new SessionControlTask thread, and a connected peer starts a
 * session. The session manager reports back through the inner EventListener, which records the
 * latest state in mSessionState and posts a matching status message to mEventHandler.
 * sendRecoverEvent later reads that recorded state to choose the status reported after a recovery.
 * initialize must be called before any session operation so the session manager has its listener.
 */
package com.amazon.whisperplay.cds.common.manager.session;

import android.content.Context;
import android.net.wifi.p2p.WifiP2pDevice;

import com.amazon.whisperlink.util.Log;
import com.amazon.whisperplay.cds.common.manager.CDSWifiDisplayManager;
import com.amazon.whisperplay.cds.common.manager.WifiDisplayConnectionProgressListener;

/**
 * Extends the {@link CDSWifiDisplayManager} and delegates teardown, pause and resume
 * calls to an instance of {@link AbstractSessionManager}.
 */
public abstract class CdsSmWifiDisplayManager extends CDSWifiDisplayManager {
    /**
     * Fixed at construction; every session call in this class goes to this one instance.
     */
    private final AbstractSessionManager mSessionMgr;
    
    /**
     * Last state reported by the session manager. It starts as UNINITIALIZED, is written only by
     * EventListener and is read by sendRecoverEvent.
     */
    protected SessionManagerEventListener.State mSessionState = SessionManagerEventListener.State.UNINITIALIZED;

    public CdsSmWifiDisplayManager(AbstractSessionManager sessMgr) {
        mSessionMgr = sessMgr;
    }
    
    public AbstractSessionManager getSessionManager() {
        return mSessionMgr;
    }
    
    @Override
    public synchronized void initialize(Context ctx, int sourceOrSink) {
        super.initialize(ctx, sourceOrSink);
        // A fresh EventListener is handed over on each initialize, so callbacks always update this
        // instance's state.
        getSessionManager().initialize(ctx, new EventListener());
    }
    
    @Override
    public synchronized void cleanup() {
        super.cleanup();
        getSessionManager().cleanup();
    }
    
    public boolean supportsStandby() {
        return getSessionManager().supportsStandby();
    }
    
    @Override
    public void pauseSession() {
        // Without standby support the request is dropped silently. Each accepted request runs on
        // its own thread, so this returns before the session manager acts, and two quick requests
        // are not ordered against each other.
        if(supportsStandby()) {
            (new SessionControlTask(getSessionManager(), 
                    SessionControlTask.Operation.PAUSE)).start();
        }
    }

    @Override
    public void resumeSession() {
        if(supportsStandby()) {
            (new SessionControlTask(getSessionManager(), 
                    SessionControlTask.Operation.RESUME)).start();
        }
    }
    
    /**
     * Unlike pause and resume, teardown does not depend on standby support and always starts a
     * task.
     */
    @Override
    public void endSession() {
        (new SessionControlTask(getSessionManager(), 
                SessionControlTask.Operation.TEARDOWN)).start();
    }

    @Override
    protected void finishRecovering(boolean isConnected) {
       // The base recovery runs first; the status is then reported from the last recorded session
       // state.
       super.finishRecovering(isConnected);
       sendRecoverEvent(isConnected);      
    }
    protected void sendRecoverEvent(boolean isConnected) {
        // The connection flag sets the default and the recorded state overrides it. For example,
        // PLAYING gives ACTIVE whatever the flag, while ERROR or UNINITIALIZED gives FAILED when
        // connected and DISCONNECTED when not. SESSION_MGR_READY and SESSION_MGR_NOT_READY have no
        // case, so for them the plain CONNECTED or DISCONNECTED stands.
        WifiDisplayConnectionProgressListener.Status stat =
                isConnected ? WifiDisplayConnectionProgressListener.Status.CONNECTED
                        : WifiDisplayConnectionProgressListener.Status.DISCONNECTED;

        switch(mSessionState) {
        case ERROR:
        case UNINITIALIZED:
            stat = 
            isConnected ? WifiDisplayConnectionProgressListener.Status.FAILED : stat;
            break;
        case INITIALIZED:
            stat = WifiDisplayConnectionProgressListener.Status.INITIALIZED;
            break;
        case READY:
            stat = WifiDisplayConnectionProgressListener.Status.IDLE;
            break;
        case TEARDOWN:
            stat = WifiDisplayConnectionProgressListener.Status.TEARDOWN;
            break;
        case PLAYING:
            stat = WifiDisplayConnectionProgressListener.Status.ACTIVE;
            break;
        case STANDBY:
            stat = WifiDisplayConnectionProgressListener.Status.STANDBY;
            break;
        }
        sendRecoverEvent(stat);
    }
    
    @Override
    protected boolean handleConnectedEvent(WifiP2pDevice dev) {
        // Any exception from startSession is swallowed and reported as false; true means only that
        // startSession returned normally.
        boolean ret = false;
        try {
            startSession(dev);
            ret = true;
        }
        catch(Exception e) { /*no-op, return false*/ }
        return ret;
    }

    /**
     * Called with the peer device once it is connected; throwing makes handleConnectedEvent return
     * false.
     */
    public abstract void startSession(WifiP2pDevice dev);
    protected class EventListener implements SessionManagerEventListener {
        /**
         * Runs on whatever thread the session manager fires from. The state is stored before the
         * switch, so sendRecoverEvent sees it even for states that post nothing.
         */
        @Override
        public void onSessionStateChange(State newState, int errorInfo) {
            Log.debug("CdsSmWifiDisplayManager", "onSessionStateChange: state = " +
                    newState.name() + ", error = " + errorInfo);
            mSessionState = newState;
            switch(newState) {
            case ERROR:
            	// An error while a stop is intended only resets the intention to IDLE and posts no
            	// FAILED status. errorInfo 4 posts FAILED and also calls disconnect(), and any
            	// other value posts FAILED carrying errorInfo.
            	if (mIntention == SessionIntention.STOPPING) {
                    mIntention = SessionIntention.IDLE;
            	}
            	else if (errorInfo == 4){
            		Log.error("CdsSmWifiDisplayManager","HDCP Failure, teardown session...");

            		mEventHandler.quickPost(ManagerEventHandler.MSG_HANDLE_STATUS,
                            WifiDisplayConnectionProgressListener.Status.FAILED.ordinal(), errorInfo);

            		//Stop everything.
            		disconnect();

            	}
            	else {
                    mEventHandler.quickPost(ManagerEventHandler.MSG_HANDLE_STATUS,
                            WifiDisplayConnectionProgressListener.Status.FAILED.ordinal(), errorInfo);
            	}
                break;
            case INITIALIZED:
                mEventHandler.quickPost(ManagerEventHandler.MSG_HANDLE_STATUS,
                        WifiDisplayConnectionProgressListener.Status.INITIALIZED.ordinal(), 0);
                break;
            case READY:
                // Reaching READY clears any pending intention, such as a stop, before IDLE is
                // posted.
                mIntention = SessionIntention.IDLE;
                mEventHandler.quickPost(ManagerEventHandler.MSG_HANDLE_STATUS,
                        WifiDisplayConnectionProgressListener.Status.IDLE.ordinal(), 0);
                break;
            case TEARDOWN:
                // No status is posted here; the work is left to handleTeardown.
                handleTeardown();
                break;
            case PLAYING:
                mEventHandler.quickPost(ManagerEventHandler.MSG_HANDLE_STATUS,
                        WifiDisplayConnectionProgressListener.Status.ACTIVE.ordinal(), 0);
                break;
            case STANDBY:
                mEventHandler.quickPost(ManagerEventHandler.MSG_HANDLE_STATUS,
                        WifiDisplayConnectionProgressListener.Status.STANDBY.ordinal(), 0);
                break;
            // These two cases post message 1001 instead of a status ordinal; the only difference
            // is the argument, 0 or -1.
            case SESSION_MGR_READY:
                //Link can be established
                mEventHandler.quickPost(1001, 0);
                break;
            case SESSION_MGR_NOT_READY:
                // Do NOT allow link to be established
                mEventHandler.quickPost(1001, -1);
                break;
            }
        }
    }

    
}
