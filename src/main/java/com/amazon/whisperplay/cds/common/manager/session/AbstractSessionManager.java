/*
 * Holds the listener and context that media-specific session managers share, declares the session
 * operations they must provide, and sends their state changes to the listener; initialize must run
 * first, because only initialize sets the listener.
 */
package com.amazon.whisperplay.cds.common.manager.session;

import android.content.Context;

import com.amazon.whisperlink.util.Log;

/**
 * Base class implemented by various media specific session managers
 */

public abstract class AbstractSessionManager {

    protected SessionManagerEventListener mListener;
    protected Context mContext;
    
    public void initialize(Context ctx, SessionManagerEventListener listener) {
        mListener = listener;
        mContext = ctx;
    }
    
    public abstract void cleanup();
    
    public abstract boolean supportsStandby();
    public abstract void standbySession();
    
    public abstract void playSession();
    public abstract void resumeSession();
    public abstract void pauseSession();
    public abstract void endSession();
    
    /**
     * Any exception the listener throws is logged and swallowed, so the caller never sees a
     * failure. This includes the NullPointerException raised when initialize never set a listener.
     */
    public void fireStateChange (SessionManagerEventListener.State newState, int errorInfo) {
        try {
            mListener.onSessionStateChange(newState, errorInfo);
        }
        catch (Exception e) {
            Log.error("AbstractSessionManager", "Exception sending state change", e);
        }
    }
}
