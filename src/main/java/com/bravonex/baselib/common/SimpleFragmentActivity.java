/*
 * Hosts a single fragment that is named by class in the starting intent. start packs the class
 * name, an argument bundle and a source number as extras. onCreate builds a plain container,
 * creates the fragment with the bundle and the source added, and places it. On back, the fragment
 * may consume the press through OnBackPressListener before the activity handles it.
 */
package com.bravonex.baselib.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.bravonex.baselib.R;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

public class SimpleFragmentActivity extends FragmentActivity {
    public static final String EXTRA_FRAGMENT = "extra_fragment_class";
    public static final String EXTRA_ARGS = "extra_fragment_args";
    public static final String EXTRA_SOURCE = "extra_source";

    public interface OnBackPressListener {
        default boolean onBackPressed() {
            return false;
        }

        /** True while the screen waits for a request and should not be left. */
        default boolean isProgressVisible() {
            return false;
        }
    }

    /**
     * A null activity starts nothing.
     */
    public static void start(Activity activity, String fragmentClass, Bundle args, int source) {
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(activity, SimpleFragmentActivity.class);
        intent.putExtra(EXTRA_FRAGMENT, fragmentClass);
        intent.putExtra(EXTRA_ARGS, args);
        intent.putExtra(EXTRA_SOURCE, source);
        activity.startActivity(intent);
    }

    public static void launch(Activity activity, String fragmentClass, Bundle args, int source) {
        start(activity, fragmentClass, args, source);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        // The fixed id lets the fragment be placed in the container and found again in
        // onBackPressed.
        container.setId(R.id.baselib_fragment_container);
        setContentView(container);
        // After recreation, the fragment manager restores the fragment itself; adding a new one
        // here would stack a second copy.
        if (savedInstanceState != null) {
            return;
        }
        String name = getIntent().getStringExtra(EXTRA_FRAGMENT);
        // Without a fragment class there is nothing to show, so the activity closes.
        if (name == null) {
            finish();
            return;
        }
        Bundle args = getIntent().getBundleExtra(EXTRA_ARGS);
        if (args == null) {
            args = new Bundle();
        }
        // The source is copied into the arguments so the fragment reads it under EXTRA_SOURCE; it
        // is 0 when the intent has none.
        args.putInt(EXTRA_SOURCE, getIntent().getIntExtra(EXTRA_SOURCE, 0));
        // With the default factory, the named class needs a public no-argument constructor.
        Fragment fragment = getSupportFragmentManager().getFragmentFactory().instantiate(getClassLoader(), name);
        fragment.setArguments(args);
        getSupportFragmentManager().beginTransaction().replace(R.id.baselib_fragment_container, fragment).commit();
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.baselib_fragment_container);
        // A listener that returns true has handled the press, so the activity stays.
        if (fragment instanceof OnBackPressListener && ((OnBackPressListener) fragment).onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }
}
