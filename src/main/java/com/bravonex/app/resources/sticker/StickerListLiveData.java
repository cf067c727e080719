/*
 * Holds the app-wide sticker list as a singleton LiveData. The first activation fetches the
 * catalogue from a URL built from app and device details. A reply carrying "data" is cached to a
 * file with a timestamp, parsed with StickerListParser and posted along with its tags. Any failure
 * instead loads the cached file, or the bundled asset when no cache exists, and parses that. Both
 * parse paths run on the io scheduler and publish with postValue.
 */
package com.bravonex.app.resources.sticker;

import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.lifecycle.LiveData;

import com.bravonex.baselib.common.AppVersion;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.filelog.StoragePaths;
import com.bravonex.baselib.release.GdprCheckUtils;
import com.bravonex.baselib.network.UrlFetcher;
import com.bravonex.baselib.resources.ResourceFileUtils;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import io.reactivex.exceptions.Exceptions;
import io.reactivex.schedulers.Schedulers;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public final class StickerListLiveData extends LiveData<StickerList> {
	/**
	 * Created lazily with double-checked locking in getInstance.
	 */
	private static StickerListLiveData instance;

	public static StickerListLiveData getInstance() {
		if (instance == null) {
			synchronized (StickerListLiveData.class) {
				if (instance == null) {
					instance = new StickerListLiveData();
				}
			}
		}
		return instance;
	}

	private StickerListLiveData() {
	}

	/**
	 * Non-null while a fetch is running or after it succeeded, which stops onActive from fetching
	 * again. The error path resets it so a later activation retries.
	 */
	private Disposable disposable;

	/**
	 * Replaced on every successful parse from either the network or the fallback path. It stays
	 * null if the parsed JSON had no "data" object.
	 */
	public ArrayList<StickerTagInfo> tags;

	@Override
	protected void onActive() {
		if (disposable == null) {
			// Fills the format from StickerResourceManager with 0, the app version name, the store
			// channel, the device id and the OS release, in that order.
			String url =
					String.format(
							StickerResourceManager.getInstance().getUrlFormat(),
							0,
							AppVersion.getVersionName(),
							AppVersion.getGpChannel(),
							GdprCheckUtils.getDeviceId(),
							android.os.Build.VERSION.RELEASE);

			disposable = new UrlFetcher()
					.setUrl(url)
					.fetch()
					.map(new Function<Response, String>() {
						@Override
						public String apply(Response response) {
							String result = "";
							InputStream in = response.body().byteStream();
							if (in != null) {
								try {
									result = StoragePaths.readString(in, "UTF-8");
								} catch (Exception e) {
									e.printStackTrace();
									// Exceptions.propagate throws, so a read failure ends the
									// chain here and reaches the error consumer.
									Exceptions.propagate(e);
								}
							}
							return result;
						}
					})
					.map(new Function<String, StickerList>() {
						@Override
						public StickerList apply(String s) throws Exception {
							if (TextUtils.isEmpty(s)) {
								Exceptions.propagate(new Exception("no data"));
							}
							try {
								JSONObject jsonObj = new JSONObject(s);
								// Only a reply with "data" replaces the cached copy.
								if (jsonObj.has("data")) {
									saveResponse(s);
									StickerListParser parser = new StickerListParser();
									parser.onResult(jsonObj, true, false, 1);
									tags = parser.tags;
									return parser.stickers;
								}
							} catch (JSONException e1) {
								e1.printStackTrace();
								Exceptions.propagate(e1);
							}
							// In RxJava 2 a null from map is delivered as an error, so a reply
							// without "data" also ends in the cache fallback.
							return null;
						}
					})
					.subscribeOn(Schedulers.io())
					.observeOn(Schedulers.io())
					.subscribe(new Consumer<StickerList>() {
						@Override
						public void accept(StickerList l) {
							// postValue because the chain runs and observes on the io scheduler,
							// not the main thread.
							postValue(l);
						}
					}, new Consumer<Throwable>() {
						@Override
						public void accept(Throwable throwable) {
							disposable = null;
							String result = null;

							// The same file that saveResponse writes, so the fallback reuses the
							// last good network reply.
							File file = StickerResourceManager.getInstance().resolveFile(1);
							if (file.exists() && file.length() > 0) {
								try {
									result = StoragePaths.readString(file, "UTF-8");
								} catch (Exception e) {
								}
							}
							// Fall back to the bundled asset when no cached response is available.
							if (TextUtils.isEmpty(result)) {
								result = ResourceFileUtils.readAsset(StickerResourceManager.getInstance().getAssetPath());
								// The asset is also copied into the cache file, so later fallbacks
								// read it from there.
								StoragePaths.writeString(result, file, "UTF-8");
							}

							try {
								JSONObject jsonObj = new JSONObject(result);
								StickerListParser parser = new StickerListParser();
								parser.onResult(jsonObj, true, false, 1);
								tags = parser.tags;
								postValue(parser.stickers);
							} catch (JSONException e) {
								e.printStackTrace();
								// Observers receive null when neither the cache nor the asset
								// parses as JSON.
								postValue(null);
							}
						}
					});
		}
	}

	/**
	 * Writes the raw reply and stores the current time under the manager's cache key plus "_1".
	 * Any failure is ignored, leaving the previous cache in place.
	 */
	private void saveResponse(String s) {
		if (TextUtils.isEmpty(s)) {
			return;
		}
		try {
			File file = StickerResourceManager.getInstance().resolveFile(1);
			StoragePaths.writeString(s, file, "UTF-8");
			PreferenceManager.getDefaultSharedPreferences(TheApplication.getApplication())
					.edit()
					.putLong(StickerResourceManager.getInstance().getCacheKey() + "_1", System.currentTimeMillis())
					.apply();
		} catch (Exception e) {

		}
	}
}
