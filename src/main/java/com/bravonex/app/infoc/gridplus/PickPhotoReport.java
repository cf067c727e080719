/*
 * Builds one pick-photo analytics event whose fields are fixed at construction and rendered by
 * toString as key=value pairs joined by &, with submit calling the inherited report. Page type
 * comes from the global main page type and tool source from the channel, and the photo and video
 * counts come from splitting the selected images on hasAttachment. Stay and load timings live in
 * static fields shared by every instance: callers mark and accumulate them through the static mark
 * methods, and only the six-argument constructor with act 2, 3, 6, 29 or 31 reads and then clears
 * them.
 */
package com.bravonex.app.infoc.gridplus;

import com.bravonex.app.common.AppConfig;
import com.bravonex.app.release.EditImage;
import com.bravonex.app.release.ImageContainer;
import com.bravonex.baselib.gridlog.BaseEvent;
import com.bravonex.baselib.util.AppPrefUtils;

import java.util.List;

public class PickPhotoReport extends BaseEvent {

	private final byte pageType;
	private final byte act;
	private final byte pickPhoto;
	private final byte pickVideo;
	private final byte switch712;
	private final byte toolSource;
	private final byte tabAll;
	private final byte photos;
	private final byte videos;
	/**
	 * loading is in milliseconds and stayTime in whole seconds; only the six-argument constructor
	 * sets either to anything but 0.
	 */
	private final int loading;
	private final int stayTime;
	private final byte zoomAll;	
	/**
	 * Epoch milliseconds of the open stay interval, or 0 when none is open.
	 */
	private static long stayStartTime = 0L;
	private static long stayAccumulated = 0L;
	private static long loadStartTime = 0L;
	/**
	 * Milliseconds from markLoadStart to the first markLoadEnd; 0 means nothing recorded yet,
	 * which is what lets markLoadEnd record only once.
	 */
	private static long loadDuration = 0L;
	
	/**
	 * Only the String constructor sets this; otherwise it stays null and toString prints the text
	 * null.
	 */
	private String searchResult;

	public PickPhotoReport(byte act, List<EditImage> selectedImage) {
		pageType = currentPageType();
		this.act = act;
		pickPhoto = (byte) countPhotos(selectedImage);
		pickVideo = (byte) countVideos(selectedImage);
		stayTime = 0;
		loading = 0;
		tabAll = 0;
		videos = 0;
		photos = 0;
		toolSource = defaultToolSource();
		switch712 = AppPrefUtils.isSwitch712Enabled() ? (byte) 1 : (byte) 0;
		zoomAll = 0;
	}
	
	public PickPhotoReport(byte act, List<EditImage> selectedImage, byte zoomAll) {
	    pageType = currentPageType();
	    this.act = act;
	    pickPhoto = (byte) countPhotos(selectedImage);
	    pickVideo = (byte) countVideos(selectedImage);
	    stayTime = 0;
	    loading = 0;
	    tabAll = 0;
	    videos = 0;
	    photos = 0;
	    toolSource = defaultToolSource();
	    switch712 = AppPrefUtils.isSwitch712Enabled() ? (byte) 1 : (byte) 0;
	    this.zoomAll = zoomAll;
	}
	
	/**
	 * Takes page type and photo count as given instead of deriving them, and reports no videos.
	 */
	public PickPhotoReport(byte pageType, byte act, byte pickPhoto) {
		this.pageType = pageType;
		this.act = act;
		this.pickPhoto = pickPhoto;
		pickVideo = 0;
		stayTime = 0;
		loading = 0;
		tabAll = 0;
		videos = 0;
		photos = 0;
		toolSource = defaultToolSource();
		switch712 = AppPrefUtils.isSwitch712Enabled() ? (byte) 1 : (byte) 0;
		zoomAll = 0;
	}
	
	/**
	 * Only constructor that reports timings, consuming the shared timers when act is one of the
	 * five timing acts.
	 */
	public PickPhotoReport(byte pageType, byte act, List<EditImage> selectedImage, int tabAll, int videos, int photos) {
		this.pageType = pageType;
		this.act = act;
		pickPhoto = (byte) countPhotos(selectedImage);
		pickVideo = (byte) countVideos(selectedImage);
		stayTime = computeStayTime(act);
		loading = computeLoadTime(act);
		this.tabAll = (byte) tabAll;
		this.videos = (byte) videos;
		this.photos = (byte) photos;
		toolSource = defaultToolSource();
		switch712 = AppPrefUtils.isSwitch712Enabled() ? (byte) 1 : (byte) 0;
		zoomAll = 0;
	}

	public PickPhotoReport(byte pageType, byte act, String searchResult) {
		this.pageType = pageType;
		this.act = act;
		pickPhoto = 0;
		pickVideo = 0;
		stayTime = 0;
		loading = 0;
		tabAll = 0;
		videos = 0;
		photos = 0;
		toolSource = defaultToolSource();
		switch712 = AppPrefUtils.isSwitch712Enabled() ? (byte) 1 : (byte) 0;
		zoomAll = 0;
		this.searchResult = searchResult;
	}
	
	/**
	 * Stay time is reported in whole seconds and includes accumulated time plus the open interval
	 * since the last mark. If no interval is open, stayStartTime is 0 and only accumulated time
	 * is reported.
	 */
	private int computeStayTime(byte act) {
		// Any other act leaves the stay timers untouched, so they keep accumulating for a later
		// report.
		if(act != 2 
				&& act != 3 
				&& act != 6
				&& act != 31
				&& act != 29) {
			return 0;
		}
		long openInterval = stayStartTime > 0L ? System.currentTimeMillis() - stayStartTime : 0L;
		// Example: 4500 ms accumulated plus a 1200 ms open interval gives 5700 / 1000 = 5 seconds,
		// with the remainder dropped.
		int stayTime = (int) ((stayAccumulated + openInterval)/1000);
		// Clearing both means the next report counts from zero until markStayStart opens a new
		// interval.
		stayAccumulated = 0L;
		stayStartTime = 0L;
		return stayTime;
	}
	
	private int computeLoadTime(byte act) {
		if(act != 2 
				&& act != 3 
				&& act != 6
				&& act != 31
				&& act != 29) {
			return 0;
		}
		// Reported in raw milliseconds, unlike stay time.
		int loading = (int) loadDuration;
		loadStartTime = 0L;
		loadDuration = 0L;
		return loading;
	}
	
	@Override
	public String toString() {
		return "pagetype=" + pageType + 
				"&act=" + act + 
				"&pickphoto=" + pickPhoto + 
				"&pickvideo=" + pickVideo + 
				"&staytime=" + stayTime + 
				"&loading=" + loading + 
				"&tab_all=" + tabAll + 
				"&videos=" + videos + 
				"&photos=" + photos + 
				"&tool_source=" + toolSource + 
				"&switch712=" + switch712 + 
				"&zoom_all=" + zoomAll +
				"&searchresult=" + searchResult;
	}

    public static byte currentPageType() {
        return (byte) mapPageType(AppConfig.mainPageType);
    }
	
	public static byte videoPageType() {
		return (byte) mapPageType(1001);
	}
	
	public static byte photoPageType() {
		return (byte) mapPageType(1000);
	}
	
	/**
	 * Unlisted values give 0; 5 gives 21 in batch processing mode and 2 otherwise; 7 and 1001 both
	 * give 3.
	 */
	public static int mapPageType(int mainPageType) {
		switch(mainPageType) {
		case 0:
			return 1;
		case 1:
			return 6;
		case 3:
			return 8;
		case 4:
			return 7;
		case 5:
			return ImageContainer.getInstance().isBatchProcessingMode() ? 21 : 2;
		case 6:
			return 5;
		case 7:
		case 1001:
			return 3;
		case 11:
			return 10;
		case 15:
			return 11;
		case 16:
			return 14;
		case 1000:
			return 4;
		}
		return 0;
	}
	
	/**
	 * Null or empty lists give 0; together with countVideos, each listed image is counted exactly
	 * once.
	 */
	private static int countPhotos(List<EditImage> selectedImage) {
		int count = 0;
		if (selectedImage != null && selectedImage.size() != 0) {
			for(EditImage image : selectedImage) {
				if(!image.hasAttachment()) {
					count += 1;
				}
			}
		}
		return count;
	}
	
	private static int countVideos(List<EditImage> selectedImage) {
		int count = 0;
		if (selectedImage != null && selectedImage.size() != 0) {
			for(EditImage image : selectedImage) {
				if(image.hasAttachment()) {
					count += 1;
				}
			}
		}
		return count;
	}
	
	/**
	 * Drops any open stay interval and pending load duration without reporting them.
	 */
	public static void resetTimers() {
		stayStartTime = 0L;
		stayAccumulated = 0L;
		loadStartTime = 0L;
		loadDuration = 0L;
	}
	
	/**
	 * Calling this while an interval is open restarts it and discards the time since the earlier
	 * mark.
	 */
	public static void markStayStart() {
		stayStartTime = System.currentTimeMillis();
	}
	
	/**
	 * Adds the open interval and closes it, so calling this twice before a new markStayStart
	 * counts the span once.
	 */
	public static void addStayTime() {
		if(stayStartTime > 0L) {
			stayAccumulated += System.currentTimeMillis() - stayStartTime;
			stayStartTime = 0L;
		}
	}
	
	public static void markLoadStart() {
		loadStartTime = System.currentTimeMillis();
	}
	
	/**
	 * Example: start at 10000 ms and end at 10300 ms records 300; later calls change nothing until
	 * the duration is cleared.
	 */
	public static void markLoadEnd() {
		if(loadDuration == 0L) {
			loadDuration = System.currentTimeMillis() - loadStartTime;
		}
	}

	/**
	 * A channel of -1 falls back to a value derived from pageType, which every constructor assigns
	 * before calling this.
	 */
	private byte defaultToolSource() {
		byte channel = com.bravonex.app.common.AppChannelUtils.getChannel();
		if (channel == -1) {
			return mapToolSource(pageType);
		}
		return channel;
	}
	
	/**
	 * Unlisted page types, such as 3 and 4, give 0.
	 */
	private static byte mapToolSource(int pageType) {
		switch (pageType) {
		case 1:
			return 4;
		case 2:
			return 5;
		case 5:
			return 6;
		case 6:
			return 7;
		case 7:
			return 8;
		case 8:
			return 9;
		case 9:
			return 10;
		case 10:
			return 11;
		case 11:
			return 13;
		}
		return 0;
	}

	/**
	 * Any status other than 0, 1 or 2 gives 0.
	 */
	public static byte actCodeFor(int fromStatus) {
		switch (fromStatus) {
		case 0:
			return 11;
		case 1:
			return 12;
		case 2:
			return 13;
		}
		return 0;
	}
	
	public void submit() {
		report();
	}
	
	@Override
	public String getEventName() {
		return "grid_pickphoto_android";
	}
}
