/*
 * Keeps the state of one photo or video editing session in a single shared object that callers
 * reach through getInstance. The state includes the image array, background and border settings,
 * spacing, video music, template data, text item backgrounds and a global filter. Most members
 * store and return one value. reset() puts the session back to its defaults before a new edit. Two
 * snapshot pairs copy background and border fields aside and back: videoSingleDateDoSave with
 * videoSingleDateRestore, and backupVideoInfo with rollbackToVideoInfo. The group, id and image
 * property of the global filter are read and written under a private lock.
 */
package com.bravonex.app.release;

import android.text.TextUtils;

import com.bravonex.app.common.AppConfig;
import com.bravonex.app.grids.GridItemInfo;
import com.bravonex.app.newhome.model.NewMainPageContent;
import com.bravonex.app.release.draft.cat.Filter;
import com.bravonex.app.release.gridtemplate.config.CustomLayoutInfo;
import com.bravonex.app.release.text.TextItemType;
import com.bravonex.baselib.common.DialogUtils;
import com.bravonex.baselib.prefs.AppPreferences;
import com.bravonex.baselib.resources.ResourceLockUtils;
import com.bravonex.baselib.filelog.StoragePaths;
import com.bravonex.baselib.network.NetworkUtils;
import com.bravonex.baselib.util.AppLog;
import com.bravonex.baselib.util.AppPrefUtils;
import com.bravonex.baselib.util.CrashlyticsUtils;
import com.bravonex.baselib.util.SetWrapper;
import com.bravonex.baselib.util.StringUtils;
import com.bravonex.cloudlib.template.TemplateContainer;
import com.bravonex.cloudlib.template.TemplateTextItem;
import com.bravonex.imagelib.bitmap.ImageAdjustments.AdjustParams;
import com.bravonex.imagelib.filter.filterinfo.IFilterInfo;
import com.bravonex.imagelib.resources.filter.FilterGroupInfo;
import com.bravonex.imagelib.resources.filter.FilterGroupManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * The constructor is private and the only instance lives in InstanceHolder, so every caller shares
 * the same fields; state set on one screen is visible to the next until reset() or a setter
 * changes it.
 */
public class ImageContainer {
	public static final int CNT_TWINKLE_IMAGE = 3;
	/**
	 * Fallback layout package id: getLayoutPackageIndex returns it when the field is null, it is
	 * the field's initial value, and reset() writes it into layoutIndexSaved.
	 */
	public static final String DEFAULT_LAYOUT_PKG_INDEX = "DEFAULT_LAYOUT_PKG";
	/**
	 * Posted on the default EventBus by setCorner_radious each time the radius is set, including
	 * when rollbackToVideoInfo restores it.
	 */
	public static class CornerRadiusEvent {
		public float cornerRadius;
	}

	/**
	 * Background settings for one text item, kept in mTextItemBackgroundInfos under the same id
	 * that is stored in the object.
	 */
	public static class TextItemBackgroundInfo {
		public int id = -1;
		public int index = 1;
		public String path;
		public String pathSrc;
		public boolean isRepeat = false;
		public boolean isEnabled = true;
		public int shapeIndex;

		/**
		 * Every field is overwritten here, so the field initializers above only document the
		 * intended defaults; setTextItemBackgroundInfo is the only place in this class that builds
		 * one.
		 */
		public TextItemBackgroundInfo(int id, int index, String path, String pathSrc, boolean isRepeat, boolean isEnabled, int shapeIndex) {
			this.id = id;
			this.index = index;
			this.path = path;
			this.pathSrc = pathSrc;
			this.isRepeat = isRepeat;
			this.isEnabled = isEnabled;
			this.shapeIndex = shapeIndex;
		}
	}

	private String[] imagePaths;
	/**
	 * Changed either directly by setImageCount or by resetImageCount, which derives it from
	 * AppConfig.mode; reset() calls the latter.
	 */
	private int imageCount = 0;
	/**
	 * Read by getInner_space, getRandomMode, isDummyImage, getVideoCount and the resetImages
	 * family; a null array makes each of them take its empty branch.
	 */
	private EditImage[] mImages;
	private EditImage[] mBackUpImages;
	private String folderPath;
	private int layoutIndex = 0;
	private int bgId;
	private int bgType = 1;
	private int bgIndex = 0;
	private int bgShapeIndex = 0;
	private int bgPattenIndex0 = 1;
	private int bgPattenIndex1 = 0;
	private boolean mIsNoBg = false;
	/**
	 * -20 is the value reset() and videoSingleDataReset restore, and the default of bgColorSaved
	 * as well.
	 */
	private int bgColor = -20;
	private String bgPath;
	// source path, the original path of background image
	private String bgPathSrc;
	private boolean isBgRepeat;
	private boolean isFullFrameBg;
	private boolean isSupportBackground;
	private boolean isSupportScale;
	private boolean isSupportLayout;
	private List<List<String>> gridPoints;
	private List<DoodleItem> doodleList;
	private List<String> maskImages;
	/**
	 * Indexed by image position in isDoFilter; a null entry means that position has no filter.
	 */
	private List<TemplateContainer.FilterInfo> filterInfos;
	private List<String> stickerImages;
	private List<Map<String, Float>> stikerPos;
	private List<Float> gridScaleList;
	private List<Float> gridRotateList;
	private List<TemplateContainer.GridOffset> gridOffsetList;
	private List<BaseItem> items;

	private float minPrecent = 100;
	/**
	 * Default gap between grid cells; getInner_space ignores it and returns 0 for a single image
	 * or in batch mode.
	 */
	private float inner_space = 0.64f;
	private float outer_space = 0.64f;
	/**
	 * Snapshot taken by copyOuter_space and returned by getOuter_space_cp; nothing else in this
	 * class writes it.
	 */
	private float outer_space_cp;
	private float corner_radious = 0;
	private float up_space = 0.0f;
	private float down_space = 0.0f;
	private float scale = 1.0f;
	private int proportion = 0;
	private int gridMode = 0;
	private boolean enterWithGridOnlyOneImage = false;
	private int memeLayoutMode = 1;

	private float[] customRatio;

	private int selectSwitchMode;
	private List<TemplateTextItem> textItems;
	private NewMainPageContent newMainPageContent;
	private boolean multiSelect = true;
	private String parent = "main_page";
	private Stack<Integer> modeStack;
	private com.bravonex.cloudlib.template.TemplateContainer templateContainer;

	private boolean isPaidBg = false;
	private boolean proportionMode = false;

	private boolean isFreeFull = false;
	private boolean isCutOut = false;

	private boolean isReset;

	private int videoTimeFrameInterval = 0;
	private int pattenIndex;
	private String videoMusicPath;
	private int videoMusicStartTime = 0;
	private boolean videoMusicOff = false;
	private boolean videoSingleOnceSaved = false;
	private EditImage singleImage;

	private int imageCountTemplate;

	private boolean isFitVideoEdit = true;

	/**
	 * Snapshot written by videoSingleDateDoSave and read back by videoSingleDateRestore; reset()
	 * sets these to defaults, with bgTypeSaved copied from the freshly reset bgType.
	 */
	private int bgTypeSaved;
	private int bgIndexSaved = 0;
	private int bgShapeIndexSaved = 0;
	private int bgPattenIndex0Saved = 1;
	private int bgPattenIndex1Saved = 0;
	private boolean mIsNoBgSaved = false;
	private int bgColorSaved = -20;
	private float outer_spaceSaved;
	private float inner_spaceSaved;

	private float corner_radiousSaved;

	private boolean randomMode = true;
	private List<GridShape> savedItems;
	private String layoutIndexSaved;

	private float x_inner;
	private float y_inner;
	private boolean isMulTransition;
	private boolean hasPicBorder;
	private int currentImageCount;
	private String currentTemplateName;
	private boolean monitorCrash;
	private boolean layoutResized = false;
	private boolean nativeTemplateError = false;
	private String entryStr;
	private boolean borderChanged = false;

	private boolean isVideoGridMode;
	private com.bravonex.videolib.model.MvType Type = com.bravonex.videolib.model.MvType.OFF;
	private com.bravonex.videolib.model.MvType[] TransitionTypeArray = null;
	private boolean isMemeMode;
	private boolean isWatermarkMode;
	/* background blur */
	private boolean isbgBlur = false;
	private int blurSize = 15;
	/* video back up bg info use for video rollback */
	private int video_backup_bgType, video_backup_bgColor, video_backup_shapeIndex;
	/**
	 * These backup fields hold Java defaults (0, null, false) until backupVideoInfo runs, so a
	 * rollback before any backup clears the background to those values.
	 */
	private int video_backup_bgPattenIndex0;
	private int video_backup_bgPattenIndex1;
	private String video_backup_bgPath;
	private boolean video_backup_bgRepeat;
	private float video_backup_outerSpace;
	private float video_backup_cornerRadius;
	private int blurProgress;
	private IFilterInfo filterInfo = null;
	private int alphaProgress = 100;
	private FilterGroupInfo groupInfo = null;
	private boolean isVideoGridSequentialPlay = false;
	private String videoMusicInfo;

	private String videoGridDecorationPath;
	private int videoGridDecorationOffsetX;
	private int videoGridDecorationOffsetY;
	private int bitmapOrientitation;
	private int lastFxApplyEffect;
	private int lastBokehApplyEffect;
	private int patternLayoutId = AppConfig.defaultPatternLayoutId;
	private StickerItem patternStickerItem = null;
	/**
	 * The shake saved fields are only stored and returned by their accessors here; reset() leaves
	 * them untouched.
	 */
	private boolean shakeSavedRandomMode;
	private List<GridShape> shakeSavedItems;
	private List<com.bravonex.cloudlib.template.CustomGridModel> customGridModel;
	private List<CustomLayoutInfo> customLayoutInfo;
	private float shakeSavedOutSpace;
	private int mImageSelectorTabIndex = 0;
	private String shakeSavedBgPath;
	private int shakeSavedBgType, shakeSavedBgColorPos, shakeSavedPattenIndex0, shakeSavedPattenIndex1;
	private boolean shakeSavedBgRepeat;
	private String shakeSavedLayoutIndex, shakeSavedWords;
	private int shakeSavedSingleMode;
	/**
	 * Keyed by text item id; reset() does not clear it, only clearTextItemBackgroundInfo does.
	 */
	private Map<Integer, TextItemBackgroundInfo> mTextItemBackgroundInfos = new HashMap<>();
	private String genericId;
	private int genericIdFunc;
	// store layout package id
	private String layoutPackageIndex = DEFAULT_LAYOUT_PKG_INDEX;

	private boolean addCloudPhoto = false;

	private boolean mIsBgChooseImage;

	private boolean isChooseVideoOnSingleEdit;

	private boolean isSupportFBAndTwitterRatio;
	
	private GridItemInfo selectedLayout;
	private HashMap<Integer, ArrayList<GridItemInfo>> previewLayoutList;

	private boolean isBatchProcessingMode;

	/**
	 * Set to 1 by checkHistoryTextItem when a history-type text item exists and back to 2
	 * otherwise; reset() restores 2.
	 */
	private byte textHistoryItem = 2;
	private byte textStyleItemCount = 0;
	private SetWrapper<String> randomIndexList;

	private boolean fromDraft = false;
	private String applyCustomLayoutPackageIndex;
	/**
	 * Pairs a layout package id with its decoded template; getGridTemplateDecoder hands out the
	 * template only for a matching id.
	 */
	private kotlin.Pair<String, com.bravonex.app.release.gridtemplate.model.GridTemplate> applyGridTemplateDecoder;
	private long appliedTemplatePid = 0;
	/**
	 * Starts with a null group id, filter id -1 and default adjust params; resetGlobalFilterData
	 * recreates exactly this value.
	 */
	private Filter globalFilter = new Filter(null, -1, new AdjustParams(), false);
	/**
	 * Guards the group id, filter id and image property of globalFilter in the synchronized
	 * accessors below.
	 */
	private final Object globalFilterLock = new Object();

	/**
	 * Holder idiom: the JVM initializes INSTANCE on the first getInstance call and guarantees that
	 * class initialization runs once, without an explicit lock.
	 */
	private static class InstanceHolder {
		static final ImageContainer INSTANCE = new ImageContainer();
	}

	public List<com.bravonex.cloudlib.template.CustomGridModel> getCustomGridModel() {
		return customGridModel;
	}

	public void setCustomGridModel(List<com.bravonex.cloudlib.template.CustomGridModel> customGridModel) {
		this.customGridModel = customGridModel;
	}

	public List<CustomLayoutInfo> getCustomLayoutInfo() {
		return customLayoutInfo;
	}

	public void setCustomLayoutInfo(final List<CustomLayoutInfo> customLayoutInfo) {
		this.customLayoutInfo = customLayoutInfo;
	}

	public void setWatermarkMode( boolean isWatermarkMode ) {
		this.isWatermarkMode = isWatermarkMode;
	}

	public boolean isWatermarkMode() {
		return isWatermarkMode;
	}

	private List<String> list_authorised_musicInfo;

	/**
	 * Registers a music file as authorised for isAuthorisedMusic; null or nonexistent paths are
	 * ignored, and the list is created on first use.
	 */
	public void addAuthorisedMusicInfo( String musicInfo ) {
		if( musicInfo == null )
			return;
		File musicFile = new File( musicInfo );
		if( !musicFile.exists() )
			return;

		if( list_authorised_musicInfo == null )
			list_authorised_musicInfo = new ArrayList<>();

		try {
			// The canonical form lets isAuthorisedMusic, which also canonicalizes, compare the
			// strings with equals; if resolution throws, the raw path is kept.
			musicInfo = musicFile.getCanonicalPath();
		} catch( Exception e ) {

		}
		// Skips the add when the same path is already registered, so repeated calls leave one
		// entry.
		for( String musicInfo_sub : list_authorised_musicInfo ) {
			if( musicInfo_sub == null )
				continue;
			if( musicInfo_sub.equals( musicInfo ) )
				return;

		}
		list_authorised_musicInfo.add( musicInfo );
	}

	/**
	 * isAuthorisedMusic accepts null, so the null check after it is still needed before contains
	 * can be called.
	 */
	public boolean isAPPMusic( String org_musicInfo ) {
		if(isAuthorisedMusic( org_musicInfo ) == false )
			return false;
		if( org_musicInfo == null )
			return false;
		// Matches either of two fixed substrings anywhere in the path, in either spelling.
		return ( org_musicInfo.contains( "LovePhotoGrid" ) || org_musicInfo.contains( "love_photo_grid" ) );
	}

	/**
	 * Null counts as authorised. A path whose canonical form begins with the canonical app music
	 * folder is accepted; otherwise the registered list from addAuthorisedMusicInfo decides.
	 * Example: a path with ".." segments that resolves into the music folder passes the prefix
	 * test.
	 */
	public boolean isAuthorisedMusic( String org_musicInfo ) {
		if( org_musicInfo == null )
			return true;
		try {
			File musicFile = new File( org_musicInfo );
			File musicPath = new File( StoragePaths.getPhotoEditorAppMusicPath() );
			// A missing file or missing music folder returns false at once, without consulting the
			// registered list.
			if( musicFile.exists() == false || musicPath.exists() == false )
				return false;

			org_musicInfo = musicFile.getCanonicalPath();
			String musicFolder = musicPath.getCanonicalPath();
			if( org_musicInfo.startsWith( musicFolder ) )
				return true;

		} catch( Exception e ) {

		}
		// Reached when the file lies outside the folder or canonicalization threw; in the latter
		// case the comparison may use the uncanonical path.
		if( list_authorised_musicInfo != null && list_authorised_musicInfo.size() > 0 ) {
			for( String musicInfo_sub : list_authorised_musicInfo ) {
				if( musicInfo_sub == null )
					continue;
				if( musicInfo_sub.equals( org_musicInfo ) )
					return true;

			}
		}
		return false;
	}

	/**
	 * Copies nine background and border values through their getters; bgIndex and mIsNoBg are not
	 * part of this snapshot.
	 */
	public void backupVideoInfo() {
		video_backup_bgType = getBgType();
		video_backup_bgPath = getBgPath();

		video_backup_bgRepeat = isBgRepeat();
		video_backup_bgColor = getBgColor();
		video_backup_shapeIndex = getBgShapeIndex();

		video_backup_bgPattenIndex0 = getBgPattenIndex0();

		video_backup_bgPattenIndex1 = getBgPattenIndex1();

		video_backup_outerSpace = getOuter_space();

		video_backup_cornerRadius = getCorner_radious();
	}

	/**
	 * Restores through the setters, so setCorner_radious also posts a CornerRadiusEvent with the
	 * restored radius.
	 */
	public void rollbackToVideoInfo() {
		setBgType( video_backup_bgType );
		setBgPath( video_backup_bgPath );
		setBgRepeat( video_backup_bgRepeat );
		setBgColor( video_backup_bgColor );
		setBgShapeIndex( video_backup_shapeIndex );
		setBgPattenIndex0( video_backup_bgPattenIndex0 );
		setBgPattenIndex1( video_backup_bgPattenIndex1 );
		setOuter_space( video_backup_outerSpace );
		setCorner_radious( video_backup_cornerRadius );
	}

	public void setVideoPlayRatio( final float ratio ) {
		// The field is declared further down and starts at 0.
		videoplayratio = ratio;
	}

	public float getVideoPlayRatio() {
		return videoplayratio;
	}

	private float videoplayratio = 0f;
	private int scroll_x = 0;

	public int getScroll_x() {
		return scroll_x;
	}

	public void setScroll_x( int scroll_x ) {
		this.scroll_x = scroll_x;
	}

	/**
	 * False when the list is null, the index is past the end, or the entry is null; with a list of
	 * size 2, index 2 gives false. A negative index throws from List.get.
	 */
	public boolean isDoFilter( int index ) {
		if( null == filterInfos ) {
			return false;
		}

		if (index >= filterInfos.size()) {
			return  false;
		}

		return (filterInfos.get(index) != null);
	}

	public boolean isSupportScale() {
		return isSupportScale;
	}

	public void setSupportScale( boolean isSupportScale ) {
		this.isSupportScale = isSupportScale;
	}

	public boolean isSupportLayout() {
		return isSupportLayout;
	}

	public void setSupportLayout( boolean isSupportLayout ) {
		this.isSupportLayout = isSupportLayout;
	}

	public List<List<String>> getGridPoints() {
		return gridPoints;
	}

	public void setGridPoints( List<List<String>> gridPointsList ) {
		gridPoints = gridPointsList;
	}

	public List<Float> getGridScaleList() {
		return gridScaleList;
	}

	public void setGridScaleList( List<Float> list ) {
		gridScaleList = list;
	}

	public List<Float> getGridRotateList() {
		return gridRotateList;
	}

	public void setGridRotateList( List<Float> list ) {
		gridRotateList = list;
	}

	public List<TemplateContainer.GridOffset> getGridOffsetList() {
		return gridOffsetList;
	}

	public void setGridOffsetList( List<TemplateContainer.GridOffset> list ) {
		gridOffsetList = list;
	}

	public List<DoodleItem> getDoodleList() {
		return doodleList;
	}

	public void setDoodleList( List<DoodleItem> doodleList ) {
		this.doodleList = doodleList;
	}

	public List<String> getMaskImages() {
		return maskImages;
	}

	public void setMaskImages( List<String> maskImages ) {
		this.maskImages = maskImages;
	}

	public List<TemplateContainer.FilterInfo> getFilterInfo() {
		return filterInfos;
	}

	public void setFilterInfo( List<TemplateContainer.FilterInfo> filterInfo ) {
		filterInfos = filterInfo;
	}

	public List<String> getStickerImages() {
		return stickerImages;
	}

	public void setStickerImages( List<String> stickerImages ) {
		this.stickerImages = stickerImages;
	}

	public List<Map<String, Float>> getStikerPos() {
		return stikerPos;
	}

	public void setStikerPos( List<Map<String, Float>> stikerPos ) {
		this.stikerPos = stikerPos;
	}

	public boolean isFreeFull() {
		return isFreeFull;
	}

	public void setFreeFull( boolean isFreeFull ) {
		this.isFreeFull = isFreeFull;
	}

	public boolean isReset() {
		return isReset;
	}

	public void setReset( boolean isReset ) {
		this.isReset = isReset;
	}

	public float getScale() {
		return scale;
	}

	public void setScale( float scale ) {
		this.scale = scale;
	}

	public int getProportion() {
		return proportion;
	}

	public void setProportion( int proportion ) {
		this.proportion = proportion;
	}


	public boolean getProportionMode() {
		return proportionMode;
	}

	public void setProportionMode( boolean proportionMode ) {
		this.proportionMode = proportionMode;
	}

	public List<BaseItem> getItems() {
		return items;
	}

	public void setItems( List<BaseItem> list ) {
		// Nulls are removed from the caller's list in place, so the caller sees the change as
		// well; this class keeps the same list object and recycleItems later clears it.
		if( list != null ) {
			// remove null items
			for( int i = list.size() - 1; i >= 0; i-- ) {
				BaseItem item = list.get( i );
				if( item == null ) {
					list.remove( i );
					CrashlyticsUtils.logException( new Throwable( "found null item" ) );
				}
			}
		}
		items = list;
	}

	public int getBgColor() {
		return bgColor;
	}

	public void setBgColor( int bgColor ) {
		this.bgColor = bgColor;
	}

	public int getBgPattenIndex0() {
		return bgPattenIndex0;
	}

	public void setBgPattenIndex0( int bgPattenIndex0 ) {
		this.bgPattenIndex0 = bgPattenIndex0;
	}

	public int getBgPattenIndex1() {
		return bgPattenIndex1;
	}

	public void setBgPattenIndex1( int bgPattenIndex1 ) {
		this.bgPattenIndex1 = bgPattenIndex1;
	}

	public int getBgShapeIndex() {
		return bgShapeIndex;
	}

	public void setBgShapeIndex( int bgShapeIndex ) {
		this.bgShapeIndex = bgShapeIndex;
	}

	public boolean isNoBg() {
		return mIsNoBg;
	}

	public void setIsNoBg( boolean mIsNoBg ) {
		this.mIsNoBg = mIsNoBg;
	}

	/**
	 * Ids up to 6 clear the paid flag; larger ids leave isPaidBg as it was, so the caller must set
	 * it through setIsPaidBackground.
	 */
	public void setBackgroundId( int id ) {
		bgId = id;
		if( bgId <= 6 ) {
			setIsPaidBackground( false );
		}
	}

	public void setIsPaidBackground( boolean paid ) {
		isPaidBg = paid;
	}

	public boolean isPaidBg() {
		return isPaidBg;
	}

	public int getBackgroundId() {
		return bgId;
	}

	/**
	 * Returns the one shared instance; every getter and setter here acts on this object's fields.
	 */
	public static ImageContainer getInstance() {
		return InstanceHolder.INSTANCE;
	}


	private ImageContainer() {
		proportionMode = false;
	}

	/**
	 * Restores session defaults. Some fields keep their values, among them textItems,
	 * layoutPackageIndex, isBatchProcessingMode, the shake saved fields and
	 * mTextItemBackgroundInfos.
	 */
	public void reset() {
		isReset = true;
		// The image array is dropped only in these two modes; in other modes the images stay and
		// resetImages below clears their edits instead.
		if( AppConfig.mode == EditorActivity.MODE_SINGLE ||
		    AppConfig.mode == 4 ) {
			mImages = null;
		}
		folderPath = null;
		// Depends on AppConfig.mode, isBatchProcessingMode and imageCountTemplate, none of which
		// reset changes, so the count reflects the current mode.
		resetImageCount();
		scroll_x = 0;
		imagePaths = null;
		layoutIndex = 0;
		bgPath = null;
		bgPathSrc = null;

		isBgRepeat = false;
		isFullFrameBg = false;
		isSupportScale = false;
		isSupportLayout = false;
		gridPoints = null;
		maskImages = null;
		stickerImages = null;
		stikerPos = null;

		customRatio = null;
		// The field starts as true, but after reset it is false until setMultiSelect is called.
		multiSelect = false;
		parent = "main_page";

		bgType = 1;
		bgTypeList = null;
		bgIndex = 0;
		bgShapeIndex = 0;
		bgPattenIndex0 = 1;
		bgPattenIndex1 = 0;
		mIsNoBg = false;
		bgColor = -20;
		bgId = 0;
		minPrecent = 100;
		inner_space = 0.64f;
		outer_space = 0.64f;
		corner_radious = 0;
		scale = 1.0f;
		proportion = 0;
		proportionMode = false;
		gridMode = 0;
		selectSwitchMode = 0;
		filterInfos = null;

		// When the array was nulled above this returns at once; otherwise each image drops its
		// edits.
		resetImages();
		// Releases every item and nulls the list, so getItems returns null until setItems is
		// called again.
		recycleItems();
		videoDataReset();

		videoSingleOnceSaved = false;
		// Must follow the assignment of bgType so the saved type matches the default of 1.
		bgTypeSaved = bgType;
		bgIndexSaved = 0;
		bgShapeIndexSaved = 0;
		bgPattenIndex0Saved = 1;
		bgPattenIndex1Saved = 0;
		mIsNoBgSaved = false;
		bgColorSaved = -20;

		outer_spaceSaved = 0;
		inner_spaceSaved = 0;
		up_space = 0.0f;
		down_space = 0.0f;

		corner_radiousSaved = 0.0f;
		isFitVideoEdit = false;

		layoutIndexSaved = DEFAULT_LAYOUT_PKG_INDEX;
		randomMode = false;
		savedItems = null;

		hasPicBorder = true;
		randomIndexList = null;
		layoutResized = false;
		modeStack = null;
		templateContainer = null;
		doodleList = null;
		nativeTemplateError = false;
		borderChanged = false;
		// Replaces globalFilter under the lock with a fresh default filter.
		resetGlobalFilterData();
		blurProgress = 50;
		isChooseVideoOnSingleEdit = false;
		isSupportFBAndTwitterRatio = false;
		resetVideoGridWatermarkParameter();

		setLastFxApplyEffect( 0 );
		setLastBokehApplyEffect( 0 );

		setGenericIdFunc(0);
		setGenericId("");

		setSelectedLayout(null);

		setPreviewLayoutList(null);
		setNewMainPageContent(null);
		textHistoryItem = 2;
		textStyleItemCount = 0;

		fromDraft = false;
		setAppliedTemplatePid(0);
		videoMusicPath = null;
		videoMusicStartTime = 0;
	}

	/**
	 * Calls release on each non-null item, then clears the list; the list is the same object
	 * passed to setItems, so any other holder of it sees it empty.
	 */
	public void recycleItems() {
		if( items != null ) {
			for( BaseItem item : items ) {
				if( item != null ) {
					item.release();
				}
			}
			items.clear();
			items = null;
		}
	}

	public void setBgIndex( int bg_mode_index ) {
		bgIndex = bg_mode_index;
	}

	public int getBgIndex() {
		return bgIndex;
	}

	public String[] getImagePaths() {
		return imagePaths;
	}

	public void setImagePaths( String[] list ) {
		imagePaths = list;
	}

	public void setImageCount( int count ) {
		AppLog.verbose( "setImageCount " + count );
		imageCount = count;
	}

	public int getImageCount() {
		return imageCount;
	}

	public void setFolderPath( String path ) {
		folderPath = path;
	}

	public String getFolderPath() {
		return folderPath;
	}

	/**
	 * Null entries are only logged and are kept in the array. getVideoCount skips nulls and
	 * isDummyImage treats a null first entry as dummy.
	 */
	public void setImages( EditImage[] images ) {
		// log null entries of the image list
		if( images != null ) {
			int len = images.length;
			if( len > 0 ) {
				try {
					int i = 0;
					for( i = 0; i < len; i++ ) {
						if( images[i] == null ) {
							CrashlyticsUtils.logException( new Throwable( "images-list has null item, pos = " + i ) );
						}
					}
				} catch( Exception e ) {
					CrashlyticsUtils.logException( e );
				}
			}
		}
		// The array is kept as given, without a copy, so later changes by the caller show up here.
		mImages = images;
	}

	public EditImage[] getImages() {
		return mImages;
	}

	/**
	 * Counts array slots, null slots included; 0 when no array is set.
	 */
	public int getImagesCount() {
		if(mImages != null)
			return mImages.length;

		return 0;
	}

	public void setBackUpImages(EditImage[] images) {
		mBackUpImages = images;
	}

	public EditImage[] getBackUpImages() {
		return mBackUpImages;
	}

	public void setMultiSelect( boolean value ) {
		multiSelect = value;
	}

	public boolean isMultiSelect() {
		return multiSelect;
	}

	public void setParent( final String parentAction ) {
		parent = parentAction;
	}

	public String getParent() {
		return parent;
	}

	public float getMinPrecent() {
		return minPrecent;
	}

	public void setMinPrecent( float newValue ) {
		minPrecent = newValue;
	}

	public float getInner_space() {
		// Example: with stored 0.64 and one image the result is 0.0; getInstance() returns this
		// same object, so the batch flag read is this instance's own.
		if(( null != mImages && mImages.length == 1 )|| getInstance().isBatchProcessingMode ) {
			return 0.0f;
		}
		return inner_space;
	}

	public void setInner_space( float spacing ) {
		inner_space = spacing;
	}

	public float getOuter_space() {
		return outer_space;
	}

	public void setOuter_space( float space ) {
		outer_space = space;
	}

	public float getUp_space() {
		return up_space;
	}

	public void setUp_space( float newSpace ) {
		up_space = newSpace;
	}

	public byte getUp_spaceUnit100() {
		// The float is narrowed to int and then to byte: 0.25 gives 25, while 1.5 gives 150, which
		// wraps to -106 in a byte.
		return ( byte ) ( up_space * 100f );
	}

	public byte getDown_spaceUnit100() {
		return ( byte ) ( down_space * 100f );
	}

	public float getDown_space() {
		return down_space;
	}

	public void setDown_space( float newSpace ) {
		down_space = newSpace;
	}

	/**
	 * Copies the current outer space into outer_space_cp; getOuter_space_cp returns that copy even
	 * after outer_space changes.
	 */
	public void copyOuter_space() {
		outer_space_cp = outer_space;
	}

	public float getOuter_space_cp() {
		return outer_space_cp;
	}

	public float getCorner_radious() {
		return corner_radious;
	}

	public void setCorner_radious( float corner_radious ) {
		// The field is written before posting, so subscribers that call getCorner_radious during
		// the event see the new value.
		this.corner_radious = corner_radious;

		CornerRadiusEvent event = new CornerRadiusEvent();
		event.cornerRadius = corner_radious;
		de.greenrobot.event.EventBus.getDefault().post( event );
	}

	public int getGridMode() {
		return gridMode;
	}

	public void setGridMode( int gridMode ) {
		this.gridMode = gridMode;
	}

	public int getSelectSwitchMode() {
		return selectSwitchMode;
	}

	public void setSelectSwitchMode( int selectSwitchMode ) {
		this.selectSwitchMode = selectSwitchMode;
	}

	public List<TemplateTextItem> getTextItems() {
		return textItems;
	}

	public void setTextItems( List<TemplateTextItem> textItems ) {
		this.textItems = textItems;
	}

	public float[] getCustomRatio() {
		return customRatio;
	}

	public void setCustomRatio( float[] val ) {
		customRatio = val;
	}

	public void setTransitionTypeArray( com.bravonex.videolib.model.MvType[] array ) {
		TransitionTypeArray = array;
	}

	public com.bravonex.videolib.model.MvType[] getTransitionTypeArray() {
		return TransitionTypeArray;
	}

	public com.bravonex.videolib.model.MvType getCurrentPhotoMVType() {
		return Type;
	}

	public boolean isMulTransition() {
		return isMulTransition;
	}

	public void setVideoFilterInfo( IFilterInfo filterinfo ) {
		filterInfo = filterinfo;
	}

	public IFilterInfo getVideoFilterInfo() {
		return filterInfo;
	}

	public void setVideoGroupInfo( FilterGroupInfo groupinfo ) {
		groupInfo = groupinfo;
	}

	public FilterGroupInfo getVideoGroupInfo() {
		return groupInfo;
	}

	public void setVideoAlphProgree( int progress ) {
		alphaProgress = progress;
	}

	public int getVideoAlphaProgress() {
		return alphaProgress;
	}

	public void setPhotoMVType( com.bravonex.videolib.model.MvType type ) {
		Type = type;
	}

	public void setVideoBGBlur( boolean bgblur ) {
		isbgBlur = bgblur;

	}

	public boolean isVideoBGBlur() {
		return isbgBlur;
	}

	public void setVideoBlurSize( int size ) {
		blurSize = size;
	}

	public int getVideoBlurSize() {
		return blurSize;
	}

	public void resetImages() {
		if( mImages == null ) {
			return;
		}

		for( EditImage img : mImages ) {
			if( img != null ) {
				img.resetEdits();
			}
		}
	}

	public void resetImagesWithoutMirror() {
		if( mImages == null ) {
			return;
		}

		for( EditImage img : mImages ) {
			if( img != null ) {
				img.resetTransform();
			}
		}
	}

	public void resetImagesForVideo() {
		if( mImages == null ) {
			return;
		}

		for( EditImage img : mImages ) {
			if( img != null ) {
				img.clear();
			}
		}
	}

	/**
	 * Starts from 9, which unlisted modes keep. Example: mode 5 gives 10 in batch mode and 1
	 * otherwise; mode 4 takes imageCountTemplate, so that must be set first. The result is stored
	 * and returned.
	 */
	public int resetImageCount() {
		imageCount = 9;

		switch( AppConfig.mode ) {
			case 0:
				imageCount = 16;
				break;
			case 1:
			case 20:
				imageCount = 15;
				break;
			case 2:
			case 3:
				imageCount = 9;
				break;
			case 4:
				imageCount = imageCountTemplate;
				break;
			case 5:
				imageCount = isBatchProcessingMode ? 10 : 1;
				break;
			case 6:
				imageCount = 50;
				break;
			case 8:
			case 11:
			case 15:
			case 16:
			case 18:
				imageCount = 1;
				break;
			default:
				break;
		}

		return imageCount;
	}

	/**
	 * Clears background and border fields for a single video edit; bgType and the saved snapshot
	 * are untouched, and outer space goes to 0 rather than reset's 0.64.
	 */
	public void videoSingleDataReset() {
		bgIndex = 0;
		bgShapeIndex = 0;
		bgPattenIndex0 = 1;
		bgPattenIndex1 = 0;
		mIsNoBg = false;
		bgColor = -20;
		outer_space = 0.00f;
		// A direct field write, so no CornerRadiusEvent is posted here or in
		// videoSingleDateRestore.
		corner_radious = 0.00f;
		layoutIndex = 0;
	}

	/**
	 * Reverses videoSingleDateDoSave field by field; inner space and layoutIndex are not restored,
	 * and layoutPackageIndex receives layoutIndexSaved, which reset() sets to the default package
	 * id.
	 */
	public void videoSingleDateRestore() {
		bgType = bgTypeSaved;

		bgIndex = bgIndexSaved;
		bgShapeIndex = bgShapeIndexSaved;

		bgPattenIndex0 = bgPattenIndex0Saved;
		bgPattenIndex1 = bgPattenIndex1Saved;

		outer_space = outer_spaceSaved;

		mIsNoBg = mIsNoBgSaved;
		bgColor = bgColorSaved;

		// corner Radius
		corner_radious = corner_radiousSaved;
		layoutPackageIndex = layoutIndexSaved;

	}

	/**
	 * Takes the snapshot that videoSingleDateRestore reads; calling restore without a save since
	 * reset() gives the defaults reset() wrote.
	 */
	public void videoSingleDateDoSave() {
		bgTypeSaved = bgType;
		bgIndexSaved = bgIndex;
		bgShapeIndexSaved = bgShapeIndex;

		bgPattenIndex0Saved = bgPattenIndex0;
		bgPattenIndex1Saved = bgPattenIndex1;

		mIsNoBgSaved = mIsNoBg;
		bgColorSaved = bgColor;

		outer_spaceSaved = outer_space;

		corner_radiousSaved = corner_radious;
		layoutIndexSaved = layoutPackageIndex;
	}

	/**
	 * Clears frame interval and music settings; reset() calls it and then clears the music path
	 * and start time a second time.
	 */
	public void videoDataReset() {
		videoTimeFrameInterval = 0;
		videoMusicPath = null;
		videoMusicStartTime = 0;
		videoMusicOff = false;
		videoMusicInfo = null;
	}

	public int getVideoTimeFrameInterval() {
		return videoTimeFrameInterval;
	}

	public void setVideoTimeFrameInterval( int interval ) {
		videoTimeFrameInterval = interval;
	}

	public String getVideoMusicInfo() {
		return videoMusicInfo;
	}

	public void setVideoMusicInfo( String musicInfo ) {
		videoMusicInfo = musicInfo;
	}

	public String getVideoMusicPath() {
		return videoMusicPath;
	}

	public void setVideoMusicPath( String val ) {
		videoMusicPath = val;
	}

	public int getVideoMusicStartTime() {
		return videoMusicStartTime;
	}

	public void setVideoMusicStartTime( int startTime ) {
		videoMusicStartTime = startTime;
	}

	public boolean getVideoMusicOff() {
		return videoMusicOff;
	}

	public void setVideoMusicOff( boolean paramIsMusicOff ) {
		videoMusicOff = paramIsMusicOff;
	}

	public EditImage getSingleImage() {
		return singleImage;
	}

	public void setSingleImage( EditImage img ) {
		singleImage = img;
	}

	public boolean getVideoSingleOnceSaved() {
		return videoSingleOnceSaved;
	}

	public void setVideoSingleOnceSaved( boolean val ) {
		videoSingleOnceSaved = val;
	}

	public int getImageCountTemplate() {
		return imageCountTemplate;
	}

	public void setImageCountTemplate( int imagecount ) {
		imageCountTemplate = imagecount;
	}

	public int getPattenIndex() {
		return pattenIndex;
	}

	public void setPattenIndex( int index ) {
		pattenIndex = index;
	}

	public boolean isFitVideoEdit() {
		return isFitVideoEdit;
	}

	public void setFitVideoEdit( boolean val ) {
		isFitVideoEdit = val;
	}

	/**
	 * Example: 16 images return true whatever the stored flag; 15 or fewer return randomMode.
	 */
	public boolean getRandomMode() {
		// more than 15 images always use random mode
		if( mImages != null && mImages.length > 15 ) {
			return true;
		}

		return randomMode;
	}

	public void setRandomMode( boolean randomMode ) {
		this.randomMode = randomMode;
	}

	public List<GridShape> getSavedItems() {
		return savedItems;
	}

	public void setSavedItems( List<GridShape> items ) {
		savedItems = items;
	}

	public String getLayoutIndexSaved() {
		return layoutIndexSaved;
	}

	public void setLayoutIndexSaved( String index ) {
		layoutIndexSaved = index;
	}

	public void setPicBorder( boolean hasPicBorder ) {
		this.hasPicBorder = hasPicBorder;
	}

	public boolean isPicBorder() {
		return hasPicBorder;
	}

	public Stack<Integer> getModeStack() {
		return modeStack;
	}

	public void setModeStack( Stack<Integer> modeStack ) {
		this.modeStack = modeStack;
	}

	public TemplateContainer getTemplateContainer() {
		return templateContainer;
	}

	public void setTemplateContainer( TemplateContainer container ) {
		templateContainer = container;
	}

	public SetWrapper<String> getRandomIndexList() {
		return randomIndexList;
	}

	public void setRandomIndexList( SetWrapper<String> val ) {
		randomIndexList = val;
	}

	public boolean isLayoutResized() {
		return layoutResized;
	}

	public void setLayoutResized( boolean layoutResized ) {
		this.layoutResized = layoutResized;
	}

	public boolean isNativeTemplateError() {
		return nativeTemplateError;
	}

	public void setNativeTemplateError( boolean error ) {
		nativeTemplateError = error;
	}

	public String getEntryStr() {
		return entryStr;
	}

	public void setEntryStr( final String entryStr ) {
		this.entryStr = entryStr;
	}

	public boolean isBorderChanged() {
		return borderChanged;
	}

	public void setBorderChanged( boolean val ) {
		borderChanged = val;
	}

	private String pointsStrings;

	public String getPointsStrings() {
		return pointsStrings;
	}

	public void setPointsStrings( String string ) {
		pointsStrings = string;
	}

	public float getOuter_spaceSaved() {
		return outer_spaceSaved;
	}

	public void setOuter_spaceSaved( float val ) {
		outer_spaceSaved = val;
	}

	public float getCorner_radiousSaved() {
		return corner_radiousSaved;
	}

	public void setCorner_radiousSaved( float val ) {
		corner_radiousSaved = val;
	}

	public float getInner_spaceSaved() {
		return inner_spaceSaved;
	}

	public void setInner_spaceSaved( float val ) {
		inner_spaceSaved = val;
	}

	public float getX_inner() {
		return x_inner;
	}

	public void setX_inner( float val ) {
		x_inner = val;
	}

	public float getY_inner() {
		return y_inner;
	}

	public void setY_inner( float val ) {
		y_inner = val;
	}

	public String getShakeSavedLayoutIndex() {
		return shakeSavedLayoutIndex;
	}

	public void setShakeSavedLayoutIndex( String val ) {
		shakeSavedLayoutIndex = val;
	}

	public String getShakeSavedWords() {
		return shakeSavedWords;
	}

	public void setShakeSavedWords( String val ) {
		shakeSavedWords = val;
	}

	public int getShakeSavedSingleMode() {
		return shakeSavedSingleMode;
	}

	public void setShakeSavedSingleMode( int val ) {
		shakeSavedSingleMode = val;
	}

	public int getShakeSavedBgColorPos() {
		return shakeSavedBgColorPos;
	}

	public void setShakeSavedBgColorPos( int val ) {
		shakeSavedBgColorPos = val;
	}

	public int getShakeSavedPattenIndex0() {
		return shakeSavedPattenIndex0;
	}

	public void setShakeSavedPattenIndex0( int val ) {
		shakeSavedPattenIndex0 = val;
	}

	public int getShakeSavedPattenIndex1() {
		return shakeSavedPattenIndex1;
	}

	public void setShakeSavedPattenIndex1( int val ) {
		shakeSavedPattenIndex1 = val;
	}

	public boolean getShakeSavedRandomMode() {
		return shakeSavedRandomMode;
	}

	public void setShakeSavedRandomMode( boolean val ) {
		shakeSavedRandomMode = val;
	}

	public List<GridShape> getShakeSavedItems() {
		return shakeSavedItems;
	}

	public void setShakeSavedItems( List<GridShape> val ) {
		shakeSavedItems = val;
	}

	public float getShakeSavedOutSpace() {
		return shakeSavedOutSpace;
	}

	public void setShakeSavedOutSpace( float val ) {
		shakeSavedOutSpace = val;
	}

	public void setBlurProgress( int val ) {
		blurProgress = val;
	}

	public int getBlurProgress() {
		return blurProgress;
	}

	public int getBitmapOrientitation() {
		return bitmapOrientitation;
	}

	public void setBitmapOrientitation( int orientation ) {
		bitmapOrientitation = orientation;
	}

	public int getBgType() {
		return bgType;
	}

	public void setBgType( int bgType ) {
		this.bgType = bgType;
	}

	public int getShakeSavedBgType() {
		return shakeSavedBgType;
	}

	public void setShakeSavedBgType( int val ) {
		shakeSavedBgType = val;
	}

	public String getShakeSavedBgPath() {
		return shakeSavedBgPath;
	}

	public void setShakeSavedBgPath( String val ) {
		shakeSavedBgPath = val;
	}

	public String getBgPath() {
		return bgPath;
	}

	public void setBgPath( String bgPath ) {
		this.bgPath = bgPath;
	}

	/**
	 * return source path of background image
	 */
	public String getBgPathSrc() {
		return bgPathSrc;
	}

	/**
	 * set source path of background image.
	 */
	public void setBgPathSrc( String v ) {
		bgPathSrc = v;
	}

	public boolean isShakeSavedBgRepeat() {
		return shakeSavedBgRepeat;
	}

	public void setShakeSavedBgRepeat( boolean val ) {
		shakeSavedBgRepeat = val;
	}

	public boolean isBgRepeat() {
		return isBgRepeat;
	}

	public boolean isFullFrameBg() {
		return isFullFrameBg;
	}

	public void setBgRepeat( boolean repeat ) {
		isBgRepeat = repeat;
	}

	public void setFullFrameBg( boolean fullFrame ) {
		isFullFrameBg = fullFrame;
	}

	public boolean isSupportBackground() {
		return isSupportBackground;
	}

	public void setSupportBackground( boolean isSupportBackground ) {
		this.isSupportBackground = isSupportBackground;
	}

	/**
	 * Nulled by reset() along with the other background fields.
	 */
	private List<Integer> bgTypeList;

	public List<Integer> getBgTypeList() {
		return bgTypeList;
	}

	public void setBgTypeList( List<Integer> bgList ) {
		bgTypeList = bgList;
	}

	public boolean isMonitorCrash() {
		return monitorCrash;
	}

	public void setMonitorCrash( boolean val ) {
		monitorCrash = val;
	}

	public boolean isVideoGridMode() {
		return isVideoGridMode;
	}

	public void setVideoGridMode( boolean isVideoGridMode ) {
		this.isVideoGridMode = isVideoGridMode;
	}

	public boolean isMemeMode() {
		return isMemeMode;
	}

	public void setMemeMode( boolean isMemeMode ) {
		this.isMemeMode = isMemeMode;
	}

	public void setVideoGridDecorationParameter( String path, int offsetX, int offsetY ) {
		videoGridDecorationPath = path;
		videoGridDecorationOffsetX = offsetX;
		videoGridDecorationOffsetY = offsetY;
	}

	public void resetVideoGridWatermarkParameter() {
		videoGridDecorationPath = null;
		videoGridDecorationOffsetX = 0;
		videoGridDecorationOffsetY = 0;
	}

	public String getVideoGridDecorationPath() {
		return videoGridDecorationPath;
	}

	public int getVideoGridDecorationOffsetX() {
		return videoGridDecorationOffsetX;
	}

	public int getVideoGridDecorationOffsetY() {
		return videoGridDecorationOffsetY;
	}

	/**
	 * Counts non-null images that report an attachment; 0 when no array is set.
	 */
	public int getVideoCount() {
		int videoCount = 0;
		if( mImages != null ) {
			for( EditImage img : mImages ) {
				if( img != null && img.hasAttachment() ) {
					videoCount++;
				}
			}
		}
		return videoCount;
	}

	public void setVideoGridSequentialPlay( boolean enable ) {
		isVideoGridSequentialPlay = enable;
	}

	public boolean getVideoGridSequentialPlay() {
		return isVideoGridSequentialPlay;
	}

	public int getPatternLayoutId() {
		return patternLayoutId;
	}

	public void setPatternLayoutId( int id ) {
		this.patternLayoutId = id;
	}

	public StickerItem getPatternStickerItem() {
		return patternStickerItem;
	}

	public void setPatternStickerItem( StickerItem item ) {
		this.patternStickerItem = item;
	}

	public boolean isDummyImage() {
		// A null or empty array is not dummy and returns false.
		if( mImages != null && mImages.length > 0 ) {
			return mImages[0] == null || TextUtils.isEmpty( mImages[0].path );
		}
		// Treats the set as dummy when the first image is null or has an empty or null path.
		return false;
	}

	/**
	 * A preference value other than -1 wins and is cached in the field; -1 means nothing was ever
	 * saved, so the field, 1 by default, is returned.
	 */
	public int getMemeLayoutMode() {
		int layoutMode = AppPreferences.getInstance().getMemeLayoutMode();
		if( layoutMode != -1 ) {
			memeLayoutMode = layoutMode;
			return memeLayoutMode;
		} else {
			return memeLayoutMode;
		}
	}

	/**
	 * Persists only after a value has been saved once; until then the change lives in memory, and
	 * saveMemeLayoutMode must be called to store the first value.
	 */
	public void setMemeLayoutMode( final int layoutMode ) {
		memeLayoutMode = layoutMode;
		if( isMemeLayoutEverSaved() ) {
			saveMemeLayoutMode();
		}
	}

	/**
	 * After a value has been saved the field is kept, since getMemeLayoutMode reads the preference
	 * anyway.
	 */
	public void resetMemeLayoutMode() {
		if( !isMemeLayoutEverSaved() ) {
			memeLayoutMode = 1;
		}
	}

	public void saveMemeLayoutMode() {
		AppPreferences.getInstance().setMemeLayoutMode( memeLayoutMode );
	}

	/**
	 * -1 from preferences marks that no meme layout mode has ever been stored.
	 */
	private boolean isMemeLayoutEverSaved() {
		return ( AppPreferences.getInstance().getMemeLayoutMode() != -1 );
	}

	public boolean isBgChooseImage() {
		return mIsBgChooseImage;
	}

	public void setBgChooseImage( boolean val ) {
		mIsBgChooseImage = val;
	}

	public boolean isCutOut() {
		return isCutOut;
	}

	public void setCutOut( final boolean val ) {
		isCutOut = val;
	}

	public void setChooseVideoOnSingleEdit(boolean val) {
		isChooseVideoOnSingleEdit = val;
	}

	public boolean isChooseVideoOnSingleEdit() {
		return isChooseVideoOnSingleEdit;
	}

	public boolean isSupportFBAndTwitterRatio() {
		return isSupportFBAndTwitterRatio;
	}

	public void setSupportFBAndTwitterRatio(boolean val) {
		isSupportFBAndTwitterRatio = val;
	}

	public int getImageSelectorTabIndex() {
		return mImageSelectorTabIndex;
	}

	public void setImageSelectorTabIndex(int val) {
		mImageSelectorTabIndex = val;
	}

	public int getLastFxApplyEffect() {
		return lastFxApplyEffect;
	}

	public void setLastFxApplyEffect( final int fxId ) {
		lastFxApplyEffect = fxId;
	}

	public int getLastBokehApplyEffect() {
		return lastBokehApplyEffect;
	}

	public void setLastBokehApplyEffect( final int bokehId ) {
		lastBokehApplyEffect = bokehId;
	}

	public TextItemBackgroundInfo getTextItemBackgroundInfo( int id) {
		// Returns null for an id that has never been set.
		return mTextItemBackgroundInfos.get( id );
	}

	public void setTextItemBackgroundInfo(
			int id, int index, String path, String pathSrc, boolean isRepeat, boolean isEnabled, int shapeIndex ) {
		// Replaces any earlier entry for the id with a new object, so old references keep the old
		// values.
		mTextItemBackgroundInfos.put( id, new TextItemBackgroundInfo( id, index, path, pathSrc, isRepeat, isEnabled, shapeIndex ) );
	}

	public void clearTextItemBackgroundInfo() {
		mTextItemBackgroundInfos.clear();
	}

	public String getGenericId() {
		return genericId;
	}

	public void setGenericId( String id ) {
		genericId = id;
	}

	public int getGenericIdFunc() {
		return genericIdFunc;
	}

	public void setGenericIdFunc( int funcCode ) {
		genericIdFunc = funcCode;
	}

	public String getLayoutPackageIndex() {
		AppLog.verbose( "getLayoutPackageIndex layout-id = " + layoutPackageIndex );
		// Null falls back to the default package id, so callers get a non-null result.
		if( layoutPackageIndex == null ) {
			return DEFAULT_LAYOUT_PKG_INDEX;
		}
		return layoutPackageIndex;
	}

	public void setLayoutPackageIndex( final String val ) {
		AppLog.verbose( "setLayoutPackageIndex layout-id = " + val );
		layoutPackageIndex = val;
	}

	public int getCurrentImageCount() {
		return currentImageCount;
	}

	public void setCurrentImageCount( int val ) {
		currentImageCount = val;
	}

	public String getCurrentTemplateName() {
		return currentTemplateName;
	}

	public void setCurrentTemplateName( String val ) {
		currentTemplateName = val;
	}

	public void setAddCloudPhoto() {
		addCloudPhoto = true;
	}

	public boolean hasAddCloudPhoto() {
		return addCloudPhoto;
	}

	public boolean isEnableImageSelectWithLayout() {
		boolean canShowLayoutTab = AppPrefUtils.canShowLayoutTab();

		// All four conditions must hold; the network check is last, so it is queried only when the
		// layout tab, mode and multi-select checks pass.
		return canShowLayoutTab
			&& ( AppConfig.mode == 0
			|| AppConfig.mode == EditorActivity.MODE_SINGLE )
			&& isMultiSelect()
			&& NetworkUtils.isNetworkAvailable();
	}

	public void setApplyGridTemplateDecoder( kotlin.Pair<String, com.bravonex.app.release.gridtemplate.model.GridTemplate> decoder ) {
		applyGridTemplateDecoder = decoder;
	}

	/**
	 * Returns the stored template only when StringUtils.isEqualNonNull accepts the stored id and
	 * packageId; a null decoder or other id gives null.
	 */
	public com.bravonex.app.release.gridtemplate.model.GridTemplate getGridTemplateDecoder( final String packageId ) {
		if( applyGridTemplateDecoder == null ) {
			return null;
		}

		if( StringUtils.isEqualNonNull( applyGridTemplateDecoder.getFirst(), packageId ) ) {
			return applyGridTemplateDecoder.getSecond();
		}

		return null;
	}

	public boolean isBatchProcessingMode() {
		return isBatchProcessingMode;
	}

	public void setBatchProcessingMode( final boolean value ) {
		isBatchProcessingMode = value;
	}

	public void setSelectedLayout( GridItemInfo val ) {
		AppLog.verbose( "setSelectedLayout layout-id = " + selectedLayout );
		selectedLayout = val;
	}

	public GridItemInfo getSelectedLayout() {
		AppLog.verbose("getSelectedLayout layout-id = " + selectedLayout);
		return selectedLayout;
	}

	public void setPreviewLayoutList( HashMap<Integer, ArrayList<GridItemInfo>> val ) {
		previewLayoutList = val;
	}

	public HashMap<Integer, ArrayList<GridItemInfo>> getPreviewLayoutList() {
		return previewLayoutList;
	}

	public void setNewMainPageContent( final NewMainPageContent content ) {
		newMainPageContent = content;
	}

	public NewMainPageContent getNewMainPageContent() {
		return newMainPageContent;
	}

	/**
	 * Only images with an attachment get resetEdits; plain images keep their edits.
	 */
	public void resetVideoData() {
		if( mImages == null ) {
			return;
		}

		for( EditImage img : mImages ) {
			if( img != null ) {
				if( img.hasAttachment() ) {
					img.resetEdits();
				}
			}
		}
	}

	public byte getTextHistoryItem() {
		return textHistoryItem;
	}

	public void setTextHistoryItem( final byte textHistoryItem ) {
		this.textHistoryItem = textHistoryItem;
	}

	public byte getTextStyleItemCount() {
		return textStyleItemCount;
	}

	public void setTextStyleItemCount( final byte textStyleItemCount ) {
		this.textStyleItemCount = textStyleItemCount;
	}

	public void checkHistoryTextItem( List<BaseItem> items ) {

		// Writes 2 first, so a null list or a list with no history-type text item leaves the value
		// at 2.
		setTextHistoryItem( ( byte )2 );
		if( items == null ) {
			return;
		}

		Iterator<BaseItem> iterator = items.iterator();
		while( iterator.hasNext() ) {
			BaseItem item = iterator.next();
			// The loop stops at the first history-type text item and writes 1.
			if( item instanceof TextItem ) {
				if( ( ( TextItem )item ).getItemType() == TextItemType.getHistoryType() ) {
					setTextHistoryItem( ( byte )1 );
					break;
				}
			}
		}
	}

	public void checkStyleTextItem( List<BaseItem> items ) {

		// Writes 0 first, so a null list leaves the count at 0.
		setTextStyleItemCount( ( byte )0 );
		if( items == null ) {
			return;
		}

		byte itemCount = 0;
		Iterator<BaseItem> iterator = items.iterator();
		while( iterator.hasNext() ) {
			BaseItem item = iterator.next();
			if( item instanceof TextItem ) {
				if( ( ( TextItem )item ).getItemType() == TextItemType.getStyleType() ) {
					itemCount++;
				}
			}
		}

		// Written once after the loop, so readers never see a partial count.
		setTextStyleItemCount( itemCount );
	}

	public void setGlobalFilterGroupId( final String groupId ) {
		synchronized( globalFilterLock ) {
			globalFilter.setGroupId( groupId );
		}
	}

	public void setGlobalFilterId( final int filterId ) {
		synchronized( globalFilterLock ) {
			globalFilter.setFilterId( filterId );
		}
	}

	public FilterGroupInfo getGlobalFilterGroup() {
		synchronized( globalFilterLock ) {
			// Looks up the group for the stored id; the result may be null when the manager knows
			// no such group.
			return FilterGroupManager.getInstance().findGroup( globalFilter.getGroupId() );
		}
	}

	public IFilterInfo getGlobalFilterInfo() {
		// Resolves the group through getGlobalFilterGroup, which takes the lock on its own, then
		// looks up the filter id in that group; an unknown group yields null.
		FilterGroupInfo groupInfo = getGlobalFilterGroup();
		synchronized( globalFilterLock ) {
			return groupInfo == null ? null : groupInfo.getFilterInfoById( globalFilter.getFilterId() );
		}
	}

	public void setGlobalImageProperty( final AdjustParams params ) {
		synchronized( globalFilterLock ) {
			// Stores params.copy() rather than the caller's object; a null params throws here.
			globalFilter.setImageProperty( params.copy() );
		}
	}

	public AdjustParams getGlobalImageProperty() {
		synchronized( globalFilterLock ) {
			// Returns the stored object itself, so the caller's changes go into the global filter.
			return globalFilter.getImageProperty();
		}
	}

	public void resetGlobalFilterData() {
		synchronized( globalFilterLock ) {
			globalFilter = new Filter( null, -1, new AdjustParams(), false );
		}
	}

	public void restoreFilterData( final Filter filter ) {
		// A null filter is ignored and the current filter stays.
		if( filter == null ) {
			return;
		}

		globalFilter = filter;
	}

	public Filter getGlobalFilterData() {

		// Before returning, the premium flag is recomputed from whether the group is a
		// subscription resource; with a null group id the flag keeps its last value, false after
		// reset.
		if( globalFilter != null && globalFilter.getGroupId() != null ) {
			boolean needPremium = ResourceLockUtils.isSubscriptionResource( FilterGroupManager.getInstance().
				findGroup( globalFilter.getGroupId() ) );
			globalFilter.setNeedPremium( needPremium );
		}

		// Returns the live filter object, not a copy.
		return globalFilter;
	}

	public void setupFromDraft() {
		// Stays true until reset() clears it.
		fromDraft = true;
	}

	public boolean isFromDraft() {
		return fromDraft;
	}

	public long getAppliedTemplatePid() {
		return appliedTemplatePid;
	}

	public void setAppliedTemplatePid( final long pid ) {
		appliedTemplatePid = pid;
	}
}
