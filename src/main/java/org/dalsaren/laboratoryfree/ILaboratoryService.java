/*
 * Defines a Binder IPC contract for reading a VPN status, disconnecting, reconnecting, switching
 * global mode and registering state callbacks, along with the stub and proxy that carry these
 * calls across processes. A caller turns a service IBinder into an ILaboratoryService with
 * LaboratoryServiceStub.asInterface. In the same process that returns the stub itself; otherwise
 * it returns a LaboratoryServiceProxy that writes each call into a Parcel and transacts it. The
 * service side subclasses LaboratoryServiceStub, whose onTransact reads the Parcel back and
 * dispatches to the abstract methods. Both ends must agree on DESCRIPTOR, the transaction codes
 * and the argument order of each code.
 */
package org.dalsaren.laboratoryfree;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ILaboratoryService extends IInterface {

    /**
     * Returns the int that the stub writes after the status header; the values come from the
     * implementing service.
     */
    int getStatus() throws RemoteException;

    void disconnectVpn() throws RemoteException;

    void reconnectVpn() throws RemoteException;

    /**
     * The callback travels as a binder object, so the service gets a proxy for the client's own
     * callback binder. unregisterCallback relies on that same binder to identify which callback to
     * remove.
     */
    void registerCallback(ILaboratoryServiceCallback callback) throws RemoteException;

    void unregisterCallback(ILaboratoryServiceCallback callback) throws RemoteException;

    /**
     * Sent over the wire as an int, 1 for true and 0 for false; on receipt, any non-zero value
     * reads as true.
     */
    void setGlobalMode(boolean globalMode) throws RemoteException;

    public abstract class LaboratoryServiceStub extends Binder implements ILaboratoryService {

        /**
         * This interface token is written first in every request and checked by enforceInterface
         * on receipt. It is also the key attachInterface registers the local stub under, so
         * changing it breaks any peer built with the old string.
         */
        private static final String DESCRIPTOR = "org.dalsaren.laboratoryfree.ILaboratoryService";

        /**
         * Transaction codes are offsets from FIRST_CALL_TRANSACTION. Proxy and stub must use the
         * same numbering, so reordering or inserting codes breaks any separately built peer.
         */
        static final int TRANSACTION_getStatus = (IBinder.FIRST_CALL_TRANSACTION + 0);

        static final int TRANSACTION_disconnectVpn = (IBinder.FIRST_CALL_TRANSACTION + 1);

        static final int TRANSACTION_reconnectVpn = (IBinder.FIRST_CALL_TRANSACTION + 2);

        static final int TRANSACTION_registerCallback = (IBinder.FIRST_CALL_TRANSACTION + 3);

        static final int TRANSACTION_unregisterCallback = (IBinder.FIRST_CALL_TRANSACTION + 4);

        static final int TRANSACTION_setGlobalMode = (IBinder.FIRST_CALL_TRANSACTION + 5);

        /**
         * Registers this object under DESCRIPTOR, so queryLocalInterface on the same binder
         * returns it and asInterface can skip the proxy for in-process callers.
         */
        public LaboratoryServiceStub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder yields null. A binder whose local interface is registered under DESCRIPTOR
         * and implements this type is returned as is. Anything else, such as a binder from another
         * process, is wrapped in a new proxy on every call.
         */
        public static ILaboratoryService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof ILaboratoryService) {
                return (ILaboratoryService) iin;
            }
            return new LaboratoryServiceProxy(obj);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Each case checks the interface token, reads arguments in the order the proxy wrote
            // them and invokes the implementation. It writes writeNoException before any result,
            // so the proxy's readException finds the status header first.
            switch(code) {
                // Answers the framework's descriptor query with DESCRIPTOR, with no token check.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_getStatus:
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.getStatus();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                case TRANSACTION_disconnectVpn:
                    data.enforceInterface(DESCRIPTOR);
                    this.disconnectVpn();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_reconnectVpn:
                    data.enforceInterface(DESCRIPTOR);
                    this.reconnectVpn();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_registerCallback:
                    data.enforceInterface(DESCRIPTOR);
                    // The incoming binder becomes a callback again through
                    // CallbackStub.asInterface, so a null binder arrives as a null callback.
                    this.registerCallback(ILaboratoryServiceCallback.CallbackStub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_unregisterCallback:
                    data.enforceInterface(DESCRIPTOR);
                    this.unregisterCallback(ILaboratoryServiceCallback.CallbackStub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_setGlobalMode:
                    data.enforceInterface(DESCRIPTOR);
                    this.setGlobalMode(0 != data.readInt());
                    reply.writeNoException();
                    return true;
            }
            // Codes not handled above fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Client-side implementation. Every method obtains two pooled Parcels and writes the token
         * and arguments. It then performs a synchronous transact (flags 0), rethrows any exception
         * the service recorded through readException, and recycles both Parcels in finally so they
         * return to the pool even when the call fails.
         */
        private static class LaboratoryServiceProxy implements ILaboratoryService {

            private IBinder remoteBinder;

            LaboratoryServiceProxy(IBinder remoteBinder) {
                this.remoteBinder = remoteBinder;
            }

            @Override
            public IBinder asBinder () {
                return this.remoteBinder;
            }

            @Override
            public int getStatus() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    this.remoteBinder.transact(TRANSACTION_getStatus, _data, _reply, 0);
                    _reply.readException();
                    // The int is read only after readException, matching the stub, which writes
                    // the status header before the result.
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void disconnectVpn() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    this.remoteBinder.transact(TRANSACTION_disconnectVpn, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void reconnectVpn() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    this.remoteBinder.transact(TRANSACTION_reconnectVpn, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void registerCallback(ILaboratoryServiceCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null callback is written as a null binder instead of being dereferenced.
                    _data.writeStrongBinder((callback != null)?callback.asBinder():null);
                    this.remoteBinder.transact(TRANSACTION_registerCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void unregisterCallback(ILaboratoryServiceCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder((callback != null)?callback.asBinder():null);
                    this.remoteBinder.transact(TRANSACTION_unregisterCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setGlobalMode(boolean globalMode) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // true is encoded as 1 and false as 0, the reverse of the stub's non-zero
                    // test.
                    _data.writeInt(globalMode?1:0);
                    this.remoteBinder.transact(TRANSACTION_setGlobalMode, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

        }

    }

}
