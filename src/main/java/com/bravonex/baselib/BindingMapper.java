/*
 * Maps data-binding layout ids and view tags to generated binding classes for this module's only
 * layout, the title bar fragment. It also lists the base adapters mapper as a dependency.
 * getDataBinder turns a resource id into a local constant, checks the root view's tag and builds
 * the binding. getLayoutId goes the other way, from a tag to a resource id.
 */
package com.bravonex.baselib;

import android.util.SparseArray;
import android.util.SparseIntArray;

import androidx.databinding.ViewDataBinding;

import com.bravonex.baselib.databinding.FragmentTitleBarBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BindingMapper extends androidx.databinding.DataBinderMapper {
  private final static int LAYOUT_FRAGMENTTITLEBAR = 1;
  /**
   * Maps a resource id to a local constant. SparseIntArray.get returns 0 for unknown ids, so 0
   * serves as "not ours" and no constant uses it.
   */
  private static final SparseIntArray layoutIds;
  
  static {
   layoutIds = new SparseIntArray(1);
   layoutIds.put(R.layout.fragment_title_bar, LAYOUT_FRAGMENTTITLEBAR);
  }

  @Override
  public ViewDataBinding getDataBinder(androidx.databinding.DataBindingComponent bindingComponent,
      android.view.View view, int layoutId) {
    // An id from another module gives 0 here, and the method then returns null.
    int localizedLayoutId = layoutIds.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
      case  LAYOUT_FRAGMENTTITLEBAR: {
        // The root view's tag must match exactly. Any other tag throws rather than binding the
        // wrong view.
        if ("layout/fragment_title_bar_0".equals(tag)) {
          return new FragmentTitleBarBindingImpl(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for fragment_title_bar is invalid. Received: " + tag);
      }
      default:
      }
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(androidx.databinding.DataBindingComponent component,
      android.view.View[] view, int layoutId) {
    // Null or empty arrays and unknown layout ids return null before the first view is read.
    if(view == null || view.length == 0 || layoutIds.get(layoutId) <= 0) {
      return null;
    }
    final Object tag = view[0].getTag();
    if(tag == null) {
      throw new RuntimeException("view must have a tag");
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    if (tag == null) {
      return 0;
    }
    // Example: "layout/fragment_title_bar_0" gives R.layout.fragment_title_bar. Any other tag, or
    // a null tag, gives 0.
    Integer tmpVal = LayoutIdMap.map.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int localId) {
    return BrIdMap.map.get(localId);
  }

  @Override
  public List<androidx.databinding.DataBinderMapper> collectDependencies() {
    ArrayList<androidx.databinding.DataBinderMapper> result = new ArrayList<>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  /**
   * Index 0, named "_all", is the only binding-resource name. Other ids give null.
   */
  private static class BrIdMap {
    final static SparseArray<String> map = new SparseArray<>(1);
    static {
      map.put(0, "_all");
    }
  }

  private static class LayoutIdMap {
    final static HashMap<String, Integer> map = new HashMap<>(1);
    static {
      map.put("layout/fragment_title_bar_0", R.layout.fragment_title_bar);
    }
  }
}
