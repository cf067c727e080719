/*
 * Builds sticker patterns on a PhotoView from JSON configs stored under the LocalPattern assets
 * folder. Configs are parsed with Gson into a static map keyed by pattern id. getPattern and
 * getPatterns fill that map lazily when it is empty, and loading and layout both lock it.
 * applyPattern posts the work to a PhotoHandler; fillPattern then removes decoration items, keeps
 * or replaces the cached source sticker, loads its image, and lays out copies either as a mirrored
 * grid (type 0) or at positions listed in the config (type 3). Copies receive the source sticker's
 * bitmap and report progress to the handler.
 */
package com.bravonex.app.release.pattern;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.bravonex.app.release.PhotoHandler;
import com.bravonex.app.release.PhotoView;
import com.bravonex.app.release.StickerItem;
import com.bravonex.app.release.pattern.data.PatternConfig;
import com.bravonex.app.release.pattern.data.PatternItem;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.filelog.StoragePaths;
import com.bravonex.baselib.util.AppLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class PatternManager {

 private static String TAG = PatternManager.class.getSimpleName();

  private static PatternManager instance = null;
 /**
  * Static cache of parsed configs keyed by patternId, shared by all callers and used as the lock
  * for loading and for layout.
  */
 private static Map<Integer, PatternConfig> patternCache = new HashMap<>();

 /**
  * Sticker whose copies form the current pattern; kept across fillPattern calls and released when
  * a different sticker arrives or its bitmap is missing or recycled.
  */
 private StickerItem sourceSticker = null;
 /**
  * scale and offsetY are applied to the y of custom items; at their initial 1.0 and 0.0, y is used
  * unchanged.
  */
 private float scale = 1.0f;
 private float offsetX = 0.0f;
 private float offsetY = 0.0f;

  public static PatternManager getInstance() {
    if (instance == null) {
      instance = new PatternManager();
    }
    return instance;
  }

  /**
   * Clears and rebuilds the cache while holding its lock, so fillPattern, which locks the same
   * map, does not see it half filled. A later file with the same patternId replaces an earlier
   * one, and files with empty content or a null parse are skipped.
   */
  public void loadPatterns(Context context) {
    synchronized (patternCache) {
      patternCache.clear();
      AssetManager assetManager = context.getAssets();
      Gson gson = new Gson();
      try {
        String patternPath = "LocalPattern";
        String[] files = assetManager.list(patternPath);

        for (String fileName : files) {
          if (TextUtils.isEmpty(fileName)) {
            continue;
          }
          InputStream inputStream = assetManager.open(patternPath + "/" + fileName);
          String content = StoragePaths.readString(inputStream, "utf-8");
          if (!TextUtils.isEmpty(content)) {
            PatternConfig pc = gson.fromJson(content, PatternConfig.class);
            if (pc != null) {
              patternCache.put(pc.getPatternId(), pc);
            }
          }
        }
      } catch (IOException e) {
        // An IOException from listing or reading any file stops the loop; configs parsed before it
        // stay in the cache.
        e.printStackTrace();
        AppLog.error("Exception happens when loading pattern config!!!");
      }
    }
  }

  /**
   * Loads the cache on first use and returns null for an unknown id; if loading yields nothing,
   * each call tries to load again.
   */
  public PatternConfig getPattern(int patternId) {
    if (patternCache.size() == 0){
      loadPatterns(TheApplication.getAppContext());
    }
    if (patternCache != null) {
      return patternCache.get(patternId);
    }
    return null;
  }

  /**
   * Returns a new list sorted by patternId descending, so ids 1, 5, 3 come back as 5, 3, 1; the
   * cache itself is not reordered.
   */
  public List<PatternConfig> getPatterns() {
    if (patternCache.size() == 0){
      loadPatterns(TheApplication.getAppContext());
    }
    List<PatternConfig> configs = new ArrayList<>(patternCache.values());
    Collections.sort(configs, new Comparator() {
      @Override
      public int compare(Object o1, Object o2) {
        return compareConfigs((PatternConfig)o1, (PatternConfig)o2);
      }

      public int compareConfigs(PatternConfig c1, PatternConfig c2) {
        return  Integer.compare(c2.getPatternId(),  c1.getPatternId());
      }
    });
    return configs;
  }

  /**
   * Local stickers match by path, ignoring case, and packaged ones by packageId and stickerIndex;
   * a null pair, or one local and one packaged sticker, never matches.
   */
  public static boolean isSameSticker(StickerItem s1, StickerItem s2) {
    if (s1 == null || s2 == null) {
      return false;
    }
    if (s1.isLocal && s2.isLocal && s1.localPath != null && s1.localPath.equalsIgnoreCase(s2.localPath)) {
      return true;
    } else if (!s1.isLocal && !s2.isLocal && s1.packageId == s2.packageId && s1.stickerIndex == s2.stickerIndex) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Returns silently if the view, sticker or handler is null, and the layout runs later through
   * photoHandler.post. The cache must already hold the pattern, because fillPattern does not load
   * it.
   */
  public void applyPattern(final int patternId, StickerItem sticker, final Activity activity, final PhotoView photoView, final PhotoHandler photoHandler, int progress) {
    if (photoView == null || sticker == null || photoHandler == null) {
      return;
    }

    photoHandler.post(() -> fillPattern(photoView, patternId, sticker, activity, photoHandler, progress));
  }

  private void fillPattern(PhotoView photoView, int patternId, StickerItem sticker, final Activity activity, final PhotoHandler photoHandler, int progress) {
    photoView.delDecoItems();
    synchronized (patternCache) {
      PatternConfig pc = patternCache.get(patternId);
      if (pc != null) {
        // The cached source sticker is reused only if its bitmap is present and not recycled and
        // it matches the new sticker; otherwise the old one is released before being replaced.
        if (sourceSticker == null || sourceSticker.bitmap == null || sourceSticker.bitmap.isRecycled() || !isSameSticker(sticker, sourceSticker)) {
          if (sourceSticker != null) {
            sourceSticker.release();
          }
          sourceSticker = sticker;
        }

        if (sourceSticker != null) {
          // Layout runs only if the sticker's image loads from its source.
          if (sourceSticker.loadFromSource()) {
            // Type 0 lays out a mirrored grid and type 3 the config's listed items; unknown types
            // are only logged.
            switch (pc.getType()) {
              case 0: {
                layoutGrid(pc, activity, photoView, photoHandler, progress);
                break;
              }
              case 1:
              case 2:
                // these layout types add no items
                break;
              case 3:{
                layoutCustomItems(pc, activity, photoView, photoHandler, progress);
                break;
              }
              default:
                AppLog.debug("Unknown pattern layout ID!!!");
                break;
            }
          } else {
            AppLog.debug("Failed to generate pattern sticker!!!!!");
          }
        }
      } else {
        AppLog.debug("pattern info is null!!!!!");
      }
    }
  }

  /**
   * Creates a new StickerItem that carries the source's identity, category and flip fields,
   * unselected, at the given normalized centre, scale and rotation; the source's bitmap object is
   * handed to setBitmap rather than reloaded.
   */
  private StickerItem copySticker(Activity activity, StickerItem sourceSticker, float x, float y, float scale, float rotate) {
    StickerItem s = new StickerItem(activity);

    s.stickerType = sourceSticker.stickerType;
    s.stickerIndex = sourceSticker.stickerIndex;
    s.resourceName = sourceSticker.resourceName;
    s.category = sourceSticker.category;
    s.title = sourceSticker.title;

    s.isLocal = sourceSticker.isLocal;
    s.localPath = sourceSticker.localPath;
    s.sourceName = sourceSticker.sourceName;
    s.packageId = sourceSticker.packageId;
    s.setFlipX(sourceSticker.getFlipX());
    s.setFlipY(sourceSticker.getFlipY());
    s.setSelected(false);

    s.centerX = x;
    s.centerY = y;
    s.scale = scale;
    s.setRotation(rotate);

    s.setBitmap(sourceSticker.bitmap);
    return s;
  }

  /**
   * Rows are added outward from the centre: row 0, then +i and -i, while i*(vSpacing+dy) - dy/2
   * stays at or below 0.5. With vSpacing 0.25 and dy 0.25 the step is 0.5, so i=1 gives 0.375 and
   * is kept while i=2 gives 0.875 and stops, leaving rows 0, 1 and -1.
   */
  private void layoutGrid(PatternConfig pc, Activity activity, PhotoView photoView, PhotoHandler photoHandler, int progress) {
    List<StickerItem> s = new ArrayList<>();
    // dy is the sticker height as a fraction of the view's layout height, matching the normalized
    // coordinates used for centres.
    float dy = sourceSticker.getHeight() / photoView.getLayoutParams().height;
    for (int i = 0; (i * (pc.getVSpacing() + dy) - dy / 2) <= 0.5; i++) {
      s.addAll(createRow(pc, activity, photoView, i));
      if (i != 0) {
        s.addAll(createRow(pc, activity, photoView, -i));
      }

      // Progress grows by 10 per row pass unless it is exactly 100; the parameter is a local copy,
      // so the caller's value is unchanged.
      if(progress != 100){
        progress += 10;
        photoHandler.updateProgress(progress, 0);
      }
    }

    // Stickers are added only after every row is built, each brought to front in creation order.
    for (StickerItem sticker : s) {
      photoView.addItem(sticker);
      photoView.bringItemToFront(sticker);
    }
  }

  /**
   * Places one row at normalized height 0.5 + row*(vSpacing+dy). Columns step by hSpacing+dx while
   * xs - dx/2 stays at or below 0.5, and each nonzero xs yields a mirrored pair at 0.5+xs and
   * 0.5-xs. With hSpacing 0.25 and dx 0.25 an even row takes xs 0 and 0.5, giving stickers at x
   * 0.5, 1.0 and 0.0.
   */
  private List<StickerItem> createRow(PatternConfig pc, Activity activity, PhotoView photoView, int row) {
    float dx = sourceSticker.getWidth() / photoView.getLayoutParams().width;
    float dy = sourceSticker.getHeight() / photoView.getLayoutParams().height;
    float offsetY = row * (pc.getVSpacing() + dy);
    boolean rand = pc.getRandom();
    float scale = 0.0f, rotate = 0.0f;
    List<StickerItem> itemList = new ArrayList<>();
    // Odd rows, negative ones included since -1 % 2 is -1, start shifted by offset capped at half
    // a column step; with offset 1 and step 0.5 the shift is 0.25, giving one pair at x 0.75 and
    // 0.25.
    float offsetX = (row % 2) == 0 ? 0 : Math.min(pc.getOffset(),(pc.getHSpacing() + dx) / 2);
    for (float xs = offsetX; (xs - dx / 2) <= 0.5; xs += (pc.getHSpacing() + dx)) {
      // Only a row starting at xs 0 (even rows, or odd rows when offset is 0) gets a single
      // centred sticker instead of a pair.
      if (xs == 0.0f) {
        // Without randomness every sticker uses patternSize and no rotation; with it each copy
        // draws its own scale and angle.
        scale = rand ? randomScale(pc) : pc.getPatternSize();
        rotate = rand ? randomAngle(pc) : 0.0f;
        StickerItem s0 = copySticker(activity, sourceSticker, 0.5f, 0.5f + offsetY, scale, rotate);
        itemList.add(s0);
      } else {
        scale = rand ? randomScale(pc) : pc.getPatternSize();
        rotate = rand ? randomAngle(pc) : 0.0f;
        StickerItem s1 = copySticker(activity, sourceSticker, 0.5f + xs, 0.5f + offsetY, scale, rotate);

        scale = rand ? randomScale(pc) : pc.getPatternSize();
        rotate = rand ? randomAngle(pc) : 0.0f;
        StickerItem s2 = copySticker(activity, sourceSticker, 0.5f - xs, 0.5f + offsetY, scale, rotate);

        itemList.add(s1);
        itemList.add(s2);
      }
    }

    return itemList;
  }

  /**
   * Scales patternSize by a factor uniform in [minScaleRatio, 1): patternSize 0.4 with
   * minScaleRatio 0.5 gives values in [0.2, 0.4).
   */
  private float randomScale(PatternConfig pc) {
    Random random = new Random();
    float scale = random.nextFloat() * (1.0f - pc.getMinScaleRatio()) + pc.getMinScaleRatio();
    return pc.getPatternSize() * scale;
  }

  /**
   * Returns an angle drawn uniformly from [-60, 60).
   */
  private float randomAngle(PatternConfig pc) {
    Random random = new Random();
    float angle = random.nextFloat() * 120.0f + (-60.0f);
    return angle;
  }

  /**
   * Places each configured item at its own x, y, size and angle. step splits the remaining
   * progress evenly over the items: progress 40 with 3 items gives step 20, and each item reports
   * (int)step + progress, here 60. A null item list adds nothing.
   */
  private void layoutCustomItems(PatternConfig pc, Activity activity, PhotoView photoView, PhotoHandler photoHandler, int progress) {
    List<PatternItem> items = pc.getItems();
    float step = 100;
    if(items != null) {
      step = (100 - progress) / (float) items.size();
    }
    if (items != null) {
      for (PatternItem pi : items) {
        StickerItem s = copySticker(activity, sourceSticker, pi.getPosX(), pi.getPosY() * scale - offsetY, pi.getSize(), pi.getAngle());
        photoView.addItem(s);
        photoView.bringItemToFront(s);
        photoHandler.updateProgress((int)step + progress, 0);
      }
    }
  }
}
