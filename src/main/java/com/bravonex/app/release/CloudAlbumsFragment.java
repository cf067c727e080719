/*
 * Supplies the cloud album screen's own layout to the inherited image-selector logic, then hooks
 * its title and cancel views to the superclass's shared click listener.
 */
package com.bravonex.app.release;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravonex.app.R;

public class CloudAlbumsFragment extends ImageSelectorFragmentCloud {

    View titleView;
    View cancelView;

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {

        // Inflated with a null root, so the layout's root layout attributes are not applied.
        View frameLayout = inflater.inflate(R.layout.fragment_cloud_albums,
                null);

        initViews(frameLayout);

        return frameLayout;
    }

    @Override
    protected void initViews(View view) {
        super.initViews(view);
        titleView = view.findViewById(R.id.fragment_cloud_title);
        cancelView = view.findViewById(R.id.fragment_cloud_cancel);
        titleView.setOnClickListener(clickListener);
        cancelView.setOnClickListener(clickListener);
    }

}
