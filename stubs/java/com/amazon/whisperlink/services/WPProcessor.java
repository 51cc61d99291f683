// Stand-in for the platform core's WPProcessor: something the platform serves through Thrift.
package com.amazon.whisperlink.services;

import com.amazon.whisperlink.service.Description;

import org.apache.thrift.TProcessor;

public interface WPProcessor {
    /** The description the service is registered under. */
    Description getDescription();

    /** A new Thrift processor that runs incoming calls on this service. */
    TProcessor createProcessor();

    void onServerStart();

    void onServerStop();
}
