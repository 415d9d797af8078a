/*
 * Defines a one-way Binder callback channel carrying six notifications, with its two ends: Stub,
 * which a receiving process subclasses and whose onTransact unpacks each incoming Parcel and calls
 * the matching method, and Proxy, which asInterface hands to a sending process and which packs the
 * arguments into a Parcel and sends it. Both ends must agree on the descriptor, the transaction
 * codes and the exact order of values in each call, or the pairing breaks. Every Proxy call is
 * one-way, so no result or receiver-side exception reaches the sender.
 */
package com.telsarix.v3mobileplus.interfaces;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface IV3MobileRemoteCallBack extends IInterface
{
    abstract void remoteCallbackCommand(int commandType) throws RemoteException;
    abstract void remoteCallbackMalwareDetection(List<DetectedMalwareInfo> malwareList) throws RemoteException;
    abstract void remoteCallbackThreatAppData(String jsonData) throws RemoteException;
    abstract void remoteCallbackThreatAppScanData(String devType, String jsonData) throws RemoteException;
    abstract void remoteCallbackRootCheckScanData(String devType, int totalRootCheckScanCount, int cumulativeRootCheckScanCount, String rootCheckInfoString) throws RemoteException;
    abstract void remoteCallbackPlusStatus(int statusCode, String jsonData) throws RemoteException;

    /**
     * Receiving side: a concrete subclass supplies the six methods, and Binder routes each
     * incoming transaction to onTransact, which runs them on a binder thread of the receiving
     * process.
     */
    public static abstract class Stub extends Binder implements IV3MobileRemoteCallBack
    {
        /**
         * Interface token written first into every call Parcel and checked by enforceInterface on
         * arrival; it must be identical in both processes.
         */
        private static final String DESCRIPTOR = "com.telsarix.v3mobileplus.interfaces.IV3MobileRemoteCallBack";
        /**
         * Codes are positional identifiers shared by Stub and Proxy, starting at
         * IBinder.FIRST_CALL_TRANSACTION; renumbering one breaks any peer built with the old
         * values.
         */
        public static final int TRANSACTION_remoteCallbackCommand = 1;
        public static final int TRANSACTION_remoteCallbackMalwareDetection = 2;
        public static final int TRANSACTION_remoteCallbackThreatAppData = 3;
        public static final int TRANSACTION_remoteCallbackThreatAppScanData = 4;
        public static final int TRANSACTION_remoteCallbackRootCheckScanData = 5;
        public static final int TRANSACTION_remoteCallbackPlusStatus = 6;

        public Stub()
        {
            // Registers this object under DESCRIPTOR so queryLocalInterface returns it in the same
            // process, letting asInterface skip the Proxy.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IV3MobileRemoteCallBack interface,
         * generating a proxy if needed.
         */
        public static IV3MobileRemoteCallBack asInterface(IBinder obj)
        {
            // A null binder yields null, so callers must check the result before use.
            if (obj == null) {
                return null;
            }
            // Non-null only when the binder lives in this process and was registered under
            // DESCRIPTOR; across processes it is null and a Proxy is built.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null)&&(iin instanceof IV3MobileRemoteCallBack))) {
                return (IV3MobileRemoteCallBack)iin;
            }
            return new IV3MobileRemoteCallBack.Stub.Proxy(obj);
        }

        @Override public IBinder asBinder()
        {
            return this;
        }

        /**
         * Each case checks the token, reads the arguments in exactly the order the matching Proxy
         * method wrote them, then calls the implementation; returning true marks the code handled,
         * and nothing goes into reply because every call is one-way.
         */
        @Override public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_remoteCallbackCommand: {
                    data.enforceInterface(DESCRIPTOR);
                    int commandType = data.readInt();
                    this.remoteCallbackCommand(commandType);
                    return true;
                }
                case TRANSACTION_remoteCallbackMalwareDetection: {
                    data.enforceInterface(DESCRIPTOR);
                    // Reads an element count, then that many records through CREATOR; a null list
                    // sent by the Proxy arrives as null, not as an empty list.
                    List<DetectedMalwareInfo> typedArrayList = data.createTypedArrayList(DetectedMalwareInfo.CREATOR);
                    this.remoteCallbackMalwareDetection(typedArrayList);
                    return true;
                }
                case TRANSACTION_remoteCallbackThreatAppData: {
                    data.enforceInterface(DESCRIPTOR);
                    String jsonData = data.readString();
                    this.remoteCallbackThreatAppData(jsonData);
                    return true;
                }
                case TRANSACTION_remoteCallbackThreatAppScanData: {
                    data.enforceInterface(DESCRIPTOR);
                    String devType = data.readString();
                    String jsonData = data.readString();
                    this.remoteCallbackThreatAppScanData(devType, jsonData);
                    return true;
                }
                case TRANSACTION_remoteCallbackRootCheckScanData: {
                    data.enforceInterface(DESCRIPTOR);
                    String devType = data.readString();
                    // The two counts are two plain ints read in this order, so changing the order
                    // on one side silently swaps total and cumulative.
                    int totalRootCheckScanCount = data.readInt();
                    int cumulativeRootCheckScanCount = data.readInt();
                    String rootCheckInfoString = data.readString();
                    this.remoteCallbackRootCheckScanData(devType, totalRootCheckScanCount, cumulativeRootCheckScanCount, rootCheckInfoString);
                    return true;
                }
                case TRANSACTION_remoteCallbackPlusStatus: {
                    data.enforceInterface(DESCRIPTOR);
                    // Read positionally: this int and the following string become the statusCode
                    // and jsonData arguments whatever the local names say.
                    int errorCode = data.readInt();
                    String descriptionString = data.readString();
                    this.remoteCallbackPlusStatus(errorCode, descriptionString);
                    return true;
                }
            }
            // Unlisted codes go to Binder's default handling, which reports unknown codes as not
            // handled.
            return super.onTransact(code, data, reply, flags);
        }


        /**
         * Sending side: wraps the remote binder and turns each method into one Parcel and one
         * transaction.
         */
        public static class Proxy implements IV3MobileRemoteCallBack
        {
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
            public void remoteCallbackCommand(int nCommandType) throws RemoteException
            {
                // Every Proxy method has this shape: obtain a pooled Parcel, write token then
                // arguments, send with FLAG_ONEWAY and a null reply, and recycle in finally so the
                // Parcel returns to the pool even if transact throws.
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(nCommandType);
                    // FLAG_ONEWAY returns once the data is queued, without waiting for the
                    // receiver to run the method.
                    mRemote.transact(Stub.TRANSACTION_remoteCallbackCommand, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void remoteCallbackMalwareDetection(List<DetectedMalwareInfo> malwares) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Writes the size then each element, or -1 for a null list, matching
                    // createTypedArrayList on the Stub side.
                    _data.writeTypedList(malwares);
                    mRemote.transact(Stub.TRANSACTION_remoteCallbackMalwareDetection, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }

            }

            @Override
            public void remoteCallbackThreatAppData(String jsonData) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(jsonData);
                    mRemote.transact(Stub.TRANSACTION_remoteCallbackThreatAppData, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void remoteCallbackThreatAppScanData(String devType, String jsonData)throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(devType);
                    _data.writeString(jsonData);
                    mRemote.transact(Stub.TRANSACTION_remoteCallbackThreatAppScanData, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void remoteCallbackRootCheckScanData(String devType, int totalRootCheckScanCount, int cumulativeRootCheckScanCount, String rootCheckInfoString) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(devType);
                    _data.writeInt(totalRootCheckScanCount);
                    _data.writeInt(cumulativeRootCheckScanCount);
                    _data.writeString(rootCheckInfoString);
                    mRemote.transact(Stub.TRANSACTION_remoteCallbackRootCheckScanData, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void remoteCallbackPlusStatus(int nStatusCode, String jsonData) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(nStatusCode);
                    _data.writeString(jsonData);
                    mRemote.transact(Stub.TRANSACTION_remoteCallbackPlusStatus, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
        }
    }
}
