/*
 * Binder interface with a single query, isEditing, and an abstract server-side stub. The stub
 * registers itself under a descriptor string and answers descriptor queries with it. It decodes
 * transaction 1 into an isEditing call whose boolean goes back as an int; subclasses supply
 * isEditing.
 */
package com.bravonex.app.videoedit.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IVideoEditorService extends IInterface {

    boolean isEditing() throws RemoteException;

    abstract class VideoEditorStub extends Binder implements  IVideoEditorService{

        public VideoEditorStub() {
                this.attachInterface(this, "com.bravonex.app.videoedit.service.IVideoEditorStubService");
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString("com.bravonex.app.videoedit.service.IVideoEditorStubService");
                    return true;
                }
                case 1: {
                    // Throws if the caller's parcel does not start with the same descriptor token,
                    // so clients must write this exact string first.
                    data.enforceInterface("com.bravonex.app.videoedit.service.IVideoEditorStubService");
                    int editing = isEditing() ? 1 : 0;
                    // The no-exception header is written before the value, the order a reading
                    // client must follow: 1 for true, 0 for false.
                    reply.writeNoException();
                    reply.writeInt(editing);
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

    }
}
