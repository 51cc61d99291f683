// Stand-in for the vendor's AIDL interface ISessionManagerService, written by hand: the interface
// and a Stub that serves it within this process. Calls answer 0 or a session id on success and an
// ErrorType code on failure.
package com.qualcomm.wfd.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.qualcomm.wfd.WfdDevice;
import com.qualcomm.wfd.WfdStatus;

public interface ISessionManagerService extends IInterface {
    int init(IWfdActionListener listener, WfdDevice localDevice) throws RemoteException;

    int deinit() throws RemoteException;

    int setDeviceType(int type) throws RemoteException;

    int startWfdSession(WfdDevice peer) throws RemoteException;

    int play() throws RemoteException;

    int pause() throws RemoteException;

    int standby() throws RemoteException;

    int teardown() throws RemoteException;

    int startUibcSession() throws RemoteException;

    int stopUibcSession() throws RemoteException;

    WfdStatus getStatus() throws RemoteException;

    /**
     * Unlike a generated AIDL stub, it has no onTransact dispatch or proxy, so asInterface gives
     * null for another process's binder instead of wrapping it.
     */
    abstract class Stub extends Binder implements ISessionManagerService {
        private static final String DESCRIPTOR = "com.qualcomm.wfd.service.ISessionManagerService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The service behind a binder of this process, else null. */
        public static ISessionManagerService asInterface(IBinder binder) {
            IInterface local = binder == null ? null : binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof ISessionManagerService ? (ISessionManagerService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
