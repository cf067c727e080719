/*
 * Shows a screen of HTML subscription details with clickable links and a back button that closes
 * it; launch starts it and ignores a null activity.
 */
package com.bravonex.app.release;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.bravonex.app.R;

public class SubscriptionDetailsActivity extends ParentActivity {

    public static void launch(Activity activity) {
        if (activity == null)
            return;
        activity.startActivity(new Intent(activity, SubscriptionDetailsActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscription_detail);

        bindCloseButton();
        bindDetailText();
    }

    private void bindDetailText() {
        TextView contentText = (TextView) findViewById(R.id.subscription_detail_content);
        String htmlText = getString(R.string.premium_member_subscription_detail);
        Spanned spanned;
        // Android N (API 24) and later take an explicit legacy mode; earlier versions only have
        // the single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            spanned = Html.fromHtml(htmlText, Html.FROM_HTML_MODE_LEGACY);
        } else {
            spanned = Html.fromHtml(htmlText);
        }
        contentText.setText(spanned);
        // Without LinkMovementMethod, the links in the HTML would be shown but would not respond
        // to taps.
        contentText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void bindCloseButton() {
        findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
