/*
 * Backs a ViewPager with one FilterPage per filter group, skipping store-entry groups, so page
 * indices can differ from indices into groupInfos. Pages are built eagerly in setGroups and kept
 * in a list. instantiateItem attaches the stored page, and that page object is its own key.
 * Because getItemPosition always returns POSITION_NONE, every notifyDataSetChanged makes the pager
 * rebuild all pages from the list, which is how replacePage swaps one in. Group lookups search the
 * pages, never groupInfos.
 */
package com.bravonex.app.videoedit.filter.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.bravonex.imagelib.filter.filterinfo.IFilterInfo;
import com.bravonex.imagelib.resources.filter.FilterGroupInfo;

import java.util.ArrayList;
import java.util.List;

public class FilterPagerAdapter extends PagerAdapter {

    private List<FilterGroupInfo> groupInfos;
    private List<FilterPage> pages;
    private Context context;

    public FilterPagerAdapter(Context context, List<FilterGroupInfo> groupInfoList, FilterAdapter.FilterViewListener listener) {
        this.context = context;
        setGroups(groupInfoList, listener);
    }

    @Override
    public int getCount() {
        return pages == null ? 0 : pages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * Returns the page itself as the key, which matches the identity check in isViewFromObject.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        container.addView(pages.get(position));
        return pages.get(position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    /**
     * Forces the ViewPager to drop and re-instantiate every page on each notify, so a page
     * replaced in the list is actually shown.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    /**
     * Finds the page by group id and builds a fresh page with the new group and listener. A group
     * with no page is ignored.
     */
    public void replacePage(FilterGroupInfo newGroup, FilterAdapter.FilterViewListener listener) {
        int position = indexOf(newGroup);
        if (position != -1 && pages != null && position < pages.size()) {
            pages.set(position, new FilterPage(context, newGroup, listener));
            notifyDataSetChanged();
        }
    }

    /**
     * Rebuilds all pages from scratch, reusing the list object. A null list leaves the pager
     * empty. Store entries get no page.
     */
    public void setGroups(List<FilterGroupInfo> groupInfos, FilterAdapter.FilterViewListener listener) {
        if (pages == null) {
            pages = new ArrayList<>();
        }
        pages.clear();
        this.groupInfos = groupInfos;
        if (groupInfos != null) {
            for (FilterGroupInfo groupInfo : groupInfos) {
                if (!groupInfo.isStoreEntry()) {
                    pages.add(new FilterPage(context, groupInfo, listener));
                }
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Takes the group from the page itself, since store entries make groupInfos indices differ.
        FilterGroupInfo groupInfo = pages == null ? null : pages.get(position).getFilterGroupInfo();
        if (groupInfo == null) {
            return super.getPageTitle(position);
        } else {
            return groupInfo.getNameText(context);
        }
    }


    /**
     * Matches pages by the id field using equals, ignoring any null ids. Only the first matching
     * page scrolls to and selects the filter.
     */
    public void selectFilter(FilterGroupInfo filterGroupInfo, IFilterInfo filterInfo) {
        if (pages == null) {
            return;
        }
        for (FilterPage page : pages) {
            FilterGroupInfo groupInfo = page.getFilterGroupInfo();
            if (groupInfo != null &&
                    groupInfo.id != null &&
                    filterGroupInfo != null &&
                    filterGroupInfo.id != null &&
                    groupInfo.id.equals(filterGroupInfo.id)) {
                page.scrollToFilter(filterInfo);
                return;
            }
        }
    }

    public void clearSelection() {
        if (pages == null) {
            return;
        }
        for (FilterPage page : pages) {
            page.clearSelection();
        }
    }

    /**
     * Compares getId values with ==. It returns the page index, not the index in groupInfos, so
     * the result can be used directly with pages.
     */
    public int indexOf(FilterGroupInfo groupInfo) {
        if (groupInfo == null) {
            return -1;
        }
        if (pages != null) {
            for (int i = 0; i < pages.size(); i++) {
                FilterGroupInfo g = pages.get(i).getFilterGroupInfo();
                if (g.getId() == groupInfo.getId()) {
                    return i;
                }
            }
        }
        return -1;
    }


    /**
     * -1 is treated as "no group" and returns null without searching.
     */
    public FilterGroupInfo findGroupById(int groupId) {
        if (groupId == -1) {
            return null;
        }
        if (pages != null) {
            for (int i = 0; i < pages.size(); i++) {
                FilterGroupInfo g = pages.get(i).getFilterGroupInfo();
                if (groupId == g.getId()) {
                    return g;
                }
            }
        }
        return null;
    }

    public FilterGroupInfo findGroupByName(String pkgName) {
        if (TextUtils.isEmpty(pkgName)) {
            return null;
        }
        if (pages != null) {
            for (int i = 0; i < pages.size(); i++) {
                FilterGroupInfo g = pages.get(i).getFilterGroupInfo();
                if (pkgName.equals(g.getPkgName())) {
                    return g;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first page whose group reports itself as local, or null when none does.
     */
    public FilterGroupInfo findLocalGroup() {
        if (pages != null) {
            for (int i = 0; i < pages.size(); i++) {
                FilterGroupInfo g = pages.get(i).getFilterGroupInfo();
                if (g.isLocal()) {
                    return g;
                }
            }
        }
        return null;
    }


}
