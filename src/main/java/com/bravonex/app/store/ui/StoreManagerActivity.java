/*
 * Starts the manager screen with a flag telling whether it was opened from MainPage, hosts
 * StoreManagerFragment, and finishes when that fragment's back callback fires.
 */
package com.bravonex.app.store.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.bravonex.app.MainPage;
import com.bravonex.app.R;
import com.bravonex.app.iab.cache.PurchasePresenter;

/**
 * Manages the downloaded materials (StoreManagerFragment). Opened from the profile screen; when it
 * was opened from the home screen it leads back there.
 */
public class StoreManagerActivity extends GPPayActivity implements StoreManagerFragment.BackListener {
    public static final String EXTRA_FROM_MAIN = "extra_from_main_page";

    public static void launch(Context context) {
        Intent intent = new Intent(context, StoreManagerActivity.class);
        // isFromMainPage reads this back, defaulting to false.
        intent.putExtra(EXTRA_FROM_MAIN, context instanceof MainPage);
        // Starting an activity from a context that is not an activity, such as the application,
        // needs a new task.
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_manager);
        // On recreation the fragment manager restores the fragment itself, so it is added only the
        // first time.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.store_manager_container, StoreManagerFragment.newInstance(this))
                    .commitAllowingStateLoss();
        }
    }

    public boolean isFromMainPage() {
        return getIntent().getBooleanExtra(EXTRA_FROM_MAIN, false);
    }

    public PurchasePresenter getPurchaseHelper() {
        return getIabHelper();
    }

    @Override
    public void onBack() {
        finish();
    }
}
