/*
 * Exposes the source coordination Thrift service by passing "amzn.crdsrc" to the base class and
 * supplying a processor that dispatches calls to this object.
 */
package com.amazon.whisperplay.cds.qc.service;

import com.amazon.whisperlink.cds.CDSSourceCoordinationService;
import com.amazon.whisperplay.cds.common.service.CoordinationServiceBase;

import org.apache.thrift.TProcessor;

public class SourceCoordinationService extends CoordinationServiceBase implements
        CDSSourceCoordinationService.Iface {
    public SourceCoordinationService() {
        super("amzn.crdsrc");
    }

    public TProcessor createProcessor() {
        return new CDSSourceCoordinationService.Processor(this);
    }
}
