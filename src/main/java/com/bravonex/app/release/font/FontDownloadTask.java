/*
 * Runs one font request off the UI thread. After checking the handler, network, folder and free
 * space, it either deletes a saved font or streams it from its URL into the font folder. Outcomes
 * go back to the DownloadHandler as what 8978 with a ResultMessage, or as one of four error codes.
 * Progress flows through publishProgress to onProgressUpdate, which updates the font state and the
 * row's icons. When the task ends, the font is set to state 100 and the task's references are
 * cleared.
 */
package com.bravonex.app.release.font;

import android.os.Handler;
import android.text.TextUtils;
import android.widget.ProgressBar;

import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.filelog.StoragePaths;
import com.bravonex.baselib.network.NetworkUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.zip.CRC32;

public class FontDownloadTask extends DownloadTask<DownloadRequest, Void> {
	/**
	 * Weak, so a released or collected handler makes the task return without doing anything.
	 */
	private WeakReference<DownloadHandler> handlerRef;
	private ProgressBar progressBar;
	private ProgressTarget font;
	/**
	 * Key of the font being downloaded; onProgressUpdate compares it with the progress bar's tag.
	 */
	private String fontTag = "";
	/**
	 * Kept in a field so cancelDownload can disconnect it from another thread; it is cleared in
	 * the finally block.
	 */
	private HttpURLConnection connection;

	public FontDownloadTask(WeakReference<DownloadHandler> handlerRef) {
		this.handlerRef = handlerRef;
	}

	@Override
	protected Void doInBackground(DownloadRequest... requests) {
		return handleRequest(requests);
	}

	@Override
	protected void onPostExecute(Void result) {
		finishDownload(result);
	}

	private void discardFont(ProgressTarget font, Handler handler) {
		String fontPath = downloadDir + File.separator + font.getKey();
		new File(fontPath).delete();
		// Reports success (176, true) whether or not a file was there to delete.
		postMessage(handler, 8978, ResultMessage.of(font, 176, true));
	}

	private void downloadFont(Handler handler, ProgressTarget font, long contentLength, int expectedContentLength) {
		String saveDir = downloadDir + File.separator;
		String fontPath = font.getKey();

		File desFile;
		BufferedInputStream in = null;
		BufferedOutputStream out = null;

		this.font = font;
		this.progressBar = font.getProgressBar();
		this.fontTag = font.getKey();
		
		// An existing file counts as downloaded, so success and 100% are reported without using
		// the network.
		if (StoragePaths.fileExists(saveDir + fontPath, false)) {
			postMessage(handler, 8978, ResultMessage.of(font, 178, true));
			publishProgress(100);
			return;
		}

		NetworkUtils.disableKeepAlive();
		desFile = new File(saveDir + fontPath);
		try {
			File dir = new File(saveDir);
			if (!dir.exists()) {				
				dir.mkdirs();
			}

			// The font name is the URL, and the key is the file name under the font folder.
			URL url = new URL(font.getName());
			connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			connection.setRequestMethod("GET");

		
			connection.setDoInput(true);
			in = new BufferedInputStream(connection.getInputStream());
			out = new BufferedOutputStream(new FileOutputStream(desFile));
			int fileLength = connection.getContentLength();
			// A positive expected size from the request is used instead of the Content-Length
			// header, which is -1 when unknown.
			int contentSize = (expectedContentLength > 0) ? expectedContentLength : fileLength;

			byte[] buffer = new byte[20480];
			int len;
			int total = 0;
			
			CRC32 crc32Calculator = new CRC32();

			while ((len = in.read(buffer)) != -1) {
				// Cancellation is checked once per read of up to 20480 bytes, so it takes effect
				// only after the current read returns.
				if (isCancelled()) {
					break;
				}

				out.write(buffer, 0, len);
				total += len;				
				// The percentage uses the header length: 10240 of 40960 bytes gives 25. With no
				// header (-1) the value is negative, and onProgressUpdate turns it into state 1.
				publishProgress((int) ((double) total / fileLength * 100.0));
				
				crc32Calculator.update(buffer, 0, len);
			}
			out.flush();

			// A short or cancelled stream reports failure and its partial file is deleted; with no
			// known size, a stream that ends without cancel counts as complete.
			if (total == contentSize || (contentSize < 0 && !isCancelled())) {
				postMessage(handler, 8978, ResultMessage.of(font, 178, true));
				publishProgress(100);
			} else {
				StoragePaths.deleteFile(desFile);
				postMessage(handler, 8978, ResultMessage.of(font, 178, false));
			}

		} catch (Exception e) {
			e.printStackTrace();
			// Any failure deletes the partial file; the failure result is posted only if the task
			// was not cancelled.
			StoragePaths.deleteFile(desFile);

			if(!isCancelled())
			{
				if (e instanceof UnknownHostException) {
					postMessage(handler, 8978, ResultMessage.of(font, 178, false));
				} else {
					postMessage(handler, 8978, ResultMessage.of(font, 178, false));
				}
			}
			
		} finally {
			// Runs on every path through the try, so a cancelled download leaves no file behind.
			if (isCancelled()) {
				StoragePaths.deleteFile(desFile);
			}

			if(this.connection!=null) {
		            this.connection.disconnect();
		            this.connection = null;
		    }

			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}

			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}

		}
	}

	protected Void handleRequest(DownloadRequest... requests) {
		DownloadRequest request = requests[0];
		DownloadHandler handler = handlerRef.get();
		// Nothing is posted when the handler is gone or released, or when the request has no font.
		if (handler == null || handler.isReleased())
			return null;
		if (request == null || request.font == null)
			return null;

		// The checks stop at the first failure: not connected 12547, network unavailable 12546,
		// folder not writable 12545, under 15 MiB free 12544.
		if (!NetworkUtils.isNetworkConnected(TheApplication.getAppContext())) {
			postMessage(handler, 12547, request.font);
			return null;
		}

		if (!isNetworkAvailable()) {
			postMessage(handler, 12546, request.font);
			return null;
		}

		if (!isDirWritable()) {
			postMessage(handler, 12545, request.font);
			return null;
		}

		if (!hasEnoughSpace()) {
			postMessage(handler, 12544, request.font);
			return null;
		}

		// 176 deletes and 178 downloads; any other action does nothing after the checks.
		if (request.action == 176) {
			discardFont(request.font, handler);
		} else if (request.action == 178) {
			downloadFont(handler, request.font, request.length, request.expectedSize);
		}

		return null;
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		if (font != null) {
			// State never drops below 1, so a started download does not read as 0.
			font.setState(progress[0] > 1 ? progress[0] : 1);
			progressBar = font.getProgressBar();
			FontItemHolder listener = font.getListener();
			// Rows are reused, so views change only while the bar's tag still equals this font's
			// key.
			if(progressBar!=null && !TextUtils.isEmpty(fontTag) && fontTag.equals((String) progressBar.getTag())) {
				if (progress[0] < 100) {
					if (listener !=null) 
						listener.showProgress();
				} else {
					font.setState(100);
					if (listener != null)
						listener.showDeleteIcon();
				}
			}
		}
	}

	protected void finishDownload(Void result) {
		// Called on the UI thread after doInBackground; it sets the font to state 100 and drops
		// the task's references to it and its bar.
		cancelTask();

		if (font != null) {
			font.setState(100);
			font = null;
		}

		if (progressBar != null) {
			progressBar = null;
		}
	}
	
	public void cancelDownload() {
	    if (!isCancelled()) {
	        cancel(true);
	    }	           	
	    // close the connection on a separate thread
	    if(connection!=null) {
	    	// Only a weak reference goes to the thread; if the connection has been collected by
	    	// then, there is nothing to close.
	    	WeakReference<HttpURLConnection> ref = new WeakReference<>(connection);	    	
	    	Thread cancelThread = new Thread("FontDownloadCancel") {
	    		public void run() {
	    			if (ref != null) {
	    				final HttpURLConnection c = ref.get();
	    				if (c != null) {
	    					try {
	    						c.disconnect();
	    					} catch (Exception e) { /* ignore */ }
	    				}
	    			}
	    		}
	    	};
	    	cancelThread.start();  		
	    }
	}

}
