/*
 * Sets up each process when it starts. It records the process name, wires the shared libraries to
 * this app's implementations, then starts loading the grid layouts. Each step appends a short mark
 * to a static log, and getLog returns that log for crash reports.
 */
package com.bravonex.app.common;

import android.app.Application;
import android.os.Build;

import com.base.cube.env.AppEnvironment;
import com.base.cube.info.ExtendedAppInfo;
import com.bravonex.app.cloud.AppCloudConfig;
import com.bravonex.app.filter.ImageClientProxyImplement;
import com.bravonex.app.magiccubeconfig.AppInfoProvider;
import com.bravonex.baselib.common.AppVersion;
import com.bravonex.baselib.common.RuntimeCheck;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.proxy.CommonLibrary;
import com.bravonex.baselib.sns.login.Injector;
import com.bravonex.cloudlib.CloudUrls;
import com.bravonex.cloudlib.sns.data.ProfileManager;
import com.bravonex.imagelib.ImageLibConfig;

/**
 * The application: sets up each process before any screen starts.
 */
public class GridPlusApplication extends TheApplication {
    private static final StringBuilder initLog = new StringBuilder();

    @Override
    public void onCreate() {
        super.onCreate();
        // getProcessName exists only from API 28, so before that every process reports the package
        // name.
        String processName = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? Application.getProcessName() : getPackageName();
        RuntimeCheck.initialize(processName);
        log("process " + processName);
        AppEnvironment.setAppContext(this);
        // The API URL comes from the base library's AppConfig, not from this package's AppConfig
        // of the same name. The last flag is on outside the test environment.
        AppEnvironment.init("808645", com.bravonex.baselib.AppConfig.INSTANCE.getApiUrl(), AppVersion.isDebug(), !AppVersion.isTestEnv());
        ExtendedAppInfo.setCallback(new AppInfoProvider());
        CommonLibrary.INSTANCE.setDelegate(new CommonLibraryImpl());
        CloudUrls.INSTANCE.setCallback(new AppCloudConfig());
        Injector.getInstance().setProfile(ProfileManager.getInstance(this));
        ImageLibConfig.setHost(new ImageClientProxyImplement());
        log("libraries");
        // The grid layouts the editor's layout panel and the home layout card list.
        LayoutResourcesViewModel.INSTANCE.loadLayouts(this);
    }

    private static void log(String step) {
        // Marks are joined with ';', so a full start of process p leaves "process p;libraries;".
        initLog.append(step).append(';');
    }

    /** The start-up steps this process went through, for crash reports. */
    public static String getLog() {
        return initLog.toString();
    }
}
