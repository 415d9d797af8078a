/*
 * Binder interface to a command service in another app. A caller turns an IBinder into an
 * implementation with Stub.asInterface: in the same process it gets the Stub itself, otherwise a
 * Proxy that writes the interface token and arguments into a Parcel, sends them with transact
 * under a fixed code and reads back any exception and result. On the receiving side
 * Stub.onTransact checks the token, reads the arguments in the same order, calls the abstract
 * method and writes the reply. Every call is synchronous and blocks the caller until the service
 * answers.
 */
package com.telsarix.v3mobileplus.interfaces;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Command interface of the V3 Mobile Plus app's AppInterfaceService, called by V3MobilePlusCtl.
 * The method set, argument order and transaction codes form a wire contract shared with the app.
 */
public interface IV3MobilePlusCommand extends IInterface
{
    /**
     * Only the callback's binder crosses processes; the service receives a proxy to it, through
     * which it can call back into this app.
     */
    abstract void registerCallback(IV3MobileRemoteCallBack callback) throws RemoteException;
    abstract void unregisterCallback(IV3MobileRemoteCallBack callback) throws RemoteException;
    /**
     * A null bundle travels as a 0 marker and arrives as null on the other side.
     */
    abstract void setConfig(Bundle configuration) throws RemoteException;
    abstract void setRootCheckScope(int scope) throws RemoteException;
    /**
     * Returns the service's reply string, which may be null; doTaskWithVersion sends the same
     * fields plus sdkVersion under its own code.
     */
    abstract String doTask(String authKey, int commandId, String packageName, String licenseKey) throws RemoteException;
    abstract String doTaskWithVersion(String authKey, int commandId, String packageName, String licenseKey, String sdkVersion) throws RemoteException;
    abstract void activateV3MobilePlus() throws RemoteException;
    abstract void startRootCheckScan(String packageName, int scope) throws RemoteException;
    abstract int requestRootCheckerPermission(String packageName) throws RemoteException;
    abstract int checkRootCheckerPermission(String packageName) throws RemoteException;
    /**
     * The boolean travels as an int, 1 or 0.
     */
    abstract boolean isThreatAppUsable(String packageName) throws RemoteException;
    abstract void requestThreatAppScanPermission() throws RemoteException;
    abstract int checkThreatAppScanPermission() throws RemoteException;
    /**
     * startThreatAppScan and startThreatAppScanWithInfo share one argument layout and differ only
     * in transaction code.
     */
    abstract void startThreatAppScan(String packageName, int flag) throws RemoteException;
    abstract void startThreatAppScanWithInfo(String packageName, int flag) throws RemoteException;
    abstract void setSecureViewDetection(boolean enable) throws RemoteException;

    /**
     * Receiving side, implemented by the app's service; incoming transactions are unpacked in
     * onTransact.
     */
    public static abstract class Stub extends Binder implements IV3MobilePlusCommand
    {
        /**
         * Interface token written first by every Proxy call and checked by enforceInterface before
         * any argument is read.
         */
        private static final String DESCRIPTOR = "com.telsarix.v3mobileplus.interfaces.IV3MobilePlusCommand";
        /**
         * Codes start at 1, Binder's FIRST_CALL_TRANSACTION, and follow declaration order; a peer
         * with a different numbering would run the wrong method for a code.
         */
        public static final int TRANSACTION_registerCallback = 1;
        public static final int TRANSACTION_unregisterCallback = 2;
        public static final int TRANSACTION_setConfig = 3;
        public static final int TRANSACTION_setRootCheckScope = 4;
        public static final int TRANSACTION_doTask = 5;
        public static final int TRANSACTION_doTaskWithVersion = 6;
        public static final int TRANSACTION_activateV3MobilePlus = 7;
        public static final int TRANSACTION_startRootCheckScan = 8;
        public static final int TRANSACTION_requestRootCheckerPermission = 9;
        public static final int TRANSACTION_checkRootCheckerPermission = 10;
        public static final int TRANSACTION_isThreatAppUsable = 11;
        public static final int TRANSACTION_requestThreatAppScanPermission = 12;
        public static final int TRANSACTION_checkThreatAppScanPermission = 13;
        public static final int TRANSACTION_startThreatAppScan = 14;
        public static final int TRANSACTION_startThreatAppScanWithInfo = 15;
        public static final int TRANSACTION_setSecureViewDetection = 16;

        public Stub()
        {
            // Registers this object under DESCRIPTOR so queryLocalInterface can find it, which is
            // how asInterface skips the proxy for same-process callers.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IV3MobilePlusCommand interface, generating a proxy if
         * needed.
         */
        public static IV3MobilePlusCommand asInterface(IBinder obj)
        {
            // A null binder gives a null interface, not a proxy.
            if (obj == null) {
                return null;
            }
            // queryLocalInterface returns a local object only when the binder lives in this
            // process; for a remote binder it returns null and a Proxy wraps it.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null)&&(iin instanceof IV3MobilePlusCommand))) {
                return (IV3MobilePlusCommand)iin;
            }
            return new IV3MobilePlusCommand.Stub.Proxy(obj);
        }

        @Override public IBinder asBinder()
        {
            // The Stub is its own binder, while a Proxy returns the remote one it wraps.
            return this;
        }

        /**
         * Each case checks the token, reads arguments in the order the Proxy wrote them, calls the
         * method and then writes writeNoException before any result, because the Proxy calls
         * readException before reading a result.
         */
        @Override public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers a request for the descriptor, which lets a client ask which interface a
                // binder implements.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_registerCallback: {
                    // enforceInterface throws SecurityException when the token differs, so a
                    // parcel meant for another interface never reaches the method.
                    data.enforceInterface(DESCRIPTOR);
                    // Wraps the incoming binder; a null binder gives a null callback, passed on as
                    // is.
                    IV3MobileRemoteCallBack callback = IV3MobileRemoteCallBack.Stub.asInterface(data.readStrongBinder());
                    this.registerCallback(callback);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unregisterCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    IV3MobileRemoteCallBack callback = IV3MobileRemoteCallBack.Stub.asInterface(data.readStrongBinder());
                    this.unregisterCallback(callback);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setConfig: {
                    data.enforceInterface(DESCRIPTOR);
                    // Reads the marker written by the Proxy's setConfig: nonzero means a Bundle
                    // follows, zero means null.
                    Bundle configuration = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                    this.setConfig(configuration);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setRootCheckScope: {
                    data.enforceInterface(DESCRIPTOR);
                    int scope = data.readInt();
                    this.setRootCheckScope(scope);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_doTask: {
                    data.enforceInterface(DESCRIPTOR);
                    // Reads follow the Proxy's write order of string, int, string, string; a swap
                    // would shift every later field.
                    String authKey = data.readString();
                    int commandId = data.readInt();
                    String packageName = data.readString();
                    String licenseKey = data.readString();
                    String _result = this.doTask(authKey, commandId, packageName, licenseKey);
                    reply.writeNoException();
                    // The result string follows the no-exception header, null allowed.
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_doTaskWithVersion: {
                    data.enforceInterface(DESCRIPTOR);
                    String authKey = data.readString();
                    int commandId = data.readInt();
                    String packageName = data.readString();
                    String licenseKey = data.readString();
                    // The only field beyond doTask's, read last as the Proxy wrote it.
                    String sdkVersion = data.readString();
                    String _result = this.doTaskWithVersion(authKey, commandId, packageName, licenseKey, sdkVersion);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_activateV3MobilePlus: {
                    data.enforceInterface(DESCRIPTOR);
                    // No arguments follow the token.
                    this.activateV3MobilePlus();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_startRootCheckScan: {
                    data.enforceInterface(DESCRIPTOR);
                    String packageName = data.readString();
                    int scope = data.readInt();
                    this.startRootCheckScan(packageName, scope);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_requestRootCheckerPermission: {
                    data.enforceInterface(DESCRIPTOR);
                    String packageName = data.readString();
                    int _result = this.requestRootCheckerPermission(packageName);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_checkRootCheckerPermission: {
                    data.enforceInterface(DESCRIPTOR);
                    String packageName = data.readString();
                    int _result = this.checkRootCheckerPermission(packageName);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_isThreatAppUsable: {
                    data.enforceInterface(DESCRIPTOR);
                    String packageName = data.readString();
                    boolean _result = this.isThreatAppUsable(packageName);
                    reply.writeNoException();
                    // Sent as 1 or 0; the Proxy treats any nonzero as true.
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_requestThreatAppScanPermission: {
                    data.enforceInterface(DESCRIPTOR);
                    this.requestThreatAppScanPermission();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_checkThreatAppScanPermission: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.checkThreatAppScanPermission();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_startThreatAppScan: {
                    data.enforceInterface(DESCRIPTOR);
                    String packageName = data.readString();
                    int flag = data.readInt();
                    this.startThreatAppScan(packageName, flag);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_startThreatAppScanWithInfo: {
                    data.enforceInterface(DESCRIPTOR);
                    String packageName = data.readString();
                    int flag = data.readInt();
                    // Same reads as startThreatAppScan; only the method called differs.
                    this.startThreatAppScanWithInfo(packageName, flag);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setSecureViewDetection: {
                    data.enforceInterface(DESCRIPTOR);
                    // Any nonzero int reads as true, matching the 1 or 0 the Proxy writes.
                    boolean enable = data.readInt() != 0;
                    this.setSecureViewDetection(enable);
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes not listed here go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Sending side, used when the service lives in another process.
         */
        public static class Proxy implements IV3MobilePlusCommand
        {
            /**
             * The remote Stub's binder; each call is a blocking transact on it.
             */
            private IBinder mRemote;
            /**
             * Holds the binder without checking it; asInterface only ever passes a non-null one.
             */
            public Proxy(IBinder remote)
            {
                mRemote = remote;
            }
            @Override public IBinder asBinder()
            {
                return mRemote;
            }
            /**
             * Not part of the interface; returns the token this proxy writes first.
             */
            public String getInterfaceDescriptor()
            {
                return DESCRIPTOR;
            }

            @Override
            public void registerCallback(IV3MobileRemoteCallBack callback) throws RemoteException
            {
                // Parcels come from a pool and are recycled in finally, even when transact or
                // readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    // The token goes first since the Stub's enforceInterface reads it before any
                    // argument.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null callback is sent as a null binder.
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_registerCallback, _data, _reply, 0);
                    // Rethrows here any exception the service reported.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void unregisterCallback(IV3MobileRemoteCallBack callback) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_unregisterCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setConfig(Bundle configuration) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The 1 or 0 marker lets the Stub tell null apart from an empty bundle.
                    if (configuration != null) {
                        _data.writeInt(1);
                        configuration.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_setConfig, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setRootCheckScope(int scope) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(scope);
                    mRemote.transact(Stub.TRANSACTION_setRootCheckScope, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String doTask(String authKey, int commandId, String packageName, String licenseKey) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                // Declared outside try so it can be returned after finally recycles both parcels.
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(authKey);
                    _data.writeInt(commandId);
                    _data.writeString(packageName);
                    _data.writeString(licenseKey);
                    // Flags 0 make this a two-way call that waits for the reply.
                    mRemote.transact(Stub.TRANSACTION_doTask, _data, _reply, 0);
                    _reply.readException();
                    // Null when the service returned null, since writeString and readString carry
                    // null.
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public String doTaskWithVersion(String authKey, int commandId, String packageName, String licenseKey, String sdkVersion) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(authKey);
                    _data.writeInt(commandId);
                    _data.writeString(packageName);
                    _data.writeString(licenseKey);
                    // Appended last, after the fields doTask sends.
                    _data.writeString(sdkVersion);
                    mRemote.transact(Stub.TRANSACTION_doTaskWithVersion, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void activateV3MobilePlus() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Only the token is sent; the reply holds just the exception status.
                    mRemote.transact(Stub.TRANSACTION_activateV3MobilePlus, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void startRootCheckScan(String packageName, int scope) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(packageName);
                    _data.writeInt(scope);
                    mRemote.transact(Stub.TRANSACTION_startRootCheckScan, _data, _reply, 0);
                    // Returns once the service has taken the request; no scan result is carried in
                    // this reply.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int requestRootCheckerPermission(String packageName) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(packageName);
                    mRemote.transact(Stub.TRANSACTION_requestRootCheckerPermission, _data, _reply, 0);
                    _reply.readException();
                    // Read after the exception header, matching the Stub's writeInt.
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int checkRootCheckerPermission(String packageName) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(packageName);
                    mRemote.transact(Stub.TRANSACTION_checkRootCheckerPermission, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean isThreatAppUsable(String packageName) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(packageName);
                    mRemote.transact(Stub.TRANSACTION_isThreatAppUsable, _data, _reply, 0);
                    _reply.readException();
                    // Any nonzero int counts as true.
                    _result = _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void requestThreatAppScanPermission() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_requestThreatAppScanPermission, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int checkThreatAppScanPermission() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_checkThreatAppScanPermission, _data, _reply, 0);
                    _reply.readException();
                    // Int result read after the exception header.
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void startThreatAppScan(String packageName, int flag) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(packageName);
                    _data.writeInt(flag);
                    mRemote.transact(Stub.TRANSACTION_startThreatAppScan, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void startThreatAppScanWithInfo(String packageName, int flag) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(packageName);
                    _data.writeInt(flag);
                    // Same layout as startThreatAppScan; only the transaction code differs, so the
                    // service runs the other method.
                    mRemote.transact(Stub.TRANSACTION_startThreatAppScanWithInfo, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setSecureViewDetection(boolean enable) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Written as 1 or 0 and read back as nonzero.
                    _data.writeInt(enable ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_setSecureViewDetection, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
