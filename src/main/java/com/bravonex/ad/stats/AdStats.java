/*
 * Base for ad statistics. report fetches the current callback from AdCallbackManager and, if one
 * is set, passes the subclass's ad name and its toString output as the payload. With no callback,
 * nothing is sent.
 */
package com.bravonex.ad.stats;

import com.bravonex.ad.callback2.AdCallback;
import com.bravonex.ad.callback2.AdCallbackManager;

public abstract class AdStats {

    public void report(){
        AdCallback adCallback =  AdCallbackManager.getInstance().getCallback();
        if(null != adCallback){
            adCallback.onAdAction(getAdName(), toString());
        }
    }

    public abstract String getAdName();

    @Override
    public abstract String toString();
}
