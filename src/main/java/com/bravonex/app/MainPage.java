package com.bravonex.app;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.bravonex.cloudlib.sns.main.MainViewPager;

/**
 * The home screen: a pager of main pages, and the entry points to every tool.
 */
public class MainPage extends AppCompatActivity {
    private MainViewPager viewPager;
    private boolean inTransition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_page);
        viewPager = findViewById(R.id.main_view_pager);
    }

    @Override
    protected void onResume() {
        super.onResume();
        inTransition = false;
    }

    /** True between a tool being opened and this screen coming back, so a second tap is ignored. */
    public boolean isInTransition() {
        return inTransition;
    }

    public boolean isClosing() {
        return isFinishing() || isDestroyed();
    }
}
