/*
 * Base for template background tasks. It supplies a shared cache folder under the storage root,
 * checks for network, free space and a writable folder, and sendMessage, which is how tasks report
 * back to TemplateHandler.
 */
package com.bravonex.cloudlib.template.task;

import android.os.Handler;
import android.os.Message;

import com.bravonex.baselib.common.AsyncTaskBase;
import com.bravonex.baselib.filelog.StoragePaths;
import com.bravonex.cloudlib.common.NetworkChecker;

import java.io.File;

public abstract class TemplateTask<Params, Result> extends AsyncTaskBase<Params, Integer, Result> {
    /**
     * Hidden folder under the storage root; cache paths used by the load code are built beneath
     * it.
     */
    public static final String templateDir = StoragePaths.rootDir() + "/.Template";

    public void cancelTask() {
        cancel(true);
    }

    /**
     * Counts the megabytes still free on the storage that holds templateDir; 10 MB or less counts
     * as not enough space.
     */
    public boolean hasEnoughSpace() {
        return StoragePaths.toMb(new File(templateDir).getParentFile().getUsableSpace()) > 10.0F;
    }

    /**
     * Creates the folder if needed and reports whether it can be written, so a failed mkdirs shows
     * up as false.
     */
    public boolean ensureDirWritable() {
        final File dir = new File(templateDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.canWrite();
    }

    public boolean isNetworkAvailable() {
        return NetworkChecker.isConnected();
    }

    /**
     * Messages come from the shared message pool; a null handler means nothing is sent.
     */
    public void sendMessage(Handler handler, int msgCode, Object obj) {
        if (handler != null) {
            Message msg = Message.obtain();
            msg.what = msgCode;
            msg.obj = obj;
            handler.sendMessage(msg);
        }
    }
}
