// Stand-in for the vendor's AIDL interface IWfdActionListener, written by hand: the interface and
// a Stub that serves it within this process.
package com.qualcomm.wfd.service;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IWfdActionListener extends IInterface {
    void onStateUpdate(int state, int sessionId) throws RemoteException;

    void notifyEvent(int event, int sessionId) throws RemoteException;

    void notify(Bundle bundle, int sessionId) throws RemoteException;

    /**
     * Unlike a generated AIDL stub, it has no onTransact dispatch or proxy, so another process's
     * listener binder gives null.
     */
    abstract class Stub extends Binder implements IWfdActionListener {
        private static final String DESCRIPTOR = "com.qualcomm.wfd.service.IWfdActionListener";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The listener behind a binder of this process, else null. */
        public static IWfdActionListener asInterface(IBinder binder) {
            IInterface local = binder == null ? null : binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IWfdActionListener ? (IWfdActionListener) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
