/*
 * Shared root of the coordination services: each subclass passes its service id up to
 * DefaultService when constructed, and its own instance then handles the calls the platform
 * dispatches to that id.
 */
package com.amazon.whisperplay.cds.common.service;

import com.amazon.whisperlink.services.DefaultService;

/**
 * Common base of the coordination services, registered under the service id given by the
 * subclass. Incoming Thrift calls are served by the subclass itself.
 */
public abstract class CoordinationServiceBase extends DefaultService {

    protected CoordinationServiceBase(String sid) {
        super(sid);
    }

    @Override
    public Object getProcessorImpl() {
        return this;
    }
}
