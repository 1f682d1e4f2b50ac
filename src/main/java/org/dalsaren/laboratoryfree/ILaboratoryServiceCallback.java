/*
 * Defines the reverse Binder channel through which the service reports connection state and error
 * codes to a client. The client subclasses CallbackStub and passes it to
 * ILaboratoryService.registerCallback. The service side wraps the received binder with
 * CallbackStub.asInterface, which yields a CallbackProxy when the client lives in another process.
 * Each proxy call writes the token and one int and transacts synchronously; the stub reads the int
 * back and calls onStateChanged or onErrorCode.
 */
package org.dalsaren.laboratoryfree;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ILaboratoryServiceCallback extends IInterface {

    void onStateChanged(int state) throws RemoteException;

    void onErrorCode(int errorCode) throws RemoteException;

    public abstract class CallbackStub extends Binder implements ILaboratoryServiceCallback {

        /**
         * Must match on both ends: enforceInterface rejects requests carrying any other token, and
         * attachInterface registers the stub under it for in-process lookup.
         */
        private static final String DESCRIPTOR = "org.dalsaren.laboratoryfree.ILaboratoryServiceCallback";

        /**
         * Codes count from FIRST_CALL_TRANSACTION and must stay aligned between the proxy and the
         * stub in every peer build.
         */
        static final int TRANSACTION_onStateChanged = (IBinder.FIRST_CALL_TRANSACTION + 0);

        static final int TRANSACTION_onErrorCode = (IBinder.FIRST_CALL_TRANSACTION + 1);

        public CallbackStub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Same lookup as the service stub: null gives null, an in-process stub is returned
         * directly, and any other binder is wrapped in a new CallbackProxy.
         */
        public static ILaboratoryServiceCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof ILaboratoryServiceCallback) {
                return (ILaboratoryServiceCallback) iin;
            }
            return new CallbackProxy(obj);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Each call reads exactly one int after the token check and replies with an empty
            // status, so the caller's readException succeeds.
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onStateChanged:
                    data.enforceInterface(DESCRIPTOR);
                    int state = data.readInt();
                    this.onStateChanged(state);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onErrorCode:
                    data.enforceInterface(DESCRIPTOR);
                    int errorCode = data.readInt();
                    this.onErrorCode(errorCode);
                    reply.writeNoException();
                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class CallbackProxy implements ILaboratoryServiceCallback {

            private IBinder remoteBinder;

            CallbackProxy(IBinder remoteBinder) {
                this.remoteBinder = remoteBinder;
            }

            @Override
            public IBinder asBinder() {
                return this.remoteBinder;
            }

            /**
             * Flags 0 make the service wait until the client's onStateChanged returns, so a slow
             * callback holds up the service thread that made the call.
             */
            @Override
            public void onStateChanged(int state) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(state);
                    this.remoteBinder.transact(TRANSACTION_onStateChanged, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onErrorCode(int code) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(code);
                    this.remoteBinder.transact(TRANSACTION_onErrorCode, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

        }

    }

}
