/*
 * Binds to the stub service through its static helpers, calls one transaction on the raw binder
 * and checks the reply, then unbinds.
 */
package com.bravonex.app.videoedit.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VideoEditorStubServiceTest {
    @Test
    public void aBoundClientSeesTheEditorBusyUntilItUnbinds() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName name = new ComponentName(app, VideoEditorStubService.class);
        // Registers the binder of a created service instance, so bindService delivers it to the
        // connection in this process.
        shadowOf(app).setComponentNameAndServiceForBindService(name,
                Robolectric.buildService(VideoEditorStubService.class).create().get().onBind(null));
        IBinder[] bound = new IBinder[1];
        ServiceConnection connection = new ServiceConnection() {
            @Override public void onServiceConnected(ComponentName n, IBinder b) { bound[0] = b; }
            @Override public void onServiceDisconnected(ComponentName n) { }
        };
        VideoEditorStubService.bindStubService(app, connection);
        // Lets the connection callback run, which fills bound[0].
        shadowOf(Looper.getMainLooper()).idle();

        Parcel data = Parcel.obtain(), reply = Parcel.obtain();
        data.writeInterfaceToken("com.bravonex.app.videoedit.service.IVideoEditorStubService");
        assertTrue(bound[0].transact(1, data, reply, 0));
        // The reply is read in the standard AIDL order: rewind, read the exception header (which
        // throws if the service reported one), then the int, which must be 1.
        reply.setDataPosition(0);
        reply.readException();
        assertEquals(1, reply.readInt());

        VideoEditorStubService.unbindStubService(app, connection);
        // This holds only if unbindStubService also asks to stop the same component, since the
        // shadow records stopService calls.
        assertEquals(name, shadowOf(app).getNextStoppedService().getComponent());
    }
}
