// Stand-in for the platform core's WhisperLinkUtil. It also holds the in-process registry that the
// platform keeps: the devices, the local one first, and the services each offers. The registrar
// ("amzn.reg" on the local device) is a Thrift service over that registry.
package com.amazon.whisperlink.util;

import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.Registrar;
import com.amazon.whisperlink.services.DefaultBridgeService;
import com.amazon.whisperlink.services.WPProcessor;

import org.apache.thrift.TProcessor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WhisperLinkUtil {
    private static final Description REGISTRAR = new Description().setSid("amzn.reg");
    private static final Device LOCAL = new Device("local", "This device", 0, null, null);
    private static final Map<String, Device> DEVICES = new LinkedHashMap<String, Device>();
    private static final Map<String, Map<String, Description>> DESCRIPTIONS = new LinkedHashMap<String, Map<String, Description>>();
    private static final Map<String, Map<String, WPProcessor>> SERVICES = new LinkedHashMap<String, Map<String, WPProcessor>>();

    static {
        reset();
    }

    /** Forgets every device and service but the local device and its registrar. */
    public static synchronized void reset() {
        DEVICES.clear();
        DESCRIPTIONS.clear();
        SERVICES.clear();
        registerService(LOCAL, new WPProcessor() {
            public Description getDescription() {
                return REGISTRAR;
            }

            public TProcessor createProcessor() {
                return new Registrar.Processor<Registrar.Iface>(new Registrar.Iface() {
                    public List<Description> getServicesByDevice(Device device) {
                        return getServices(device);
                    }

                    public List<Device> getKnownDevices(Description filter) {
                        return getDevices(filter == null ? null : filter.getSid());
                    }
                });
            }

            public void onServerStart() {
            }

            public void onServerStop() {
            }
        });
    }

    /** Adds a device, with the services it offers but that run elsewhere. */
    public static synchronized void addDevice(Device device, Description... services) {
        DEVICES.put(device.getUuid(), device);
        if (!DESCRIPTIONS.containsKey(device.getUuid())) {
            DESCRIPTIONS.put(device.getUuid(), new LinkedHashMap<String, Description>());
            SERVICES.put(device.getUuid(), new LinkedHashMap<String, WPProcessor>());
        }
        for (Description desc : services) {
            DESCRIPTIONS.get(device.getUuid()).put(desc.getSid(), desc);
        }
    }

    public static synchronized void registerService(Device device, WPProcessor service) {
        addDevice(device, service.getDescription());
        SERVICES.get(device.getUuid()).put(service.getDescription().getSid(), service);
    }

    public static synchronized void deregisterService(Device device, String sid) {
        if (DESCRIPTIONS.containsKey(device.getUuid())) {
            DESCRIPTIONS.get(device.getUuid()).remove(sid);
            SERVICES.get(device.getUuid()).remove(sid);
        }
    }

    /**
     * The service of that id running on the device, else a bridge of that id on this device,
     * which serves calls made to other devices.
     */
    static synchronized WPProcessor findService(Device device, String sid) {
        Map<String, WPProcessor> services = device == null ? null : SERVICES.get(device.getUuid());
        if (services != null && services.containsKey(sid)) {
            return services.get(sid);
        }
        WPProcessor local = SERVICES.get(LOCAL.getUuid()).get(sid);
        return local instanceof DefaultBridgeService ? local : null;
    }

    static synchronized List<Description> getServices(Device device) {
        Map<String, Description> descs = device == null ? null : DESCRIPTIONS.get(device.getUuid());
        return descs == null ? new ArrayList<Description>() : new ArrayList<Description>(descs.values());
    }

    static synchronized List<Device> getDevices(String sid) {
        List<Device> result = new ArrayList<Device>();
        for (Device device : DEVICES.values()) {
            if (sid == null || DESCRIPTIONS.get(device.getUuid()).containsKey(sid)) {
                result.add(device);
            }
        }
        return result;
    }

    public static synchronized Device getDevice(String uuid) {
        return uuid == null ? null : DEVICES.get(uuid);
    }

    public static Device getLocalDevice(boolean withRoutes) {
        Device copy = new Device(LOCAL);
        if (!withRoutes) {
            copy.unsetRoutes();
        }
        return copy;
    }

    public static Connection<Registrar.Iface, Registrar.Client> getRegistrarConnection() {
        return new Connection<Registrar.Iface, Registrar.Client>(LOCAL, REGISTRAR, new Registrar.Client.Factory());
    }

    /** With connect true the connection is made before it is returned. */
    public static Connection<Registrar.Iface, Registrar.Client> getRegistrarConnection(boolean connect)
            throws org.apache.thrift.TException {
        Connection<Registrar.Iface, Registrar.Client> conn = getRegistrarConnection();
        if (connect) {
            conn.connect();
        }
        return conn;
    }

    public static synchronized Description quickDescriptionLookup(SimpleFilter.ServiceIdDeviceFilter filter) {
        Map<String, Description> descs = DESCRIPTIONS.get(filter.getDevice().getUuid());
        return descs == null ? null : descs.get(filter.getSid());
    }

    /** Devices in this process are always reachable, so there is nothing to drop. */
    public static void verifyConnectivity(List<Device> devices) {
        Log.debug("WhisperLinkUtil", "verifyConnectivity: " + devices.size() + " device(s) reachable");
    }

    public static String getFormattedDeviceUuid(Device device) {
        return device == null ? "<null device>" : "[" + device.getUuid() + "]";
    }

    public static String printDeviceUuid(Device device) {
        return getFormattedDeviceUuid(device);
    }
}
