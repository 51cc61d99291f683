// Stand-in for the device's Wi-Fi P2P framework, as a Robolectric shadow of WifiP2pManager that
// extends Robolectric's own. Peers nearby are placed by a caller; discovery, connect, cancel,
// group removal, connection and group info and this device's WFD info answer as the device
// does, with its broadcasts, on the channel's looper. A source may connect to this device. The
// P2P entry of ConnectivityManager's network list follows the link. Registered for every run in
// robolectric.properties; its state is reset between tests.
package p2pstandin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.ActionListener;
import android.net.wifi.p2p.WifiP2pManager.Channel;
import android.net.wifi.p2p.WifiP2pWfdInfo;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiP2pManager;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

@Implements(WifiP2pManager.class)
public class P2pFrameworkShadow extends ShadowWifiP2pManager {
    /** This device's P2P address. */
    public static final String THIS_ADDRESS = "02:00:00:00:00:01";
    /** A group owner intent above this makes this device the owner of the group it forms. */
    private static final int OWNER_INTENT_THRESHOLD = 7;

    private static final Object LOCK = new Object();
    private static final Map<String, WifiP2pDevice> PEERS = new LinkedHashMap<String, WifiP2pDevice>();
    private static final Map<String, String> INTERFACES = new LinkedHashMap<String, String>();
    private static WifiP2pDevice sThisDevice;
    private static WifiP2pInfo sInfo;
    private static WifiP2pDevice sLinked;
    private static String sPending;
    private static boolean sOwner;
    private static Handler sHandler;

    private static Application sApp;

    /**
     * Robolectric runs the resetters of its own shadows only, so the state is renewed here, on
     * the first use with a new test's application.
     */
    private static void renewForTest() {
        synchronized (LOCK) {
            if (sApp == RuntimeEnvironment.getApplication()) {
                return;
            }
            sApp = RuntimeEnvironment.getApplication();
            PEERS.clear();
            INTERFACES.clear();
            sThisDevice = new WifiP2pDevice();
            sThisDevice.deviceAddress = THIS_ADDRESS;
            sThisDevice.deviceName = "This device";
            sThisDevice.status = WifiP2pDevice.AVAILABLE;
            sInfo = new WifiP2pInfo();
            sLinked = null;
            sPending = null;
            sOwner = false;
            sHandler = null;
        }
    }

    /**
     * Places a peer nearby, or replaces the one with the same address, with WFD info of the given
     * device type (0 source, 1 primary sink, 2 secondary sink, 3 both) and availability.
     */
    public static WifiP2pDevice placePeer(String address, int wfdDeviceType, boolean available) {
        renewForTest();
        WifiP2pDevice peer = new WifiP2pDevice();
        peer.deviceAddress = address;
        peer.deviceName = "Peer " + address;
        peer.status = WifiP2pDevice.AVAILABLE;
        peer.wfdInfo = new WifiP2pWfdInfo();
        peer.wfdInfo.setEnabled(true);
        peer.wfdInfo.setDeviceType(wfdDeviceType);
        peer.wfdInfo.setSessionAvailable(available);
        peer.wfdInfo.setControlPort(7236);
        peer.wfdInfo.setMaxThroughput(50);
        synchronized (LOCK) {
            WifiP2pDevice old = PEERS.get(address);
            if (old != null) {
                peer.status = old.status;
            }
            PEERS.put(address, peer);
        }
        broadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
        return peer;
    }

    /** Changes a placed peer's status, such as WifiP2pDevice.UNAVAILABLE. */
    public static void setPeerStatus(String address, int status) {
        renewForTest();
        synchronized (LOCK) {
            PEERS.get(address).status = status;
        }
        broadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
    }

    /**
     * A placed peer, such as a source, connects to this device; ownsGroup says whether this device
     * owns the group.
     */
    public static void peerConnects(final String address, final boolean ownsGroup) {
        renewForTest();
        post(new Runnable() {
            public void run() {
                linkUp(address, ownsGroup);
            }
        });
    }

    /**
     * Gives a placed peer the P2P interface address it owns a group with, which may differ from
     * its device address (often by the locally administered bit).
     */
    public static void setInterfaceAddress(String address, String interfaceAddress) {
        renewForTest();
        synchronized (LOCK) {
            INTERFACES.put(address, interfaceAddress);
        }
    }

    @Implementation
    @Override
    protected Channel initialize(Context context, Looper looper, WifiP2pManager.ChannelListener listener) {
        renewForTest();
        Channel channel = super.initialize(context, looper, listener);
        synchronized (LOCK) {
            sHandler = new Handler(looper);
        }
        publishNetwork();
        return channel;
    }

    /**
     * Discovery here always succeeds and never answers BUSY or P2P_UNSUPPORTED, as a device may;
     * it finds nothing itself, since the peer list is only what placePeer set.
     */
    @Implementation
    protected void discoverPeers(Channel channel, final ActionListener listener) {
        post(new Runnable() {
            public void run() {
                succeed(listener);
                broadcast(new Intent(WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION)
                        .putExtra(WifiP2pManager.EXTRA_DISCOVERY_STATE, WifiP2pManager.WIFI_P2P_DISCOVERY_STARTED));
                broadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
            }
        });
    }

    @Implementation
    protected void stopPeerDiscovery(Channel channel, final ActionListener listener) {
        post(new Runnable() {
            public void run() {
                succeed(listener);
                broadcast(new Intent(WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION)
                        .putExtra(WifiP2pManager.EXTRA_DISCOVERY_STATE, WifiP2pManager.WIFI_P2P_DISCOVERY_STOPPED));
            }
        });
    }

    /**
     * Placed peers are listed even when discoverPeers never ran, whereas a device lists only the
     * peers its discovery found.
     */
    @Implementation
    protected void requestPeers(Channel channel, final WifiP2pManager.PeerListListener listener) {
        post(new Runnable() {
            public void run() {
                ArrayList<WifiP2pDevice> peers = new ArrayList<WifiP2pDevice>();
                synchronized (LOCK) {
                    for (WifiP2pDevice peer : PEERS.values()) {
                        peers.add(new WifiP2pDevice(peer));
                    }
                }
                listener.onPeersAvailable(new WifiP2pDeviceList(peers));
            }
        });
    }

    /** Connects to a placed, available peer; BUSY while a link is up, ERROR for any other peer. */
    @Implementation
    @Override
    protected void connect(Channel channel, final WifiP2pConfig config, final ActionListener listener) {
        renewForTest();
        final int failure;
        synchronized (LOCK) {
            WifiP2pDevice peer = PEERS.get(config.deviceAddress);
            if (sLinked != null) {
                failure = WifiP2pManager.BUSY;
            } else if (peer == null || peer.status != WifiP2pDevice.AVAILABLE) {
                failure = WifiP2pManager.ERROR;
            } else {
                failure = -1;
                sPending = config.deviceAddress;
            }
        }
        post(new Runnable() {
            public void run() {
                if (failure >= 0) {
                    listener.onFailure(failure);
                    return;
                }
                succeed(listener);
                synchronized (LOCK) {
                    if (!config.deviceAddress.equals(sPending)) {
                        return;
                    }
                }
                // A device decides the owner by weighing both sides' intents in negotiation. Here
                // only this side's intent counts, against a fixed threshold, so WifiP2pConfig's
                // default intent of -1 always leaves this device a client.
                linkUp(config.deviceAddress, config.groupOwnerIntent > OWNER_INTENT_THRESHOLD);
            }
        });
    }

    @Implementation
    protected void cancelConnect(Channel channel, final ActionListener listener) {
        renewForTest();
        final boolean pending;
        synchronized (LOCK) {
            pending = sPending != null;
            sPending = null;
        }
        post(new Runnable() {
            public void run() {
                if (pending) {
                    succeed(listener);
                } else {
                    listener.onFailure(WifiP2pManager.ERROR);
                }
            }
        });
    }

    @Implementation
    @Override
    protected void removeGroup(Channel channel, final ActionListener listener) {
        post(new Runnable() {
            public void run() {
                boolean linked;
                synchronized (LOCK) {
                    linked = sLinked != null;
                }
                if (!linked) {
                    listener.onFailure(WifiP2pManager.ERROR);
                    return;
                }
                succeed(listener);
                linkDown();
            }
        });
    }

    @Implementation
    @Override
    protected void requestConnectionInfo(Channel channel, final WifiP2pManager.ConnectionInfoListener listener) {
        post(new Runnable() {
            public void run() {
                WifiP2pInfo info;
                synchronized (LOCK) {
                    info = new WifiP2pInfo(sInfo);
                }
                listener.onConnectionInfoAvailable(info);
            }
        });
    }

    @Implementation
    @Override
    protected void requestGroupInfo(Channel channel, final WifiP2pManager.GroupInfoListener listener) {
        post(new Runnable() {
            public void run() {
                // The group built here holds only the owner flag, the owner and one client, with
                // no network name, passphrase or interface name, which a device's formed group
                // carries.
                WifiP2pGroup group = null;
                synchronized (LOCK) {
                    if (sLinked != null) {
                        group = new WifiP2pGroup();
                        group.setIsGroupOwner(sOwner);
                        WifiP2pDevice owner = new WifiP2pDevice(sOwner ? sThisDevice : sLinked);
                        if (!sOwner && INTERFACES.containsKey(sLinked.deviceAddress)) {
                            owner.deviceAddress = INTERFACES.get(sLinked.deviceAddress);
                        }
                        group.setOwner(owner);
                        group.addClient(new WifiP2pDevice(sOwner ? sLinked : sThisDevice));
                    }
                }
                listener.onGroupInfoAvailable(group);
            }
        });
    }

    /** Keeps this device's WFD info and answers with THIS_DEVICE_CHANGED carrying this device. */
    @Implementation
    protected void setWFDInfo(Channel channel, final WifiP2pWfdInfo wfdInfo, final ActionListener listener) {
        // There is no permission check here, while a device answers ERROR to a caller that lacks
        // CONFIGURE_WIFI_DISPLAY.
        post(new Runnable() {
            public void run() {
                WifiP2pDevice self;
                synchronized (LOCK) {
                    sThisDevice.wfdInfo = new WifiP2pWfdInfo(wfdInfo);
                    self = new WifiP2pDevice(sThisDevice);
                }
                succeed(listener);
                broadcast(new Intent(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION)
                        .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE, self));
            }
        });
    }

    private static void linkUp(String address, boolean owner) {
        WifiP2pInfo info;
        synchronized (LOCK) {
            sPending = null;
            sLinked = PEERS.get(address);
            sLinked.status = WifiP2pDevice.CONNECTED;
            sThisDevice.status = WifiP2pDevice.CONNECTED;
            sOwner = owner;
            sInfo = new WifiP2pInfo();
            sInfo.groupFormed = true;
            sInfo.isGroupOwner = owner;
            // Within this host the group's address is the loopback address.
            sInfo.groupOwnerAddress = InetAddress.getLoopbackAddress();
            info = new WifiP2pInfo(sInfo);
        }
        linkChanged(info);
    }

    private static void linkDown() {
        WifiP2pInfo info;
        synchronized (LOCK) {
            sLinked.status = WifiP2pDevice.AVAILABLE;
            sLinked = null;
            sThisDevice.status = WifiP2pDevice.AVAILABLE;
            sInfo = new WifiP2pInfo();
            info = new WifiP2pInfo(sInfo);
        }
        linkChanged(info);
    }

    private static void linkChanged(WifiP2pInfo info) {
        NetworkInfo network = publishNetwork();
        // A device's connection broadcast also carries EXTRA_WIFI_P2P_GROUP; this one carries only
        // the network and P2P info.
        broadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, network)
                .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO, info));
        broadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
    }

    /**
     * Gives the network list the device's form, each entry named by its type, with the P2P entry
     * connected while a link is up; returns that entry.
     */
    private static NetworkInfo publishNetwork() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        for (NetworkInfo entry : cm.getAllNetworkInfo()) {
            if (entry.getTypeName() == null) {
                shadowOf(cm).setNetworkInfo(entry.getType(), named(entry.getType(), entry.isConnected()));
            }
        }
        boolean linked;
        synchronized (LOCK) {
            linked = sLinked != null;
        }
        NetworkInfo p2p = named(ConnectivityManager.TYPE_WIFI_P2P, linked);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI_P2P, p2p);
        return p2p;
    }

    private static NetworkInfo named(int type, boolean connected) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, type, 0,
                true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        ReflectionHelpers.setField(info, "mTypeName", ConnectivityManager.getNetworkTypeName(type));
        return info;
    }

    private static void succeed(ActionListener listener) {
        if (listener != null) {
            listener.onSuccess();
        }
    }

    /** As on the device, this device's changes and the connection's are sticky. */
    private static void broadcast(Intent intent) {
        if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(intent.getAction())
                || WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(intent.getAction())) {
            RuntimeEnvironment.getApplication().sendStickyBroadcast(intent);
        } else {
            RuntimeEnvironment.getApplication().sendBroadcast(intent);
        }
    }

    /** Runs on the channel's looper, or at once while no channel is open. */
    private static void post(Runnable work) {
        // No method of this shadow checks its channel argument, so a null channel gets through
        // here, while WifiP2pManager throws IllegalArgumentException for one.
        renewForTest();
        Handler handler;
        synchronized (LOCK) {
            handler = sHandler;
        }
        if (handler == null) {
            work.run();
        } else {
            handler.post(work);
        }
    }
}
