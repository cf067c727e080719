/*
 * Dispatches font-download messages for a FontListView held only weakly. Task requests start
 * downloads through a TaskManager, and results and error codes become list refreshes or item
 * notifications. The listener is read again from its weak reference for each message. Once it is
 * gone or release() was called, messages are dropped, except 8999, which still cancels queued
 * tasks.
 */
package com.bravonex.app.release.font;

import android.os.Message;

import com.bravonex.baselib.common.TheApplication;
import com.bravonex.cloudlib.BaseHandler;

import java.lang.ref.WeakReference;

public class DownloadHandler extends BaseHandler {
	 protected WeakReference<FontListView> listenerRef;
	 private FontListView listener;
	 private TaskManager taskQueue;
	 private boolean released = false;
	 /**
	  * Handed to every started task, so tasks reach this handler only weakly.
	  */
	 private WeakReference<DownloadHandler> selfRef = new WeakReference<>(this);

	 public DownloadHandler(FontListView listener) 
	 { 
		  super(TheApplication.getAppContext());
		  listenerRef = new WeakReference<>(listener);
		  taskQueue = new TaskManager();
	 }

	 public void release() {
		  if (released)
		      return;
		  // Repeated calls do nothing; release only stops dispatch and does not cancel running
		  // tasks.
		  released = true;
		  listener = null;
	 }

	 public boolean isReleased() {
		  return released;
	 }

	 private void handleTaskMessage(Message msg) {
		  if (msg.obj instanceof DownloadRequest) {
		      taskQueue.startTask(selfRef, (DownloadRequest)msg.obj);
		  }
	 }

	 private void handleCompletionMessage(Message msg) {
		  if (msg.obj instanceof MessageData) {
		      MessageData data = (MessageData)msg.obj;
		      // Code 178 is a download; its font is set to state 1 and its row shown as pending.
		      if (data.code == 178 && data.payload instanceof ProgressTarget) {
		            ProgressTarget p = (ProgressTarget)data.payload;
		            if (p != null) {
		                p.setState(1);
		                if (p.getListener() != null)
		                    p.getListener().showPending();
		             }
		        }
		  }
	 }

	 private void handleFontMessage(Message msg) {
		  if (msg.obj instanceof ResultMessage) {
		      ResultMessage msgData = (ResultMessage)msg.obj;
		      if (listener == null)
		          return;

		     // Every font result reaches showFonts before the code-specific handling below.
		     listener.showFonts(msgData);

		      switch (msgData.code) {
		        // 176 (discard) refreshes on success and 177 on failure; 178 (download) refreshes
		        // on success and reports failure to the item as command 4356.
		        case 176:
		        	if (msgData.success && msgData.payload instanceof ProgressTarget)
		                listener.refresh();
		            break;
		        case 177:
		        	if (!msgData.success && msgData.payload instanceof ProgressTarget)
		            	listener.refresh();
		            break;
		         case 178:
		         	if (!msgData.success)
		               notifyListener(4356, msgData.payload);
		            else if (msgData.payload instanceof ProgressTarget)
		            	listener.refresh();
		            break;
		       }
		   }
	}

	 private void notifyListener(int cmd, Object data) {
		  if (listener == null)
		      return;

		  listener.onItemChanged(data, cmd);
	}

	 @Override
	 // Processes messages sent to this handler.
	 public void onHandleMessage(Message msg) {
	        // 8999 cancels all queued tasks
	        if (msg.what == 8999) {
	            // Handled before the listener check so cancelling still works after release.
	            taskQueue.cancelAll();
	            return;
	     }

	     // re-read the listener from its weak reference for each message
	     listener = listenerRef.get();
	     if (listener == null || released) {
	            // Removes every pending message with the same what, not only this one.
	            this.removeMessages(msg.what);
	            msg.obj = null;
	            return;
	     }

	     // listener exists, dispatch the message
	     switch(msg.what) {
	       case 8976:
	            handleTaskMessage(msg);
	            break;
	     	case 8978:
	            handleFontMessage(msg);
	            break;
	     	// The four error codes posted by FontDownloadTask's pre-download checks go straight to
	     	// onItemChanged.
	     	case 12544:
	     	case 12545:
	     	case 12546:
	     	case 12547:
	     		notifyListener(msg.what, msg.obj);
	     		break;
	     	case 8977:
	     		handleCompletionMessage(msg);
	     		break;
	     	default:
	     		break;
	     	}
	}
}
