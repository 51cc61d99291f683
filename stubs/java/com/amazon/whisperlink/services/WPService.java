// Stand-in for the platform core's WPService: a service the platform registers for a device.
package com.amazon.whisperlink.services;

public interface WPService extends WPProcessor {
    Object getProcessorImpl();
}
