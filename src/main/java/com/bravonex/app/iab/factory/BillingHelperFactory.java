package com.bravonex.app.iab.factory;

import com.bravonex.app.iab.helper.BillingHelper;
import com.bravonex.app.iab.helper.ClientBillingHelper;

public class BillingHelperFactory {
    public BillingHelper create() {
        return new ClientBillingHelper();
    }
}
