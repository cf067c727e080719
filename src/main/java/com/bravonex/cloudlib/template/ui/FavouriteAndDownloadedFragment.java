/*
 * Lists templates using the base setup with the swipe layout disabled and a no-favourites empty
 * message, and hands the base adapter straight to the list with no header or footer around it.
 */
package com.bravonex.cloudlib.template.ui;

import android.os.Bundle;
import android.view.View;

import com.bravonex.cloudlib.R;

public class FavouriteAndDownloadedFragment extends TemplateFragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        swipeLayout.setEnabled(false);
    }

    @Override
    protected void setupRecyclerView(View view) {
        // The empty text is set before the base setup runs, so it is in place from the first bind.
        emptyText.setText(getString(R.string.cloud_template_no_favourite_new));
        super.setupRecyclerView(view);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
