/*
 * Shows a screen crediting the music sources, with a toolbar whose up arrow closes it. Three text
 * views each display an underlined URL and open a URL in an outside viewer when tapped. The shown
 * text and the opened URL are set separately for each view.
 */
package com.bravonex.app.release;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bravonex.app.R;

public class MusicAcknowledgeActivity extends AppCompatActivity {
    /**
     * URLs opened by the three click handlers; the archive and author entries point at the same
     * site.
     */
    private final String archiveUrl = "http://freemusicarchive.org/";
    private final String licenseUrl = "https://creativecommons.org/";
    private final String authorUrl = "http://freemusicarchive.org/";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music_acknowledge);
        // The toolbar id comes from the cloudlib module's resource class, so the inflated layout
        // must contain a view with that id.
        Toolbar toolbar = (Toolbar) findViewById(com.bravonex.cloudlib.R.id.toolbar);
        setSupportActionBar(toolbar);
        // Guarded because getSupportActionBar can return null; the up arrow enabled here is
        // handled in onOptionsItemSelected.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.setting_acknowledge);
        }
        TextView archiveView = (TextView) findViewById(R.id.dec_archive);
        // The underline tag only makes the text look like a link; navigation comes from the click
        // listener, not from link spans.
        String str = "<u>" + "http://freemusicarchive.org/" + "</u>";
        archiveView.setText(Html.fromHtml(str));
        archiveView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A plain ACTION_VIEW intent lets any installed app that handles the URL scheme
                // open it.
                Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse(archiveUrl));
                startActivity(viewIntent);
            }
        });
        TextView licenseView = (TextView) findViewById(R.id.dec_license);
        str = "<u>" + licenseUrl + "</u>";
        licenseView.setText(Html.fromHtml(str));
        licenseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse(licenseUrl));
                startActivity(viewIntent);
            }
        });
        TextView authorView = (TextView) findViewById(R.id.dec_author);
        str = "<u>" + "http://freemusicarchive.org/" + "</u>";
        authorView.setText(Html.fromHtml(str));
        authorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse(authorUrl));
                startActivity(viewIntent);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home id is the up arrow enabled in onCreate; finishing consumes the event, and other
        // items go to the default handling.
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
