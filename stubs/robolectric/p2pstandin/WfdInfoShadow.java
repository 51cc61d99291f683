// Stand-in for the device's WifiP2pWfdInfo.getDeviceInfoHex: the device reports the WFD
// subelement as "0006" followed by the device info, control port and max throughput, four hex
// digits each; SDK 35 leaves out the "0006".
package p2pstandin;

import android.net.wifi.p2p.WifiP2pWfdInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.Locale;

@Implements(WifiP2pWfdInfo.class)
public class WfdInfoShadow {
    @RealObject
    private WifiP2pWfdInfo mReal;

    @Implementation
    protected String getDeviceInfoHex() {
        return String.format(Locale.US, "0006%04x%04x%04x", mReal.getDeviceInfo(), mReal.getControlPort(),
                mReal.getMaxThroughput());
    }
}
