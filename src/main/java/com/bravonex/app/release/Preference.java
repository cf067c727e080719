package com.bravonex.app.release;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.bravonex.app.R;
import com.bravonex.app.common.Eula;

/**
 * The settings screen opened from the profile: clean the cache, read the terms of use.
 */
public class Preference extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preference);
        findViewById(R.id.pref_clean_cache).setOnClickListener(
                v -> startActivity(new Intent(this, CleanCacheActivity.class)));
        findViewById(R.id.pref_terms).setOnClickListener(v -> startActivity(new Intent(this, Eula.class)));
    }
}
