// Stand-in for the platform core's DefaultService: a service made with its service id that keeps
// callbacks by interface and calls each through a Connection.
package com.amazon.whisperlink.services;

import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.DeviceCallback;
import com.amazon.whisperlink.util.Connection;
import com.amazon.whisperlink.util.Log;

import org.apache.thrift.TException;
import org.apache.thrift.TServiceClient;
import org.apache.thrift.TServiceClientFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class DefaultService implements WPService {
    protected Description description;
    private final Map<Class<?>, List<DeviceCallback>> mCallbacks = new HashMap<Class<?>, List<DeviceCallback>>();

    public DefaultService(String sid) {
        description = new Description();
        description.setSid(sid);
    }

    @Override
    public Description getDescription() {
        return description;
    }

    protected Class<?>[] getCallbackInterfaces() {
        return new Class<?>[0];
    }

    @Override
    public void onServerStart() {
    }

    @Override
    public void onServerStop() {
        synchronized (mCallbacks) {
            mCallbacks.clear();
        }
    }

    protected void addListener(Class<?> iface, DeviceCallback cb) {
        synchronized (mCallbacks) {
            List<DeviceCallback> list = mCallbacks.get(iface);
            if (list == null) {
                list = new ArrayList<DeviceCallback>();
                mCallbacks.put(iface, list);
            }
            if (!list.contains(cb)) {
                list.add(cb);
            }
        }
    }

    protected void removeListener(Class<?> iface, DeviceCallback cb) {
        synchronized (mCallbacks) {
            List<DeviceCallback> list = mCallbacks.get(iface);
            if (list != null) {
                list.remove(cb);
            }
        }
    }

    /** Calls the handler with a client of each callback of the interface, one after another. */
    protected <I, C extends TServiceClient> void invokeCallback(Class<?> iface, TServiceClientFactory<C> factory,
            Connection.ConnectCompleteHandler<I> handler) {
        List<DeviceCallback> targets;
        synchronized (mCallbacks) {
            List<DeviceCallback> list = mCallbacks.get(iface);
            targets = list == null ? new ArrayList<DeviceCallback>() : new ArrayList<DeviceCallback>(list);
        }
        for (DeviceCallback cb : targets) {
            Connection<I, C> conn = new Connection<I, C>(cb.getDevice(), cb.getCallbackService(), factory);
            try {
                I client;
                try {
                    client = conn.connect();
                } catch (TException e) {
                    handler.connectFail(Connection.NOT_REACHABLE);
                    continue;
                }
                handler.connectSuccess(client);
            } catch (TException e) {
                Log.error("DefaultService", "Callback failed", e);
            } finally {
                conn.close();
            }
        }
    }
}
