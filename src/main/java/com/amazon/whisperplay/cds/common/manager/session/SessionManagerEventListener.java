/*
 * Defines the callback through which a session manager reports each state change together with an
 * integer error code; CdsSmWifiDisplayManager's EventListener turns these states into connection
 * statuses.
 */
package com.amazon.whisperplay.cds.common.manager.session;

/**
 * Listener for events triggered by a session manager.
 */

public interface SessionManagerEventListener {
    
    /**
     * Enumerate possible states
     *
     */
    public enum State {
        SESSION_MGR_READY,
        SESSION_MGR_NOT_READY,
        UNINITIALIZED,
        INITIALIZED,
        READY,
        PLAYING,
        STANDBY,
        TEARDOWN,
        ERROR
    }

    /**
     * Callback used to communicate session state changes
     */
    public void onSessionStateChange(State newState, int errorInfo);
}
