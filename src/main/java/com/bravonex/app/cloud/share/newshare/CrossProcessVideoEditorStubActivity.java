/*
 * Lives only as long as the result page it opens. onCreate launches the page once; the result
 * handler broadcasts when needed and then always finishes, so the stub shows no content of its
 * own.
 */
package com.bravonex.app.cloud.share.newshare;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

/**
 * Main-process stand-in that the :videoedit process starts to show the result page: it opens NewShareActivity with
 * the extras it was given and itself as "entry". When the page closes after its ad (result 34816) it tells the
 * editor's process through adClosedAction, which VideoEditReceiver listens for.
 */
public class CrossProcessVideoEditorStubActivity extends FragmentActivity {
    public static final String adClosedAction = "com.bravonex.app.videoedit.action.AD_CLOSED";
    private static final int REQUEST_RESULT_PAGE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The null check stops a recreated stub, e.g. after rotation, from launching a second
        // result page.
        if (savedInstanceState == null) {
            Intent page = new Intent(this, NewShareActivity.class);
            if (getIntent().getExtras() != null) page.putExtras(getIntent().getExtras());
            // entry is set after the extras are copied, so it overrides any entry the caller sent.
            page.putExtra("entry", CrossProcessVideoEditorStubActivity.class.getSimpleName());
            startActivityForResult(page, REQUEST_RESULT_PAGE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_RESULT_PAGE && resultCode == 34816) {
            // setPackage limits the broadcast to this app's package, so only its own receivers, in
            // any of its processes, get it.
            sendBroadcast(new Intent(adClosedAction).setPackage(getPackageName()));
        }
        finish();
    }
}
