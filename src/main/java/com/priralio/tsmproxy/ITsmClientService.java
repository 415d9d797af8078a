/*
 * Defines a Binder interface to a TSM client service together with both marshalling halves: a Stub
 * that receives transactions and dispatches them to an implementation, and a Proxy that packs
 * calls into Parcels for a remote binder. A client first calls registerClient with a listener and
 * gets back an id, which almost every other call takes as regId; unregisterClient ends the
 * registration. In each call the arguments follow the interface token in a fixed order, and every
 * reply starts with an exception header followed by the result, if any.
 */
package com.priralio.tsmproxy;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.priralio.usimlib.TsmRequest;

/**
 * The TSM agent's client service (com.priralio.tsmproxy), bound by TsmClient.
 * The method set, argument order and transaction codes form a wire contract shared with the agent.
 */
public interface ITsmClientService extends IInterface
{
    /**
     * Returns the id that the other calls take as regId; the listener crosses as a binder, so the
     * service side gets an object it can call back on.
     */
    abstract int registerClient(ITsmClientServiceListener listener) throws RemoteException;
    /**
     * Ends the registration made by registerClient; nothing on this side checks the id.
     */
    abstract void unregisterClient(int regId) throws RemoteException;
    abstract void setServerType(int regId, int serverType) throws RemoteException;
    abstract void setServerAddr(int regId, String addr) throws RemoteException;
    /**
     * request may be null, in which case only a zero flag crosses, with no body.
     */
    abstract void startRequest(int regId, TsmRequest request) throws RemoteException;
    abstract void stopRequest(int regId) throws RemoteException;
    abstract int requestAgentState(int regId, String phoneNumber) throws RemoteException;
    abstract int requestAgentStateWithUI(int regId, String phoneNumber) throws RemoteException;
    /**
     * The only call that takes no regId, so on this side it needs no prior registration.
     */
    abstract int getUICCState() throws RemoteException;
    /**
     * These requests return nothing over the call itself; authKey is sent as a string, which may
     * be null.
     */
    abstract void requestSubscriberId(int regId, String authKey) throws RemoteException;
    abstract void requestSimSerialNumber(int regId, String authKey) throws RemoteException;
    abstract void requestSerial(int regId, String authKey) throws RemoteException;
    abstract void requestMeid(int regId, String authKey) throws RemoteException;
    abstract void requestImei(int regId, String authKey) throws RemoteException;
    abstract void requestDeviceId(int regId, String authKey) throws RemoteException;
    /**
     * The AID is sent as a length-prefixed byte array and p2 as an int; the boolean result comes
     * back encoded as an int.
     */
    abstract boolean openChannel(int regId, byte[] aid, int p2) throws RemoteException;
    abstract byte[] getSelectResponse(int regId) throws RemoteException;
    /**
     * Sends one command array and returns the response array; either may be null on the wire.
     */
    abstract byte[] transmitApdu(int regId, byte[] apdu) throws RemoteException;
    abstract void closeChannel(int regId) throws RemoteException;

    /**
     * Receiving side. An implementation subclasses Stub and is handed out as a Binder; incoming
     * transactions are unpacked in onTransact.
     */
    public static abstract class Stub extends Binder implements ITsmClientService
    {
        /**
         * The Proxy writes this string as the interface token and every call case checks it with
         * enforceInterface, so both ends must use exactly the same string.
         */
        private static final String DESCRIPTOR = "com.priralio.tsmproxy.ITsmClientService";
        /**
         * Codes start at 1, the value of IBinder.FIRST_CALL_TRANSACTION, and must match the
         * numbering used on the other side; inserting or reordering a method changes the code of
         * every call after it.
         */
        public static final int TRANSACTION_registerClient = 1;
        public static final int TRANSACTION_unregisterClient = 2;
        public static final int TRANSACTION_setServerType = 3;
        public static final int TRANSACTION_setServerAddr = 4;
        public static final int TRANSACTION_startRequest = 5;
        public static final int TRANSACTION_stopRequest = 6;
        public static final int TRANSACTION_requestAgentState = 7;
        public static final int TRANSACTION_requestAgentStateWithUI = 8;
        public static final int TRANSACTION_getUICCState = 9;
        public static final int TRANSACTION_requestSubscriberId = 10;
        public static final int TRANSACTION_requestSimSerialNumber = 11;
        public static final int TRANSACTION_requestSerial = 12;
        public static final int TRANSACTION_requestMeid = 13;
        public static final int TRANSACTION_requestImei = 14;
        public static final int TRANSACTION_requestDeviceId = 15;
        public static final int TRANSACTION_openChannel = 16;
        public static final int TRANSACTION_getSelectResponse = 17;
        public static final int TRANSACTION_transmitApdu = 18;
        public static final int TRANSACTION_closeChannel = 19;

        public Stub()
        {
            // Registering this object under the descriptor lets queryLocalInterface return it
            // directly to callers in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an ITsmClientService interface, generating a proxy if needed.
         */
        public static ITsmClientService asInterface(IBinder obj)
        {
            if (obj == null) {
                return null;
            }
            // A binder from the same process yields the Stub itself, so calls skip parceling
            // entirely; a remote binder yields null here and is wrapped in a Proxy instead.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null)&&(iin instanceof ITsmClientService))) {
                return (ITsmClientService)iin;
            }
            return new ITsmClientService.Stub.Proxy(obj);
        }

        @Override public IBinder asBinder()
        {
            return this;
        }

        /**
         * Each case reads the arguments in exactly the order the matching Proxy method writes
         * them, calls the implementation, and then writes the no-exception header before any
         * result.
         */
        @Override public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    // Answers the framework's descriptor query, which carries no interface token
                    // to check.
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_registerClient: {
                    // enforceInterface throws SecurityException when the incoming token is not
                    // this descriptor, so a mismatched caller never reaches the implementation.
                    data.enforceInterface(DESCRIPTOR);
                    // The listener arrives as a raw binder and is turned back into the listener
                    // interface before registerClient sees it.
                    ITsmClientServiceListener listener = ITsmClientServiceListener.Stub.asInterface(data.readStrongBinder());
                    int _result = this.registerClient(listener);
                    reply.writeNoException();
                    // The id follows the exception header, which is where Proxy.registerClient
                    // reads it after readException.
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_unregisterClient: {
                    data.enforceInterface(DESCRIPTOR);
                    int regId = data.readInt();
                    this.unregisterClient(regId);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setServerType: {
                    data.enforceInterface(DESCRIPTOR);
                    int regId = data.readInt();
                    int serverType = data.readInt();
                    this.setServerType(regId, serverType);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setServerAddr: {
                    data.enforceInterface(DESCRIPTOR);
                    int regId = data.readInt();
                    String addr = data.readString();
                    this.setServerAddr(regId, addr);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_startRequest: {
                    data.enforceInterface(DESCRIPTOR);
                    int regId = data.readInt();
                    // A leading int marks presence: 0 means null, and any other value means a
                    // TsmRequest body follows, which is parsed by its CREATOR from the same
                    // parcel.
                    TsmRequest request = data.readInt() != 0 ? TsmRequest.CREATOR.createFromParcel(data) : null;
                    this.startRequest(regId, request);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_stopRequest: {
                    data.enforceInterface(DESCRIPTOR);
                    int regId = data.readInt();
                    this.stopRequest(regId);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_requestAgentState: {
                    data.enforceInterface(DESCRIPTOR);
                    int regId = data.readInt();
                    String phoneNumber = data.readString();
                    int _result = this.requestAgentState(regId, phoneNumber);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_requestAgentStateWithUI: {
                    data.enforceInterface(DESCRIPTOR);
                    int regId = data.readInt();
                    String phoneNumber = data.readString();
                    int _result = this.requestAgentStateWithUI(regId, phoneNumber);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getUICCState: {
                    data.enforceInterface(DESCRIPTOR);
                    // Takes no arguments, so only the token check happens before the call.
                    int _result = this.getUICCState();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_requestSubscriberId: {
                    data.enforceInterface(DESCRIPTOR);
                    int regId = data.readInt();
                    String authKey = data.readString();
                    this.requestSubscriberId(regId, authKey);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_requestSimSerialNumber: {
                    data.enforceInterface(DESCRIPTOR);
                    int regId = data.readInt();
                    String authKey = data.readString();
                    this.requestSimSerialNumber(regId, authKey);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_requestSerial: {
                    data.enforceInterface(DESCRIPTOR);
                    int regId = data.readInt();
                    String authKey = data.readString();
                    this.requestSerial(regId, authKey);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_requestMeid: {
                    data.enforceInterface(DESCRIPTOR);
                    int regId = data.readInt();
                    String authKey = data.readString();
                    this.requestMeid(regId, authKey);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_requestImei: {
                    data.enforceInterface(DESCRIPTOR);
                    int regId = data.readInt();
                    String authKey = data.readString();
                    this.requestImei(regId, authKey);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_requestDeviceId: {
                    data.enforceInterface(DESCRIPTOR);
                    int regId = data.readInt();
                    String authKey = data.readString();
                    this.requestDeviceId(regId, authKey);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_openChannel: {
                    data.enforceInterface(DESCRIPTOR);
                    int regId = data.readInt();
                    // createByteArray returns null when the sender wrote a null array, so the
                    // implementation has to accept a null aid.
                    byte[] aid = data.createByteArray();
                    int p2 = data.readInt();
                    boolean _result = this.openChannel(regId, aid, p2);
                    reply.writeNoException();
                    // Booleans cross as ints, 1 for true and 0 for false.
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_getSelectResponse: {
                    data.enforceInterface(DESCRIPTOR);
                    int regId = data.readInt();
                    byte[] _result = this.getSelectResponse(regId);
                    reply.writeNoException();
                    // A null result is written as a null array, which the Proxy reads back as
                    // null.
                    reply.writeByteArray(_result);
                    return true;
                }
                case TRANSACTION_transmitApdu: {
                    data.enforceInterface(DESCRIPTOR);
                    int regId = data.readInt();
                    byte[] apdu = data.createByteArray();
                    // The command bytes are read in full before the call, and the response is
                    // written only after the exception header.
                    byte[] _result = this.transmitApdu(regId, apdu);
                    reply.writeNoException();
                    reply.writeByteArray(_result);
                    return true;
                }
                case TRANSACTION_closeChannel: {
                    data.enforceInterface(DESCRIPTOR);
                    int regId = data.readInt();
                    this.closeChannel(regId);
                    reply.writeNoException();
                    return true;
                }
            }
            // Unknown codes fall through to Binder, which handles its own standard codes and
            // returns false for any others.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Sending side, used when the other end lives in another process.
         */
        public static class Proxy implements ITsmClientService
        {
            /**
             * The binder every call transacts on; asBinder returns it, so the Proxy can be passed
             * on as a binder again.
             */
            private IBinder mRemote;
            public Proxy(IBinder remote)
            {
                mRemote = remote;
            }
            @Override public IBinder asBinder()
            {
                return mRemote;
            }
            public String getInterfaceDescriptor()
            {
                return DESCRIPTOR;
            }

            @Override
            public int registerClient(ITsmClientServiceListener listener) throws RemoteException
            {
                // Both parcels come from the shared pool and go back to it in the finally block,
                // even when transact or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null listener is sent as a null binder, which the Stub turns back into a
                    // null listener.
                    _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    // Flags 0 makes this a blocking two-way call: the thread waits until the
                    // service has written the reply.
                    mRemote.transact(Stub.TRANSACTION_registerClient, _data, _reply, 0);
                    // Rethrows any exception the service wrote into the reply header, before the
                    // result is read.
                    _reply.readException();
                    // The int is read into a local before the parcels are recycled, since a
                    // recycled parcel can no longer be read.
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void unregisterClient(int regId) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Only the id is sent; the write order here must match the order the Stub
                    // reads.
                    _data.writeInt(regId);
                    mRemote.transact(Stub.TRANSACTION_unregisterClient, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setServerType(int regId, int serverType) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(regId);
                    // regId goes first and the server type second, matching the Stub's two reads.
                    _data.writeInt(serverType);
                    mRemote.transact(Stub.TRANSACTION_setServerType, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setServerAddr(int regId, String addr) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(regId);
                    // writeString accepts null, and the Stub reads it back as null.
                    _data.writeString(addr);
                    mRemote.transact(Stub.TRANSACTION_setServerAddr, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void startRequest(int regId, TsmRequest request) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(regId);
                    // Writes the presence flag the Stub checks before parsing; the request then
                    // writes itself with flags 0.
                    if (request != null) {
                        _data.writeInt(1);
                        request.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_startRequest, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void stopRequest(int regId) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(regId);
                    mRemote.transact(Stub.TRANSACTION_stopRequest, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int requestAgentState(int regId, String phoneNumber) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(regId);
                    // The phone number follows the id as a string and may be null.
                    _data.writeString(phoneNumber);
                    mRemote.transact(Stub.TRANSACTION_requestAgentState, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int requestAgentStateWithUI(int regId, String phoneNumber) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(regId);
                    _data.writeString(phoneNumber);
                    mRemote.transact(Stub.TRANSACTION_requestAgentStateWithUI, _data, _reply, 0);
                    _reply.readException();
                    // The returned int is read after the exception check, with the same layout as
                    // requestAgentState.
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int getUICCState() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Only the interface token is sent, because this call takes no arguments.
                    mRemote.transact(Stub.TRANSACTION_getUICCState, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void requestSubscriberId(int regId, String authKey) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(regId);
                    _data.writeString(authKey);
                    mRemote.transact(Stub.TRANSACTION_requestSubscriberId, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void requestSimSerialNumber(int regId, String authKey) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(regId);
                    // Same two-field layout as the other id requests: the registration id first,
                    // then authKey.
                    _data.writeString(authKey);
                    mRemote.transact(Stub.TRANSACTION_requestSimSerialNumber, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void requestSerial(int regId, String authKey) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(regId);
                    _data.writeString(authKey);
                    mRemote.transact(Stub.TRANSACTION_requestSerial, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void requestMeid(int regId, String authKey) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(regId);
                    _data.writeString(authKey);
                    mRemote.transact(Stub.TRANSACTION_requestMeid, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void requestImei(int regId, String authKey) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(regId);
                    // Sends the id followed by authKey; the reply holds only the exception header.
                    _data.writeString(authKey);
                    mRemote.transact(Stub.TRANSACTION_requestImei, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void requestDeviceId(int regId, String authKey) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(regId);
                    // Same layout as the other id requests, so the Stub uses the same two reads.
                    _data.writeString(authKey);
                    mRemote.transact(Stub.TRANSACTION_requestDeviceId, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean openChannel(int regId, byte[] aid, int p2) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(regId);
                    // aid is written length-prefixed before p2, so the Stub's createByteArray and
                    // then readInt see them in the same order.
                    _data.writeByteArray(aid);
                    _data.writeInt(p2);
                    mRemote.transact(Stub.TRANSACTION_openChannel, _data, _reply, 0);
                    _reply.readException();
                    // Any nonzero int counts as true, matching the 1 or 0 the Stub writes.
                    _result = _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public byte[] getSelectResponse(int regId) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                byte[] _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(regId);
                    mRemote.transact(Stub.TRANSACTION_getSelectResponse, _data, _reply, 0);
                    _reply.readException();
                    // createByteArray gives null when the service wrote a null array.
                    _result = _reply.createByteArray();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public byte[] transmitApdu(int regId, byte[] apdu) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                byte[] _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(regId);
                    // The command goes as one length-prefixed array, and a null array crosses as
                    // null.
                    _data.writeByteArray(apdu);
                    mRemote.transact(Stub.TRANSACTION_transmitApdu, _data, _reply, 0);
                    _reply.readException();
                    // The response array is created from the reply before the finally block
                    // recycles it.
                    _result = _reply.createByteArray();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void closeChannel(int regId) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(regId);
                    // As with the other void calls, the reply holds only the exception header,
                    // which readException checks.
                    mRemote.transact(Stub.TRANSACTION_closeChannel, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
