/*
 * Base for font background tasks, bundling the checks run before a download (free space, network,
 * writable folder) with a helper that posts results to a Handler.
 */
package com.bravonex.app.release.font;

import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;

import com.bravonex.app.release.FontManager;
import com.bravonex.baselib.common.AsyncTaskBase;
import com.bravonex.cloudlib.common.NetworkStatus;

import java.io.File;
import java.lang.reflect.Method;

public abstract class DownloadTask<Params, Result> extends AsyncTaskBase<Params, Integer, Result> {
	/**
	 * Read once at class load.
	 */
	public static final String downloadDir = FontManager.INSTANCE.getFontDir();

	public void cancelTask() {
		cancel(true);
	}

	public boolean hasEnoughSpace() {
		// The threshold is 15 MiB (15,728,640 bytes); a volume that cannot be read counts as 0 and
		// fails.
		return getUsableBytes(new File(downloadDir)) > 15 * 1024 * 1024;
	}

	public static long getUsableBytes(final File file) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			try {
				// getUsableSpace is looked up by reflection; any failure returns 0 instead of
				// falling back to StatFs.
				final Method getUsableSpace = File.class.getMethod("getUsableSpace");
				if (getUsableSpace != null) {
					return (Long) getUsableSpace.invoke(file, (Object[]) null);
				}
			} catch (final Exception e) {
				e.printStackTrace();
				return 0;
			}
		}

		long freeSpace = 0;
		try {
			final StatFs stats = new StatFs(file.getPath());
			// Both factors are cast to long first: 4096-byte blocks times 1,000,000 blocks is
			// 4,096,000,000, past the int range.
			freeSpace = (long) stats.getBlockSize() * (long) stats.getAvailableBlocks();
		} catch (final IllegalArgumentException e) {
			e.printStackTrace();
			return 0;
		}
		return freeSpace;
	}

	public boolean isNetworkAvailable() {
		return NetworkStatus.isAvailable();
	}

	public boolean isDirWritable() {
		File dir = new File(downloadDir);
		if (!dir.exists()) {
			// A missing folder is created before the check; if mkdirs fails, canWrite reports
			// false.
			dir.mkdirs();
		}
		return dir.canWrite();
	}

	public void postMessage(Handler handler, int messageCode, Object content) {
		// With a null handler the message is dropped without notice.
		if (handler != null) {
			Message msg = Message.obtain();
			msg.what = messageCode;
			msg.obj = content;
			handler.sendMessage(msg);
		}
	}
}
