/*
 * Exposes cloud-config lookups to other processes as a bound Android service. onCreate builds one
 * CloudConfigBinder, and onBind hands that same binder to every client. Each remote call is
 * forwarded unchanged to CloudConfigClient, CloudConfigCache or ConfigValueReader. The service
 * keeps no config state of its own beyond the binder.
 */
package com.base.cube.ipc;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.base.cube.deepcloudconfig.CloudConfigCache;
import com.base.cube.deepcloudconfig.CloudConfigClient;
import com.base.cube.deepcloudconfig.ConfigInfo;
import com.base.cube.deepcloudconfig.ConfigValueReader;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class CloudConfigService extends Service {

    /**
     * Null until onCreate runs. onBind relies on the framework calling onCreate before any bind;
     * otherwise asBinder would throw a NullPointerException.
     */
    private ICloudConfigService binder;

    @Override
    public IBinder onBind(Intent intent) {
        return binder.asBinder();
    }

    /**
     * Returns null rather than an empty list when the input is null or empty, so getConfigNames
     * sends a null string list over IPC in that case. Names are copied in list order, and
     * duplicates are kept.
     */
    private List<String> extractKeys(List<ConfigInfo> list) {
        if (Objects.isNull(list) || list.size() <= 0) return null;

        List<String> keys = new ArrayList<>();
        for (ConfigInfo info : list) {
            keys.add(info.getName());
        }
        return keys;
    }

    /**
     * Each method only delegates, so this object runs incoming binder calls straight into the
     * config singletons and ConfigValueReader.
     */
    private final class  CloudConfigBinder extends ICloudConfigService.ICloudConfigStub {
        @Override
        public String getConfigString(int scene, String tag) throws RemoteException {
            return CloudConfigClient.getInstance().getConfigString(scene, tag);
        }

        @Override
        public List<ConfigInfo> getConfigInfos(int scene, String tag) throws RemoteException {
            return CloudConfigClient.getInstance().getConfigInfos(scene, tag);
        }

        @Override
        public void refreshConfig() throws RemoteException {
            CloudConfigCache.getInstance().refresh();
        }

        @Override
        public void applyConfigFile(String path) throws RemoteException {
            CloudConfigCache.getInstance().applyConfigFile(path);
        }

        @Override
        public List<String> getConfigNames(int scene, String tag) throws RemoteException {
            // Fetches the full ConfigInfo list for the scene and tag, then keeps only the names.
            return extractKeys(CloudConfigClient.getInstance().getConfigInfos(scene, tag));
        }

        @Override
        public String getStringValue(int scene, String tag, String name, String defValue) throws RemoteException {
            // The five typed getters all call an overloaded ConfigValueReader.getValue. The static
            // type of defValue picks the overload, so changing a parameter type changes which
            // reader runs.
            return ConfigValueReader.getValue(scene, tag, name, defValue);
        }

        @Override
        public int getIntValue(int scene, String tag, String name, int defValue) throws RemoteException {
            return ConfigValueReader.getValue(scene, tag, name, defValue);
        }

        @Override
        public long getLongValue(int scene, String tag, String name, long defValue) throws RemoteException {
            return ConfigValueReader.getValue(scene, tag, name, defValue);
        }

        @Override
        public boolean getBooleanValue(int scene, String tag, String name, boolean defValue) throws RemoteException {
            return ConfigValueReader.getValue(scene, tag, name, defValue);
        }

        @Override
        public double getDoubleValue(int scene, String tag, String name, double defValue) throws RemoteException {
            return ConfigValueReader.getValue(scene, tag, name, defValue);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        binder = new CloudConfigBinder();
    }
}
