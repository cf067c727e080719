/*
 * Builds the slideshow panel in code: a content container above an equal-width button row, one
 * button per Tab value. A tap replaces the container's child fragment with a new instance for that
 * tab, tagged with the tab's name, so no tab keeps its state across switches. The first tab is
 * loaded only on a fresh start, because after a state restore the child manager brings its
 * fragment back itself.
 */
package com.bravonex.app.release;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.bravonex.app.R;
import com.bravonex.app.slideshow.FragmentSlideshowTemplate;
import com.bravonex.baselib.common.CommonBaseFragment;

/**
 * The slideshow's edit panel (tag "fragmentEditVideo", AppConfig.mode 6): a row of tabs over the
 * tab's list, the templates first, Time for how long each photo shows. A template in use turns
 * the transition tab off (setTabEnabled).
 */
public class FragmentEditVideo extends CommonBaseFragment {
    public enum Tab { Template, Transition, Time }

    /**
     * Indexed by Tab.ordinal() and filled in onCreateView; before that the slots are null, which
     * setTabEnabled skips.
     */
    private final Button[] tabButtons = new Button[Tab.values().length];
    private FrameLayout tabContainer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        tabContainer = new FrameLayout(getContext());
        // The generated id gives the child fragment manager a container to replace into, since the
        // view is built in code without layout ids.
        tabContainer.setId(View.generateViewId());
        root.addView(tabContainer);
        LinearLayout tabs = new LinearLayout(getContext());
        for (Tab tab : Tab.values()) {
            Button button = new Button(getContext());
            // The nested conditional ties each enum value to its label, so a new Tab value would
            // get the Time label until a case is added.
            button.setText(tab == Tab.Template ? R.string.slideshow_tab_template : tab == Tab.Transition ? R.string.slideshow_tab_transition : R.string.slideshow_tab_time);
            button.setOnClickListener(v -> showTab(tab));
            tabButtons[tab.ordinal()] = button;
            tabs.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        root.addView(tabs);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (savedInstanceState == null) showTab(Tab.Template);
    }

    public void showTab(Tab tab) {
        Fragment fragment = tab == Tab.Template ? FragmentSlideshowTemplate.newInstance(-1)
                : tab == Tab.Transition ? new FragmentVideoTransitionList() : new FragmentEditVideoPopupTime();
        // commitAllowingStateLoss lets a switch made after the state was saved go through instead
        // of throwing, though such a switch may be lost on restore.
        getChildFragmentManager().beginTransaction().replace(tabContainer.getId(), fragment, tab.name()).commitAllowingStateLoss();
    }

    public void setTabEnabled(Tab tab, boolean enabled) {
        Button button = tabButtons[tab.ordinal()];
        // A call before the view exists leaves the button state unchanged.
        if (button != null) button.setEnabled(enabled);
    }
}
