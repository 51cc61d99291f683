// Stand-in for the vendor display-session service's WfdDevice: a peer as the service sees it.
package com.qualcomm.wfd;

import android.os.Bundle;

public class WfdDevice {
    public int deviceType;
    public String macAddress;
    public String deviceName;
    public String ipAddress;
    public int rtspPort;
    public boolean isAvailableForSession;
    public int preferredConnectivity;
    public String addressOfAP;
    public int coupledSinkStatus;
    public Bundle capabilities;
}
