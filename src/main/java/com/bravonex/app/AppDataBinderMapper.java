/*
 * Maps this module's layout resources to their generated binding classes for the Android data
 * binding framework. A static SparseIntArray turns each R.layout id into a small internal
 * constant. getDataBinder switches on that constant, checks the root view's tag string and
 * constructs the matching binding. getLayoutId goes the other way, from a tag string to the
 * R.layout id, through a HashMap of the same fifteen tags, so the two tables and the switch must
 * stay in step. Unregistered layouts yield null or 0, and collectDependencies supplies two further
 * mappers.
 */
package com.bravonex.app;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.library.baseAdapters.DataBinderMapperImpl;

import com.bravonex.app.databinding.VideoEditBinding;
import com.bravonex.app.databinding.VideoEditBindingImpl;
import com.bravonex.app.databinding.BgmTimeControlBindingImpl;
import com.bravonex.app.databinding.EditTextBinding;
import com.bravonex.app.databinding.ResultAdCardLiteBinding;
import com.bravonex.app.databinding.SpeedControlBinding;
import com.bravonex.app.databinding.TimeThumbBinding;
import com.bravonex.app.databinding.VideoThumbBinding;
import com.bravonex.app.databinding.LoadingBinding;
import com.bravonex.app.databinding.LoadingStubBinding;
import com.bravonex.app.databinding.NativeBannerBinding;
import com.bravonex.app.databinding.NativeBannerLargeBinding;
import com.bravonex.app.databinding.AdLightContentBinding;
import com.bravonex.app.databinding.NativeAdLargeBinding;
import com.bravonex.app.databinding.SplashAdBinding;

import com.bravonex.baselib.BindingMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AppDataBinderMapper extends DataBinderMapper {
  /**
   * These internal constants are the case labels of the switch in getDataBinder. Each must be
   * positive and distinct, because SparseIntArray.get returns 0 for an absent key and 0 is read as
   * "not handled here". The values are not contiguous, which does no harm since they are only
   * compared for equality.
   */
  final static int LAYOUT_ACTIVITYMAINPROCESSDIALOG = 1;

  final static int LAYOUT_CLOUDLIBNATIVEBANNERADMOBADLIGHT = 2;

  final static int LAYOUT_CLOUDLIBNATIVEBANNERADMOBADLIGHTLARGE = 3;

  final static int LAYOUT_CLOUDLIBNATIVEBANNERLIGHT = 4;

  final static int LAYOUT_CLOUDLIBNATIVEBANNERLIGHTLARGE = 5;

  final static int LAYOUT_SAVEDIALOGADVIEWLAYOUT = 18;

  final static int LAYOUT_VIDEOEDITSPEEDFRAGMENT = 21;

  final static int LAYOUT_VIDEOEDITTIMELINEFRAGMENT = 22;

  final static int LAYOUT_VIDEOTHUMBITEM = 23;

  final static int LAYOUT_VIDEOEDITPROGRESSBAR = 24;

  final static int LAYOUT_SPLASHAD = 25;

  final static int LAYOUT_FRAGMENTTEXTEDIT = 7;

  final static int LAYOUT_FRAGMENTVIDEOPOPUPBGM = 10;

  final static int LAYOUT_FRAGMENTVIDEOEDITTRIMMER = 9;

  final static int LAYOUT_VIDEOEDITACTIVITY = 19;

  /**
   * Capacity 15 equals the number of put calls in the static block below; keys are R.layout ids
   * and values are the constants above.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(15);

  static {
    // Every layout registered here also needs a case in getDataBinder and a tag entry in
    // InnerLayoutIdLookup, otherwise it ends in null from getDataBinder or 0 from getLayoutId.
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.video_edit_activity, LAYOUT_VIDEOEDITACTIVITY);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_video_edit_trimmer, LAYOUT_FRAGMENTVIDEOEDITTRIMMER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_video_popup_bgm, LAYOUT_FRAGMENTVIDEOPOPUPBGM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_text_edit, LAYOUT_FRAGMENTTEXTEDIT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_main_process_dialog, LAYOUT_ACTIVITYMAINPROCESSDIALOG);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.cloudlib_native_banner_admob_ad_light, LAYOUT_CLOUDLIBNATIVEBANNERADMOBADLIGHT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.cloudlib_native_banner_admob_ad_light_large, LAYOUT_CLOUDLIBNATIVEBANNERADMOBADLIGHTLARGE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.cloudlib_native_banner_light, LAYOUT_CLOUDLIBNATIVEBANNERLIGHT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.cloudlib_native_banner_light_large, LAYOUT_CLOUDLIBNATIVEBANNERLIGHTLARGE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.save_dialog_ad_view_layout, LAYOUT_SAVEDIALOGADVIEWLAYOUT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.video_edit_speed_fragment, LAYOUT_VIDEOEDITSPEEDFRAGMENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.video_edit_time_line_fragment, LAYOUT_VIDEOEDITTIMELINEFRAGMENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.video_thumb_item, LAYOUT_VIDEOTHUMBITEM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.videoedit_progressbar, LAYOUT_VIDEOEDITPROGRESSBAR);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.splash_ad, LAYOUT_SPLASHAD);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
    // An unregistered layoutId gives 0 here, so all tag checks are skipped and the method returns
    // null.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      // The root view's tag is required before any binding is built, and a missing tag is treated
      // as an error rather than a null result.
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_SPLASHAD: {
          // Only the exact literal with the _0 suffix is accepted. equals is called on the
          // literal, so any other tag value, including one that is not a String, ends in the
          // IllegalArgumentException below. Example: a view inflated from splash_ad that carries
          // "layout/splash_ad_0" yields a new SplashAdBinding.
          if ("layout/splash_ad_0".equals(tag)) {
            return new SplashAdBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for splash_ad is invalid. Received: " + tag);
        }
        case  LAYOUT_VIDEOEDITACTIVITY: {
          if ("layout/video_edit_activity_0".equals(tag)) {
            return new VideoEditBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for video_edit_activity is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTVIDEOEDITTRIMMER: {
          if ("layout/fragment_video_edit_trimmer_0".equals(tag)) {
            return new VideoEditBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for fragment_video_edit_trimmer is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTVIDEOPOPUPBGM: {
          if ("layout/fragment_video_popup_bgm_0".equals(tag)) {
            return new BgmTimeControlBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for fragment_video_popup_bgm is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTTEXTEDIT: {
          if ("layout/fragment_text_edit_0".equals(tag)) {
            return new EditTextBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for fragment_text_edit is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYMAINPROCESSDIALOG: {
          if ("layout/activity_main_process_dialog_0".equals(tag)) {
            return new LoadingStubBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for activity_main_process_dialog is invalid. Received: " + tag);
        }
        case  LAYOUT_CLOUDLIBNATIVEBANNERADMOBADLIGHT: {
          if ("layout/cloudlib_native_banner_admob_ad_light_0".equals(tag)) {
            return new NativeBannerBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for cloudlib_native_banner_admob_ad_light is invalid. Received: " + tag);
        }
        case  LAYOUT_CLOUDLIBNATIVEBANNERADMOBADLIGHTLARGE: {
          if ("layout/cloudlib_native_banner_admob_ad_light_large_0".equals(tag)) {
            return new NativeBannerLargeBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for cloudlib_native_banner_admob_ad_light_large is invalid. Received: " + tag);
        }
        case  LAYOUT_CLOUDLIBNATIVEBANNERLIGHT: {
          if ("layout/cloudlib_native_banner_light_0".equals(tag)) {
            return new AdLightContentBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for cloudlib_native_banner_light is invalid. Received: " + tag);
        }
        case  LAYOUT_CLOUDLIBNATIVEBANNERLIGHTLARGE: {
          if ("layout/cloudlib_native_banner_light_large_0".equals(tag)) {
            return new NativeAdLargeBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for cloudlib_native_banner_light_large is invalid. Received: " + tag);
        }
        case  LAYOUT_SAVEDIALOGADVIEWLAYOUT: {
          if ("layout/save_dialog_ad_view_layout_0".equals(tag)) {
            return new ResultAdCardLiteBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for save_dialog_ad_view_layout is invalid. Received: " + tag);
        }
        case  LAYOUT_VIDEOEDITSPEEDFRAGMENT: {
          if ("layout/video_edit_speed_fragment_0".equals(tag)) {
            return new SpeedControlBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for video_edit_speed_fragment is invalid. Received: " + tag);
        }
        case  LAYOUT_VIDEOEDITTIMELINEFRAGMENT: {
          if ("layout/video_edit_time_line_fragment_0".equals(tag)) {
            return new TimeThumbBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for video_edit_time_line_fragment is invalid. Received: " + tag);
        }
        case  LAYOUT_VIDEOTHUMBITEM: {
          if ("layout/video_thumb_item_0".equals(tag)) {
            return new VideoThumbBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for video_thumb_item is invalid. Received: " + tag);
        }
        case  LAYOUT_VIDEOEDITPROGRESSBAR: {
          if ("layout/videoedit_progressbar_0".equals(tag)) {
            return new LoadingBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for videoedit_progressbar is invalid. Received: " + tag);
        }
      }
    }
    // Reached for layout ids absent from INTERNAL_LAYOUT_ID_LOOKUP, and also if a registered
    // constant had no case, so callers get null instead of an exception.
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
    // A null or empty array returns null before any lookup, so views[0] below always exists.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    // For a registered layout, the first view's tag is still required, but this overload builds no
    // binding from several root views: whenever it does not throw, it returns null.
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    // A null tag maps to 0, the same value returned for an unknown tag, so callers test for 0
    // rather than null.
    if (tag == null) {
      return 0;
    }
    // Example: "layout/splash_ad_0" resolves to R.layout.splash_ad, while "layout/splash_ad_1" is
    // absent, so tmpVal is null and the result is 0.
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // Only id 0 is registered, and it resolves to "_all"; SparseArray.get returns null for any
    // other id.
    return InnerBrLookup.sKeys.get(localId);
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    // Capacity 2 matches the two mappers added below.
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(2);
    // The framework also consults the mappers returned here, which lets layouts and ids not
    // registered in this class be resolved by them.
    result.add(new DataBinderMapperImpl());
    result.add(new BindingMapper());
    return result;
  }

  private static class InnerBrLookup {
    /**
     * Capacity 1 matches the single entry, which backs convertBrIdToString.
     */
    static final SparseArray<String> sKeys = new SparseArray<String>(1);

    static {
      sKeys.put(0, "_all");
    }
  }

  private static class InnerLayoutIdLookup {
    /**
     * Sized for the 15 layouts registered in INTERNAL_LAYOUT_ID_LOOKUP.
     */
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(15);

    static {
      // Keys mirror the tag literals checked in getDataBinder, and values are the keys of
      // INTERNAL_LAYOUT_ID_LOOKUP, so a tag resolved here leads back to the same case; editing one
      // table without the other breaks that pairing.
      sKeys.put("layout/video_edit_activity_0", R.layout.video_edit_activity);
      sKeys.put("layout/fragment_video_edit_trimmer_0", R.layout.fragment_video_edit_trimmer);
      sKeys.put("layout/fragment_video_popup_bgm_0", R.layout.fragment_video_popup_bgm);
      sKeys.put("layout/fragment_text_edit_0", R.layout.fragment_text_edit);
      sKeys.put("layout/activity_main_process_dialog_0", R.layout.activity_main_process_dialog);
      sKeys.put("layout/cloudlib_native_banner_admob_ad_light_0", R.layout.cloudlib_native_banner_admob_ad_light);
      sKeys.put("layout/cloudlib_native_banner_admob_ad_light_large_0", R.layout.cloudlib_native_banner_admob_ad_light_large);
      sKeys.put("layout/cloudlib_native_banner_light_0", R.layout.cloudlib_native_banner_light);
      sKeys.put("layout/cloudlib_native_banner_light_large_0", R.layout.cloudlib_native_banner_light_large);
      sKeys.put("layout/save_dialog_ad_view_layout_0", R.layout.save_dialog_ad_view_layout);
      sKeys.put("layout/video_edit_speed_fragment_0", R.layout.video_edit_speed_fragment);
      sKeys.put("layout/video_edit_time_line_fragment_0", R.layout.video_edit_time_line_fragment);
      sKeys.put("layout/video_thumb_item_0", R.layout.video_thumb_item);
      sKeys.put("layout/videoedit_progressbar_0", R.layout.videoedit_progressbar);
      sKeys.put("layout/splash_ad_0", R.layout.splash_ad);
    }
  }
}
