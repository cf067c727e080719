/*
 * Keeps the process-wide music resource cache, pointing the shared cache base at a per-group info
 * file, the music asset folder, the music API URL format and a per-package folder under the music
 * directory. The stored list is read lazily as JSON into MusicInfo items on the first call of
 * getResourceList and then kept in memory.
 */
package com.bravonex.imagelib.resources.music;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bravonex.baselib.filelog.StoragePaths;
import com.bravonex.baselib.resources.BaseResourcesInfo;
import com.bravonex.baselib.resources.ResourceCacheBase;
import com.bravonex.baselib.util.AppLog;

import java.io.File;
import java.lang.reflect.Type;
import java.util.LinkedList;

public class MusicDownloadedList extends ResourceCacheBase {
	private static MusicDownloadedList instance = null;

	/**
	 * Double-checked locking on the class gives one instance; once it is set, later calls skip the
	 * lock.
	 */
	public static MusicDownloadedList getInstance() {
		if (null == instance) {
			synchronized (MusicDownloadedList.class) {
				if (null == instance) {
					instance = new MusicDownloadedList();
				}
			}
		}
		return instance;
	}

	private MusicDownloadedList() {
		super("music_downloaded_list_file");
	}

	@Override
	public File resolveFile(int i) {
		return MusicFiles.getInfoFile(i);
	}

	@Override
	protected String getAssetPath() {
		return "music_info";
	}

	@Override
	protected String getUrlFormat() {
		return MusicFiles.musicApiUrl;
	}

    @Override
    protected String getResourcePath(BaseResourcesInfo cacheItem) {
        MusicInfo packageInfo = (MusicInfo) cacheItem;
        return resolvePackageDir(packageInfo);
    }

    /**
     * Gives null when the package name resolves outside the music folder, as
     * MusicFiles.getPackageDir does.
     */
    protected String resolvePackageDir(MusicInfo packageInfo) {
        return MusicFiles.getPackageDir(packageInfo.packageName);
    }

    // Lazily loads the downloaded list from the cache file
    @Override
	public LinkedList<MusicInfo> getResourceList() {
		if (getCacheFile() == null)
			return null;

		// The second null check under the lock keeps two threads from parsing the file twice; an
		// empty or missing file returns null and leaves items unset, so the next call reads the
		// file again.
		if (items == null) {
			synchronized (this) {
				if (items == null) {
					String jsonlist = StoragePaths.readText(getCacheFile(), "UTF-8");
					if (TextUtils.isEmpty(jsonlist)) {
						return null;
					}

					Type collectionType = new TypeToken<LinkedList<MusicInfo>>() {}.getType();
					Gson gson = new Gson();
					items = gson.fromJson(jsonlist, collectionType);
					AppLog.verbose(items.size() + "");
				}
			}
		}

		return (LinkedList<MusicInfo>) items;
	}

	@Override
	protected String getCacheKey() {
		return "music_check_cycle";
	}

	@Override
	protected void loadDefaults() {
	}

	@Override
	protected boolean isResourceReady(BaseResourcesInfo item, boolean verify) {
		return isDownloaded((MusicInfo) item, verify);
	}

	protected boolean isDownloaded(MusicInfo checkInfo, boolean deep_verify) {
		return false;
	}
}
