// Stand-in for the platform core's SimpleFilter: selects a service by its id on one device.
package com.amazon.whisperlink.util;

import com.amazon.whisperlink.service.Device;

public class SimpleFilter {
    public static class ServiceIdDeviceFilter {
        private final String mSid;
        private final Device mDevice;

        public ServiceIdDeviceFilter(String sid, Device device) {
            mSid = sid;
            mDevice = device;
        }

        public String getSid() {
            return mSid;
        }

        public Device getDevice() {
            return mDevice;
        }
    }
}
