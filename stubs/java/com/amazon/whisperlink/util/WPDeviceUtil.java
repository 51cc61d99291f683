// Stand-in for the platform core's WPDeviceUtil.
package com.amazon.whisperlink.util;

import com.amazon.whisperlink.service.Device;

import java.util.List;

public class WPDeviceUtil {
    /** True when two MAC addresses ("aa:bb:...") differ in exactly one bit. */
    public static boolean diffByOneBit(String mac1, String mac2) {
        if (mac1 == null || mac2 == null) {
            return false;
        }
        String[] a = mac1.split(":");
        String[] b = mac2.split(":");
        if (a.length != b.length) {
            return false;
        }
        int bits = 0;
        try {
            for (int i = 0; i < a.length; i++) {
                bits += Integer.bitCount(Integer.parseInt(a[i], 16) ^ Integer.parseInt(b[i], 16));
            }
        } catch (NumberFormatException e) {
            return false;
        }
        return bits == 1;
    }

    public static Device findDeviceByCdsId(List<Device> devices, String cdsId) {
        if (devices != null && cdsId != null) {
            for (Device device : devices) {
                if (cdsId.equalsIgnoreCase(device.getCdsId())) {
                    return device;
                }
            }
        }
        return null;
    }
}
