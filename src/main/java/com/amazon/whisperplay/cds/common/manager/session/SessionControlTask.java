/*
 * Runs one session operation on a separate thread so the caller does not block on the session
 * manager. Each instance makes the single call chosen by its Operation and then ends, so every
 * request needs a new task.
 */
package com.amazon.whisperplay.cds.common.manager.session;

import com.amazon.whisperlink.util.Log;

public class SessionControlTask extends Thread{
    private AbstractSessionManager mSessMgr;
    private Operation mOp;
    
    /**
     * CdsSmWifiDisplayManager starts only PAUSE, RESUME and TEARDOWN; PLAY and STANDBY are not
     * started by it.
     */
    public enum Operation {PLAY, PAUSE, STANDBY, RESUME, TEARDOWN};
    
    public SessionControlTask(AbstractSessionManager sessMgr, Operation op) {
        mSessMgr = sessMgr;
        mOp = op;
    }

    /**
     * Exceptions thrown by the session manager are not caught here, so they end this thread.
     */
    @Override
    public void run() {
        Log.debug("SessionControlTask", "Session Control Operation- do in background started");
        switch(mOp) {
        case PLAY:
            Log.debug("SessionControlTask", "Control Operation- play()");
            mSessMgr.playSession();
            break;
        case RESUME:
            Log.debug("SessionControlTask", "Control Operation- play()");
            mSessMgr.resumeSession();
            break;    
        case PAUSE:
            Log.debug("SessionControlTask", "Control Operation- pause()");
            mSessMgr.pauseSession();
            break;
        case STANDBY:
            Log.debug("SessionControlTask", "Control Operation- standby()");
            mSessMgr.standbySession();
            break;
        case TEARDOWN:
            Log.info("SessionControlTask", "Control Operation- teardown()");
            mSessMgr.endSession();
            Log.debug("SessionControlTask", "After teardown");
            break;
        }
    }
}
