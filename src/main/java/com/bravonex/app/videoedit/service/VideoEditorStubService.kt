/*
 * Runs a bound service whose binder always reports that editing is in progress. The companion
 * helpers both start and bind the service, so it stays running after unbinding until it is
 * stopped. The binder is built in onCreate, which runs before onBind returns it.
 */
package com.bravonex.app.videoedit.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder

class VideoEditorStubService : Service() {

  private class StubBinder : IVideoEditorService.VideoEditorStub() {

    override fun isEditing(): Boolean {
      return true
    }

  }

  private lateinit var binder: IVideoEditorService.VideoEditorStub

  override fun onCreate() {
    super.onCreate()
    binder = StubBinder()
  }

  override fun onBind(intent: Intent?): IBinder {
    return binder
  }

  companion object {
    @JvmStatic
    fun bindStubService(
      context: Context,
      serviceConnection: ServiceConnection
    ) {
      val intent = Intent(context, VideoEditorStubService::class.java)
      // Starting the service before binding keeps it alive independently of the connection until
      // unbindStubService calls stopService.
      context.startService(intent)
      context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
    }

    @JvmStatic
    fun unbindStubService(
      context: Context, serviceConnection: ServiceConnection
    ) {
      try {
        // If unbinding throws, the exception is printed and stopService on the next line is
        // skipped.
        context.unbindService(serviceConnection)
        context.stopService(Intent(context, VideoEditorStubService::class.java))
      } catch (e: Exception) {
        e.printStackTrace()
      }
    }
  }
}
