/*
 * Holds splash ad statistics as byte codes and formats them as a query-style string under a fixed
 * ad name. report is overridden to do nothing, so the inherited callback path is not taken.
 * getInstance creates one instance lazily without locking, though the public constructor also
 * allows others.
 */
package com.bravonex.ad.stats;

public class SplashAdStats extends AdStats {
    final String adName = "grid_android_splash_ad";
    static SplashAdStats instance;

    byte adSource = 0x01;
    byte requestResult = 0x03;
    byte requestFailReason = 0x00;
    byte impResult = 0x02;
    byte impFailReason = 0x00;
    byte userAction = 0x04;

    boolean enabled = false;
    public SplashAdStats(){

    }

    public static SplashAdStats getInstance(){
        if(null == instance){
            instance = new SplashAdStats();
        }
        return instance;
    }


    /**
     * The cast keeps only the low 8 bits: 200 becomes -56 and 256 becomes 0.
     */
    public void setUserAction(int action){
        userAction = (byte) action;
    }


    @Override
    public void report(){
    }

    @Override
    public String toString() {
        return "ad_source="+ adSource +
                "&req_result="+ requestResult +
                "&req_fail_reason="+ requestFailReason+
                "&imp_result="+ impResult +
                "&imp_fail_reason="+ impFailReason +
                "&user_action="+ userAction
                ;
    }

    @Override
    public String getAdName() {
        return adName;
    }
}
