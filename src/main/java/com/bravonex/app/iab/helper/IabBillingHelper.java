package com.bravonex.app.iab.helper;

import android.content.Intent;

/**
 * The older billing flow, which returns purchase results through the activity result; it handles
 * only the purchase request code.
 */
public class IabBillingHelper extends ClientBillingHelper {
    public static final int PURCHASE_REQUEST_CODE = 10001;

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return requestCode == PURCHASE_REQUEST_CODE;
    }
}
