/*
 * Keeps the bound reporting service in a static field and supplies the connection that sets it on
 * connect, copies its session id into SessionManager, and clears it on disconnect.
 */
package com.base.infoc.base;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.base.infoc.e.LogUtils;

public final class RemoteServiceHolder {
  /**
   * Null until the connection callback runs and again after disconnect, so callers must check it.
   */
  public static IReportService service;

  public static ServiceConnection connection =
      new ServiceConnection() {
        public final void onServiceConnected(ComponentName className, IBinder service) {
          com.base.infoc.base.RemoteServiceHolder.service = IReportService.Stub.asInterface(service);
          LogUtils.info("=======================onServiceBinded==================");

          try {
            // A blocking cross-process call; on RemoteException the session id is left as it was.
            SessionManager.getInstance().setSessionId(
                com.base.infoc.base.RemoteServiceHolder.service.getSessionId());
          } catch (RemoteException e) {
            e.printStackTrace();
          }

        }

        public final void onServiceDisconnected(ComponentName className) {
          LogUtils.info("=======================onServiceDisconnected==================");
          // Dropping the reference stops further calls to the dead binder until the next connect.
          RemoteServiceHolder.service = null;
        }
      };
}
