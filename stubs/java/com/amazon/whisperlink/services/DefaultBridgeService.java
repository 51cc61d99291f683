// Stand-in for the platform core's DefaultBridgeService: a service on this device that serves
// calls addressed to other devices, and answers getTargetDevice() with the device of the call.
package com.amazon.whisperlink.services;

import com.amazon.whisperlink.service.Device;

public abstract class DefaultBridgeService extends DefaultService {
    private static final ThreadLocal<Device> CALL_TARGET = new ThreadLocal<Device>();

    public DefaultBridgeService(String sid) {
        super(sid);
    }

    /** Records the device the call on this thread is made to; returns the one before. */
    public static Device setCallTarget(Device target) {
        Device previous = CALL_TARGET.get();
        CALL_TARGET.set(target);
        return previous;
    }

    public Device getTargetDevice() {
        return CALL_TARGET.get();
    }
}
