/*
 * Creates either the source or the sink services handler under Robolectric and prints every
 * service id the local device ends up registered with. The only host work done beforehand is
 * binding the display-session service for the vendor intent, because the handler binds to it while
 * it starts. The main looper is then drained so that work queued during create has run before the
 * registrar is queried.
 */
package com.amazon.whisperplay.cds;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.util.WhisperLinkUtil;
import com.amazon.whisperplay.cds.qc.service.WhisperCastServicesHandler;
import com.amazon.whisperplay.cds.qc.service.WhisperCastSourceServicesHandler;
import com.qualcomm.wfd.service.WfdSessionService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts a service under Robolectric, doing only the host's part, and prints the services it
 * registered. Run with -Dtest=StartExample#source or -Dtest=StartExample#sink.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    private static void start(Class<? extends Service> service) throws Exception {
        // The host's part: the vendor's display-session service answers its intent.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.qualcomm.wfd.service.WfdService").setPackage("com.qualcomm.wfd.service"),
                new ComponentName("com.qualcomm.wfd.service", "WfdService"), new WfdSessionService());
        // Robolectric creates the service; the platform registers its services and sets it up.
        Robolectric.buildService(service).create();
        // Without this idle, work that create posted to the main looper would not have run yet,
        // and the printed list could be incomplete.
        shadowOf(Looper.getMainLooper()).idle();
        // Each call opens a fresh registrar connection and prints one line per service registered
        // on this device.
        for (Description desc : WhisperLinkUtil.getRegistrarConnection().connect()
                .getServicesByDevice(WhisperLinkUtil.getLocalDevice(true))) {
            System.out.println(service.getSimpleName() + " registered " + desc.getSid());
        }
    }

    @Test
    public void source() throws Exception {
        start(WhisperCastSourceServicesHandler.class);
    }

    @Test
    public void sink() throws Exception {
        start(WhisperCastServicesHandler.class);
    }
}
