/*
 * Caches one response per key, both in memory and in an app-private file named by the MD5 of the
 * key; the class name is the default key. save replaces both copies. load returns the memory copy
 * if set, otherwise it parses the file into the given class. Both methods lock on the class
 * object, so every instance shares one lock.
 */
package com.bravonex.baselib.sns.cache;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.filelog.StoragePaths;
import com.bravonex.baselib.sns.data.response.SnsBaseResponse;
import com.bravonex.baselib.util.MD5Util;

import java.io.File;
import java.io.IOException;

public class SnsResponseCache<T extends SnsBaseResponse> {
  private Class<T> dataClass = null;
  private SnsBaseResponse cachedResponse;
  private File cacheFile;

  public SnsResponseCache(Class<T> clazz) {
    this(clazz.getName(), clazz);
  }

  /**
   * A missing file is created empty, so the first load on a new key reads empty text and returns
   * null.
   */
  public SnsResponseCache(String uid, Class<T> clazz) {
    String fileId = MD5Util.getMd5ByString(uid);

    dataClass = clazz;
    cacheFile =
        TheApplication.getApplication().getFileStreamPath(fileId);
    if (cacheFile == null) {
      return;
    }

    if (!cacheFile.exists()) {
      try {
        cacheFile.createNewFile();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  public boolean save(T responseData) {
    synchronized (SnsResponseCache.class) {
      if (cacheFile == null || responseData == null) {
        return false;
      }

      // Set before the file write, so later loads return this object without rereading the file.
      cachedResponse = responseData;

      Gson gson = new Gson();
      String saveRawData = gson.toJson(responseData);
      StoragePaths.writeString(saveRawData, cacheFile, "UTF-8");
    }
    return true;
  }

  public SnsBaseResponse load() {
    synchronized (SnsResponseCache.class) {
      if (cachedResponse != null) {
        return cachedResponse;
      }

      if (cacheFile == null) {
        return null;
      }

      String jsonResponse = StoragePaths.readString(cacheFile, "UTF-8");
      if (TextUtils.isEmpty(jsonResponse)) {
        return null;
      }

      try {
        Gson gson = new Gson();
        // A parse failure returns null and leaves cachedResponse unset, so the next load reads the
        // file again.
        cachedResponse = gson.fromJson(jsonResponse, dataClass);
        return cachedResponse;
      } catch (Exception e) {
        return null;
      }
    }
  }
}
