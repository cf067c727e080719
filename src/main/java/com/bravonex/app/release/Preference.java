/*
 * Builds the settings screen from its layout and wires three rows. Two rows open their screens by
 * Intent, and the account row opens the account dialog. Whether the account row shows is decided
 * only here, from the login state at creation. A sign-in or sign-out while the screen stays open
 * therefore leaves the row as it was until the activity is created again.
 */
package com.bravonex.app.release;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.bravonex.app.R;
import com.bravonex.app.common.Eula;
import com.bravonex.app.sns.usercenter.EditAccountDialogFragment;
import com.bravonex.baselib.common.DialogUtils;
import com.bravonex.cloudlib.sns.SnsUtils;

/**
 * The settings screen opened from the profile: clean the cache, read the terms of use, and, when signed
 * in, the account screen (download or delete the account data).
 */
public class Preference extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preference);
        findViewById(R.id.pref_clean_cache).setOnClickListener(
                v -> startActivity(new Intent(this, CleanCacheActivity.class)));
        findViewById(R.id.pref_terms).setOnClickListener(v -> startActivity(new Intent(this, Eula.class)));
        View account = findViewById(R.id.pref_account);
        // GONE rather than INVISIBLE, so a signed-out user sees no empty gap where the row would
        // be.
        account.setVisibility(SnsUtils.isLoggedIn(this) ? View.VISIBLE : View.GONE);
        account.setOnClickListener(v -> DialogUtils.showDialog(getSupportFragmentManager(),
                new EditAccountDialogFragment(), EditAccountDialogFragment.class.getSimpleName()));
    }
}
