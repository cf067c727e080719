/*
 * Binder interface for a reporting service: fetching its session id, sending log data and sending
 * a message, each taking or returning a string. `Stub` is the service side; `onTransact` checks
 * the interface token and dispatches each transaction code to the matching abstract method.
 * `asInterface` returns the local object when caller and service share a process, and otherwise
 * wraps the binder in `Proxy`. `Proxy` marshals arguments into a Parcel, makes a blocking
 * `transact` and rethrows any exception the service reported. Both sides must use the same
 * descriptor string and transaction codes.
 */
package com.base.infoc.base;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 *
 * 进程间通讯接口
 */
public interface IReportService extends IInterface {


    /**
     * 获取当前进程的sessionid
     *
     * @return sessionid
     */
    public String getSessionId() throws RemoteException;

    /**
     * 发送日志数据
     *
     * @param data 数据
     */
    void sendLog(String data) throws RemoteException;


    /**
     * Passes one string to the service; nothing is returned.
     */
    void sendMessage(String message) throws RemoteException;


    abstract class Stub extends Binder implements IReportService {

        public Stub() {
            // Registers this object under the descriptor so `queryLocalInterface` finds it from
            // the same process.
            this.attachInterface(this, "com.base.infoc.base.IMyAidlInterface");
        }

        public static IReportService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iin = obj.queryLocalInterface("com.base.infoc.base.IMyAidlInterface");
                // A binder from another process has no local interface, so calls to it go through
                // a Proxy instead.
                return (iin == null || !(iin instanceof IReportService)) ? new Proxy(obj) : (IReportService) iin;
            }
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers the framework's descriptor query with the same string the proxies write
                // as their token.
                case INTERFACE_TRANSACTION:
                    reply.writeString("com.base.infoc.base.IMyAidlInterface");
                    return true;
                case TRANSACTION_getSessionId: {
                    // Throws SecurityException when the caller's token differs from this
                    // descriptor.
                    data.enforceInterface("com.base.infoc.base.IMyAidlInterface");
                    String _result = this.getSessionId();
                    // The no-exception marker must come before the result, because `Proxy` calls
                    // `readException` before `readString`.
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }

                case TRANSACTION_SEND_MESSAGE: {
                    data.enforceInterface("com.base.infoc.base.IMyAidlInterface");
                    String _arg0 = data.readString();
                    this.sendMessage(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_SEND_LOG: {
                    data.enforceInterface("com.base.infoc.base.IMyAidlInterface");
                    String _arg0 = data.readString();
                    this.sendLog(_arg0);
                    reply.writeNoException();
                    return true;
                }

                default:
                    // Unknown codes fall through to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        public IBinder asBinder() {
            return this;
        }

        static final class Proxy implements IReportService {
            private IBinder remote;

            Proxy(IBinder bd) {
                this.remote = bd;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            public final String getSessionId() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                String _result;
                try {
                    _data.writeInterfaceToken("com.base.infoc.base.IMyAidlInterface");
                    // Flags 0 make this a two-way call that blocks until the service writes its
                    // reply.
                    this.remote.transact(TRANSACTION_getSessionId, _data, _reply, 0);
                    // Rethrows an exception the service wrote into the reply; otherwise the
                    // session id follows.
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    // Recycling in `finally` returns both parcels to the pool even when the call
                    // fails.
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }

            @Override
            public final void sendMessage(String message) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.base.infoc.base.IMyAidlInterface");
                    _data.writeString(message);
                    this.remote.transact(TRANSACTION_SEND_MESSAGE, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final void sendLog(String encodedEventData) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.base.infoc.base.IMyAidlInterface");
                    _data.writeString(encodedEventData);
                    this.remote.transact(TRANSACTION_SEND_LOG, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * These codes must match on both sides; a mismatch makes `onTransact` route the call to
         * the wrong method or reject it.
         */
        static final int TRANSACTION_getSessionId = IBinder.FIRST_CALL_TRANSACTION;

        static final int TRANSACTION_SEND_LOG = IBinder.FIRST_CALL_TRANSACTION + 1;

        static final int TRANSACTION_SEND_MESSAGE = IBinder.FIRST_CALL_TRANSACTION + 2;
    }
}
