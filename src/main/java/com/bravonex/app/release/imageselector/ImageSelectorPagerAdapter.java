/*
 * Supplies the pages of a ViewPager, one ImageSelectorCardFragment per media tab, in the order
 * they were added. The page title comes from each fragment's tab key and is mapped to a localized
 * label, or to the fixed name "Unsplash", then shown in upper case. Pages are appended through
 * addFragment, which also notifies the pager.
 */
package com.bravonex.app.release.imageselector;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.bravonex.app.R;

import java.util.ArrayList;
import java.util.List;

public class ImageSelectorPagerAdapter extends FragmentStatePagerAdapter {

    private Context context;
    private List<ImageSelectorCardFragment> fragments = new ArrayList<>();

    public ImageSelectorPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
        this.context = context;
    }

    public void addFragment(ImageSelectorCardFragment fragment){
        fragments.add(fragment);
        // Without this notify, the pager would keep its old page count.
        notifyDataSetChanged();
    }

    /**
     * Returns the live list. Adding to it directly skips notifyDataSetChanged.
     */
    public List<ImageSelectorCardFragment> getFragments() {
        return fragments;
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public Fragment getItem(int i) {
        return fragments.get(i);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return getTabTitle(fragments.get(position).getTab());

    }

    private String getTabTitle(String tab) {
        String title = null;
        if ("tab_all".equals(tab)) {
            title = context.getString(R.string.grid_tab_all);
        } else if ("tab_video".equals(tab)) {
            title = context.getString(R.string.grid_tab_video);
        } else if ("tab_image".equals(tab)) {
            title = context.getString(R.string.grid_tab_photo);
        } else if ("tab_unsplash".equals(tab)) {
            title = "Unsplash";
        }
        // toUpperCase with no argument follows the device's default locale.
        return title.toUpperCase();
    }
}
