/*
 * Hand-written Binder interface for the cloud-config service: ten remote operations plus a Stub
 * that unpacks Parcel transactions and calls them. Transaction codes 2 to 11 map, in declaration
 * order, to getConfigString through getDoubleValue. A caller must write the DESCRIPTOR token
 * first, then the arguments in exactly the order each case reads them. Results follow a
 * writeNoException header in the reply.
 */
package com.base.cube.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.base.cube.deepcloudconfig.ConfigInfo;

import java.util.List;

public interface ICloudConfigService extends IInterface {
    String getConfigString(int scene, String tag) throws RemoteException;

    List<ConfigInfo> getConfigInfos(int scene, String tag) throws RemoteException;

    void refreshConfig() throws RemoteException;

    void applyConfigFile(String path) throws RemoteException;

    List<String> getConfigNames(int scene, String tag) throws RemoteException;

    String getStringValue(int scene, String tag, String name, String defValue) throws RemoteException;

    int getIntValue(int scene, String tag, String name, int defValue) throws RemoteException;

    long getLongValue(int scene, String tag, String name, long defValue) throws RemoteException;

    boolean getBooleanValue(int scene, String tag, String name, boolean defValue) throws RemoteException;

    double getDoubleValue(int scene, String tag, String name, double defValue) throws RemoteException;

    /**
     * Subclasses supply the ten methods. The constructor's attachInterface registers this object
     * under DESCRIPTOR, so an in-process queryLocalInterface gets the object itself and skips
     * parceling.
     */
    abstract class ICloudConfigStub extends Binder implements ICloudConfigService {
        /**
         * Must match byte for byte on both sides. enforceInterface compares it with the token the
         * caller wrote and rejects the call on a mismatch.
         */
        private static final String DESCRIPTOR = "com.base.cube.ipc.ICloudConfigService";

        public ICloudConfigStub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Each case checks the token, reads arguments in the writer's order, calls the method and
         * writes the header before the result. Reading in a different order would misread the
         * parcel. The caller reads the header first, so the result must come after it.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers a query for the interface name, so no token check is done here.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case 2: {
                    data.enforceInterface(DESCRIPTOR);
                    int scene = data.readInt();
                    String tag = data.readString();

                    String _result = this.getConfigString(scene, tag);

                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case 3: {
                    data.enforceInterface(DESCRIPTOR);
                    int scene = data.readInt();
                    String tag = data.readString();

                    List<ConfigInfo> _result = this.getConfigInfos(scene, tag);

                    reply.writeNoException();
                    // Writes the element count, then each ConfigInfo through its Parcelable
                    // writeToParcel. A null list is written as count -1.
                    reply.writeTypedList(_result);
                    return true;
                }
                case 4: {
                    data.enforceInterface(DESCRIPTOR);
                    // Takes no arguments but still checks the token. The reply carries only the
                    // no-exception header.
                    this.refreshConfig();
                    reply.writeNoException();
                    return true;
                }
                case 5: {
                    data.enforceInterface(DESCRIPTOR);
                    String patchFilePath = data.readString();
                    this.applyConfigFile(patchFilePath);
                    reply.writeNoException();
                    return true;
                }
                case 6: {
                    data.enforceInterface(DESCRIPTOR);
                    int scene = data.readInt();
                    String tag = data.readString();
                    List<String> _result = this.getConfigNames(scene, tag);
                    reply.writeNoException();
                    // A null list, which extractKeys returns for no configs, is written as count
                    // -1 and reads back as null.
                    reply.writeStringList(_result);
                    return true;
                }
                case 7: {
                    data.enforceInterface(DESCRIPTOR);
                    int scene = data.readInt();
                    String tag = data.readString();
                    String name = data.readString();
                    String defValue = data.readString();

                    String _result = this.getStringValue(scene, tag, name, defValue);

                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case 8: {
                    data.enforceInterface(DESCRIPTOR);
                    int scene = data.readInt();
                    String tag = data.readString();
                    String name = data.readString();
                    int defValue = data.readInt();

                    int _result = this.getIntValue(scene, tag, name, defValue);

                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case 9: {
                    data.enforceInterface(DESCRIPTOR);
                    int scene = data.readInt();
                    String tag = data.readString();
                    String name = data.readString();
                    long defValue = data.readLong();

                    long _result = this.getLongValue(scene, tag, name, defValue);

                    reply.writeNoException();
                    reply.writeLong(_result);
                    return true;
                }
                case 10: {
                    data.enforceInterface(DESCRIPTOR);
                    int scene = data.readInt();
                    String tag = data.readString();
                    String name = data.readString();
                    // Booleans travel as ints: 0 is false and any other value is true. For
                    // example, a caller's 1 becomes true, and the reply writes 1 or 0 back.
                    boolean defValue = (0 != data.readInt());

                    boolean _result = this.getBooleanValue(scene, tag, name, defValue);

                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case 11: {
                    data.enforceInterface(DESCRIPTOR);
                    int scene = data.readInt();
                    String tag = data.readString();
                    String name = data.readString();
                    double defValue = data.readDouble();

                    double _result = this.getDoubleValue(scene, tag, name, defValue);

                    reply.writeNoException();
                    reply.writeDouble(_result);
                    return true;
                }
            }
            // Any other code, including 1, goes to Binder.onTransact. That handles the framework's
            // own codes and returns false for the rest.
            return super.onTransact(code, data, reply, flags);
        }
    }
}
