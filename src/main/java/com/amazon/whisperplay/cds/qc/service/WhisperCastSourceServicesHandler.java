/*
 * Configures the shared service handler for the source role. It reports itself as a source and
 * supplies the three parts the base class builds its services from: the display manager, the
 * source coordination service and the source metrics helper. The tests show what follows from this
 * on create: the manager advertises device type 0, sink mode stays off, and the mirroring
 * broadcast receiver is registered.
 */
package com.amazon.whisperplay.cds.qc.service;

import com.amazon.whisperplay.cds.common.manager.CDSWifiDisplayManager;
import com.amazon.whisperplay.cds.common.service.CoordinationServiceBase;
import com.amazon.whisperplay.cds.common.service.ServiceHandlerBase;
import com.amazon.whisperplay.cds.common.service.source.WhispercastMetricsHelper;
import com.amazon.whisperplay.cds.qc.manager.QcomWifiDisplayManager;
import com.amazon.whisperplay.cds.util.WhisperCastSourceMetricsHelper;

/**
 * The source side on Qualcomm devices: the platform binds this Service to expose the source
 * services, driven by a {@link QcomWifiDisplayManager} started as a source.
 */
public class WhisperCastSourceServicesHandler extends ServiceHandlerBase {

    @Override
    protected boolean isWfdSource() {
        // Returning true makes the base start the manager as a WFD source rather than a sink,
        // which the tests read back as device type 0.
        return true;
    }

    @Override
    protected CDSWifiDisplayManager createDisplayManager() {
        return new QcomWifiDisplayManager();
    }

    @Override
    protected CoordinationServiceBase createCoordinationService() {
        return new SourceCoordinationService();
    }

    @Override
    protected WhispercastMetricsHelper createMetricsHelper() {
        return new WhisperCastSourceMetricsHelper(getApplicationContext());
    }
}
