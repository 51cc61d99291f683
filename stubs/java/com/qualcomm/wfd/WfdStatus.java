// Stand-in for the vendor display-session service's WfdStatus.
package com.qualcomm.wfd;

public class WfdStatus {
    /** The peer of the current session, null when there is none. */
    public WfdDevice connectedDevice;
    /** A WfdEnums.SessionState ordinal. */
    public int state;
    public int sessionId;
}
