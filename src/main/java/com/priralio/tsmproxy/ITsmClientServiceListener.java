/*
 * Defines the Binder contract through which the TSM agent calls back into a client, and both ends
 * of it. Each callback has a fixed transaction code. On the sending side, Proxy writes the
 * interface token and the arguments into a Parcel, transacts on the remote binder and waits for
 * the reply. On the receiving side, Stub.onTransact checks the token, reads the arguments back in
 * the same order and calls the implementation. A nullable TsmResponse travels behind an int flag.
 * asInterface picks the path: a Stub in the same process is called directly, and any other binder
 * is wrapped in a Proxy.
 */
package com.priralio.tsmproxy;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.priralio.usimlib.TsmResponse;

/**
 * Callbacks the TSM agent makes on a registered TsmClient.
 * The method set, argument order and transaction codes form a wire contract shared with the agent.
 */
public interface ITsmClientServiceListener extends IInterface
{
    /**
     * The order of these declarations has no effect on the wire, because each method is matched by
     * its Stub constant and not by its position.
     */
    abstract void onSEServiceConnected() throws RemoteException;
    /**
     * response may be null. It then crosses as a single 0 int with no body, and the receiver gets
     * null.
     */
    abstract void onRequestStopped(TsmResponse response) throws RemoteException;
    abstract void onRequestState(int state) throws RemoteException;
    abstract void onProgressChanged(String code, String message) throws RemoteException;
    abstract void onAgentStateProgressChanged(String code, String message) throws RemoteException;
    abstract void onRequestDeviceId(String deviceId) throws RemoteException;
    abstract void onRequestImei(String imei) throws RemoteException;
    abstract void onRequestMeid(String meid) throws RemoteException;
    abstract void onRequestSimSerialNumber(String simSerialNumber) throws RemoteException;
    abstract void onRequestSubscriberId(String subscriberId) throws RemoteException;
    abstract void onRequestSerial(String serial) throws RemoteException;
    /**
     * The three strings travel as errCode, errMsg, reqType, and Proxy and Stub must both keep this
     * order, or the values arrive swapped.
     */
    abstract void onError(String errCode, String errMsg, String reqType) throws RemoteException;

    /**
     * Receiving side. An implementation subclasses Stub and is handed out as a Binder; incoming
     * transactions are unpacked in onTransact.
     */
    public static abstract class Stub extends Binder implements ITsmClientServiceListener
    {
        /**
         * Proxy writes this as the interface token, and enforceInterface checks it on arrival,
         * throwing SecurityException if the two ends disagree. It is also the answer to
         * INTERFACE_TRANSACTION.
         */
        private static final String DESCRIPTOR = "com.priralio.tsmproxy.ITsmClientServiceListener";
        /**
         * The codes start at 1, which equals IBinder.FIRST_CALL_TRANSACTION. Renumbering or
         * reusing a code makes an agent built against the old numbers call the wrong method.
         */
        public static final int TRANSACTION_onSEServiceConnected = 1;
        public static final int TRANSACTION_onRequestStopped = 2;
        public static final int TRANSACTION_onRequestState = 3;
        public static final int TRANSACTION_onProgressChanged = 4;
        public static final int TRANSACTION_onAgentStateProgressChanged = 5;
        public static final int TRANSACTION_onRequestDeviceId = 6;
        public static final int TRANSACTION_onRequestImei = 7;
        public static final int TRANSACTION_onRequestMeid = 8;
        public static final int TRANSACTION_onRequestSimSerialNumber = 9;
        public static final int TRANSACTION_onRequestSubscriberId = 10;
        public static final int TRANSACTION_onRequestSerial = 11;
        public static final int TRANSACTION_onError = 12;

        public Stub()
        {
            // Registers this object under DESCRIPTOR so that queryLocalInterface in asInterface
            // finds it when caller and Stub share a process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an ITsmClientServiceListener interface, generating a proxy if needed.
         */
        public static ITsmClientServiceListener asInterface(IBinder obj)
        {
            // A null binder yields null, so callers must check the result before use.
            if (obj == null) {
                return null;
            }
            // Within one process this returns the Stub itself, so calls become plain Java calls
            // and no Parcel is written or read.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null)&&(iin instanceof ITsmClientServiceListener))) {
                return (ITsmClientServiceListener)iin;
            }
            // Any other binder gets a new Proxy on every call, since nothing here caches one.
            return new ITsmClientServiceListener.Stub.Proxy(obj);
        }

        /**
         * The Stub is itself the Binder, so it hands out itself.
         */
        @Override public IBinder asBinder()
        {
            return this;
        }

        /**
         * Dispatches on the transaction code and returns true for every code handled here. Any
         * other code is left to Binder.onTransact.
         */
        @Override public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // This query carries no interface token, so enforceInterface is skipped and only
                // the descriptor is written back.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onSEServiceConnected: {
                    // enforceInterface consumes the token that Proxy wrote first. It must run
                    // before any argument read, or the reads would start at the token.
                    data.enforceInterface(DESCRIPTOR);
                    this.onSEServiceConnected();
                    // Marks the reply as successful, so the Proxy's readException returns normally
                    // and the blocked caller continues.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onRequestStopped: {
                    data.enforceInterface(DESCRIPTOR);
                    // A nonzero flag means a TsmResponse follows, and CREATOR parses it from one
                    // JSON string. A flag of 0 gives null with nothing more read.
                    TsmResponse response = data.readInt() != 0 ? TsmResponse.CREATOR.createFromParcel(data) : null;
                    this.onRequestStopped(response);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onRequestState: {
                    data.enforceInterface(DESCRIPTOR);
                    // state is handed on unchanged, with no range check here.
                    int state = data.readInt();
                    this.onRequestState(state);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onProgressChanged: {
                    data.enforceInterface(DESCRIPTOR);
                    // The local is named progressCode because the parameter code already holds the
                    // transaction code, and a local of the same name would not compile.
                    String progressCode = data.readString();
                    String message = data.readString();
                    this.onProgressChanged(progressCode, message);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onAgentStateProgressChanged: {
                    data.enforceInterface(DESCRIPTOR);
                    // Read in the same order Proxy writes them, code first and then message.
                    String progressCode = data.readString();
                    String message = data.readString();
                    this.onAgentStateProgressChanged(progressCode, message);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onRequestDeviceId: {
                    data.enforceInterface(DESCRIPTOR);
                    // A null written by Proxy is read back as null, so implementations must accept
                    // a null id.
                    String deviceId = data.readString();
                    this.onRequestDeviceId(deviceId);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onRequestImei: {
                    data.enforceInterface(DESCRIPTOR);
                    String imei = data.readString();
                    this.onRequestImei(imei);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onRequestMeid: {
                    data.enforceInterface(DESCRIPTOR);
                    String meid = data.readString();
                    this.onRequestMeid(meid);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onRequestSimSerialNumber: {
                    data.enforceInterface(DESCRIPTOR);
                    String simSerialNumber = data.readString();
                    this.onRequestSimSerialNumber(simSerialNumber);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onRequestSubscriberId: {
                    data.enforceInterface(DESCRIPTOR);
                    String subscriberId = data.readString();
                    this.onRequestSubscriberId(subscriberId);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onRequestSerial: {
                    data.enforceInterface(DESCRIPTOR);
                    String serial = data.readString();
                    this.onRequestSerial(serial);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onError: {
                    data.enforceInterface(DESCRIPTOR);
                    // Read in the same order Proxy writes them. A reordering on one side alone
                    // would swap the message and the request type.
                    String errCode = data.readString();
                    String errMsg = data.readString();
                    String reqType = data.readString();
                    this.onError(errCode, errMsg, reqType);
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes not matched above, including unknown ones, are passed to Binder's default
            // handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Sending side, used when the other end lives in another process.
         */
        public static class Proxy implements ITsmClientServiceListener
        {
            /**
             * The other process's binder. Every call of this Proxy transacts on it, and it never
             * changes after construction.
             */
            private IBinder mRemote;
            public Proxy(IBinder remote)
            {
                mRemote = remote;
            }
            /**
             * Answers the remote binder rather than this wrapper, so comparisons of two proxies
             * for the same object go by the binder.
             */
            @Override public IBinder asBinder()
            {
                return mRemote;
            }
            public String getInterfaceDescriptor()
            {
                return DESCRIPTOR;
            }

            @Override
            public void onSEServiceConnected() throws RemoteException
            {
                // Both parcels come from the pool, and the finally block always returns them, even
                // when transact or readException throws. They must not be touched after recycle.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    // The token must come first, because the Stub's enforceInterface reads it
                    // before any argument.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 make this a two-way call: this thread blocks until the Stub's method
                    // has returned in the other process. A dead peer shows up as a RemoteException
                    // here.
                    mRemote.transact(Stub.TRANSACTION_onSEServiceConnected, _data, _reply, 0);
                    // Rethrows an exception written into the reply by the other side. After
                    // writeNoException it returns normally.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onRequestStopped(TsmResponse response) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // For example, a null response sends just the int 0, which the Stub reads back
                    // as null. A non-null response sends 1 and then its JSON text.
                    if (response != null) {
                        _data.writeInt(1);
                        // TsmResponse.writeToParcel writes only its JSON text, which CREATOR
                        // parses back on the Stub side.
                        response.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_onRequestStopped, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onRequestState(int state) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(state);
                    mRemote.transact(Stub.TRANSACTION_onRequestState, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onProgressChanged(String code, String message) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // code is written before message, matching the Stub's read of progressCode
                    // first.
                    _data.writeString(code);
                    _data.writeString(message);
                    mRemote.transact(Stub.TRANSACTION_onProgressChanged, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onAgentStateProgressChanged(String code, String message) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(code);
                    _data.writeString(message);
                    mRemote.transact(Stub.TRANSACTION_onAgentStateProgressChanged, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onRequestDeviceId(String deviceId) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // writeString accepts null, and the Stub then reads null.
                    _data.writeString(deviceId);
                    mRemote.transact(Stub.TRANSACTION_onRequestDeviceId, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onRequestImei(String imei) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(imei);
                    mRemote.transact(Stub.TRANSACTION_onRequestImei, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onRequestMeid(String meid) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(meid);
                    mRemote.transact(Stub.TRANSACTION_onRequestMeid, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onRequestSimSerialNumber(String simSerialNumber) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(simSerialNumber);
                    mRemote.transact(Stub.TRANSACTION_onRequestSimSerialNumber, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onRequestSubscriberId(String subscriberId) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(subscriberId);
                    mRemote.transact(Stub.TRANSACTION_onRequestSubscriberId, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onRequestSerial(String serial) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(serial);
                    mRemote.transact(Stub.TRANSACTION_onRequestSerial, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onError(String errCode, String errMsg, String reqType) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The write order here is the read order in the Stub, so these three lines
                    // move together if either side changes.
                    _data.writeString(errCode);
                    _data.writeString(errMsg);
                    _data.writeString(reqType);
                    mRemote.transact(Stub.TRANSACTION_onError, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
