/*
 * Turns a tap on a home banner into an action on the MainPage, chosen by the banner's integer
 * type. Most actions read their payload from the banner's action content string, which can be a
 * store jump id, a URL, a JSON object, a tab id or a sticker id. Whether the banner is a
 * PromotedFeatureDetailData changes the category or source numbers passed on for types 22 and 29.
 * Web and premium-theme opens first write the banner as the launch source into the static
 * AppConfig.launchSource.
 */
package com.bravonex.app.home;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.bravonex.app.MainPage;
import com.bravonex.app.common.AppConfig;
import com.bravonex.app.newhome.model.HomeFeedRepository;
import com.bravonex.app.release.PremiumDialogManager;
import com.bravonex.app.store.ui.StoreActivity;
import com.bravonex.baselib.gridlog.PremiumPlanLog;
import com.bravonex.baselib.sns.data.response.indexfeature.BannerFeatureDetailData;
import com.bravonex.baselib.sns.data.response.indexfeature.PromotedFeatureDetailData;
import com.bravonex.baselib.sns.data.response.indexfeature.UrlData;
import com.bravonex.baselib.util.CrashlyticsUtils;
import com.bravonex.baselib.util.FeatureFlags;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

/**
 * Handle click event of banner element
 *
 */

public class BannerActionHandler {

    /**
     * rawData must be non-null, because getType is called before any check. Types with no case,
     * such as 15, 18 or 31, do nothing.
     */
    public static void handleBannerClick(final MainPage context, final BannerFeatureDetailData rawData) {
        switch (rawData.getType()) {
            // Unlike types 2 to 5, this goes straight to StoreActivity and does not pass the
            // action content as a jump id.
            case 1:
                StoreActivity.startWithPremiumSource(context, -1, 1, false,(byte) 73);
                break;
            // Types 2, 3, 4 and 5 open store tabs 0, 3, 2 and 4. For example, type 4 launches the
            // store on tab 2 with the action content as the jump id.
            case 2:
                openStore(context, rawData, 0);
                break;
            case 3:
                openStore(context, rawData, 3);
                break;
            case 4:
                openStore(context, rawData, 2);
                break;
            case 5:
                openStore(context, rawData, 4);
                break;
            case 6:
                openWebPage(context, rawData);
                break;
            case 7:
                openPremiumTheme(context, rawData);
                break;
            case 8:
                context.openCamera();
                break;
            case 9:
                context.openCameraPicture();
                break;
            case 10:
                context.loadTimelineData();
                break;
            case 11:
                context.launchBuzzMain(4);
                break;
            case 12:
                context.playBgm(rawData.getActionContent());
                break;
            case 13:
                context.openFeature(4, rawData.getActionContent());
                break;
            case 14:
                openUrlData(context, rawData);
                break;
            case 16:
                context.openFeature(101, "");
                break;
            case 17:
                context.openFeature(103, "");
                break;
            case 22:
                // A promoted banner gives category 12 and any other banner gives 32. The same
                // value is logged and passed to the dialog, so the log and the dialog agree.
                byte category = isNotPromotedFeature(rawData) ? (byte) 32 : (byte) 12;
                PremiumPlanLog.logCategory(category, (byte) 99, (byte) 99);
                // After a successful subscription, the home feed repository is refreshed. The two
                // dismiss callbacks do nothing.
                context.showPremiumDialog(category, (byte) 99, "",
                        new PremiumDialogManager.PremiumDialogListener() {
                            @Override
                            public void OnSubScribeSuccess() {
                                HomeFeedRepository.INSTANCE.refresh();
                            }
                            @Override
                            public void onDialogDismiss() {

                            }

                            @Override
                            public void onSubscribeSuccessDialogDismiss() {

                            }
                        });
                break;
            case 24:
                BannerActionHandler.openUrlInBrowser(context, rawData.getActionContent());
                break;
            case 28:
                context.navigateToTab(false);
                break;
            case 29:
                // The action content must parse as an int. Null or non-numeric text throws
                // NumberFormatException, which is swallowed, so nothing happens. For example, "5"
                // on a plain banner opens tab 5 with source 28, and on a promoted banner with
                // source 29.
                String para = rawData.getActionContent();
                try{
                    int tabId = Integer.parseInt(para);
                    context.navigateToTabWithId(tabId, isNotPromotedFeature(rawData) ? 28 : 29);
                }catch(Exception e){}
                break;
            case 32:
                context.navigateToBuzzTab(false);
                break;
            case 33:
                // Same parsing rule as type 29: a sticker id that is not numeric makes the click a
                // silent no-op.
                String hotStickerId = rawData.getActionContent();
                try{
                    int tabId = Integer.parseInt(hotStickerId);
                    context.showHotSticker(tabId);
                }catch(Exception e){}
                break;
            case 30:
                context.showHomeDialog(3,0);
                break;
        }
    }

    /**
     * Returns true for every banner that is not a PromotedFeatureDetailData instance, including
     * subclasses of the base data class.
     */
    private static boolean isNotPromotedFeature(BannerFeatureDetailData data) {
        return !(data instanceof PromotedFeatureDetailData);
    }

    /**
     * Builds a store launch from the main page with entry type 4 and premium source 73, jumping to
     * the item named by the action content. A null banner launches nothing.
     */
    private static void openStore(final MainPage context, final BannerFeatureDetailData rawData, int storeTab) {
        if (rawData == null) {
            return;
        }
        new StoreActivity.StoreIntentBuilder(context)
                .setTab(storeTab)
                .setEntryType(4)
                .setStartFromMain(true)
                .setJumpId(rawData.getActionContent())
                .setPremiumSource((byte)73)
                .launch();
    }

    private static void openWebPage(final MainPage context, final BannerFeatureDetailData rawData) {
            if (context == null || rawData == null) {
                return;
            }
            // The launch source is set before the page opens, so anything that reads
            // AppConfig.launchSource during the open sees the banner as the source.
            AppConfig.launchSource = AppConfig.LAUNCH_SOURCE_BANNER;
            context.openWebPage(rawData.getActionContent());
    }

    /**
     * The action content is parsed as JSON into UrlData on the IO scheduler, and its intent is
     * started on the main thread. Null or empty content skips the work entirely. Malformed JSON
     * ends in onError, which ignores it, so the tap has no visible effect.
     */
    private static void openUrlData(final MainPage context, final BannerFeatureDetailData rawData) {
        if (rawData != null && !TextUtils.isEmpty(rawData.getActionContent())) {
            Observable.just(rawData.getActionContent()).subscribeOn(Schedulers.io()).map(new Function<String, Object>() {
                @Override
                public Object apply(String json) throws Exception {
                    return new Gson().fromJson(json, UrlData.class);
                }
            }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Object>() {
                @Override
                public void onSubscribe(Disposable d) {

                }

                @Override
                public void onNext(Object o) {
                    // Only a successfully parsed UrlData starts an intent.
                    if ( o instanceof UrlData ) {
                        UrlData urlData = (UrlData) o;
                        urlData.startIntent(context);
                    }
                }

                @Override
                public void onError(Throwable e) {

                }

                @Override
                public void onComplete() {
                }
            });
        }
    }

    private static void openPremiumTheme(final MainPage context, final BannerFeatureDetailData rawData) {
        if (context == null || rawData == null) {
            return;
        }
        AppConfig.launchSource = AppConfig.LAUNCH_SOURCE_BANNER;
        // With the flag on, the premium market opens with source 5, the action content and the
        // banner's tab. With it off, banner id 24 or 25 picks a fixed theme name for openWebPage,
        // and any other id passes an empty string.
        if (FeatureFlags.isEnabled()) {
            context.openPremiumMarket((byte)5, rawData.getActionContent(), rawData.getTab());
        } else {
            String actionString = "";
            if (rawData.getId() == 24) {
                actionString = "rosegold";
            } else if (rawData.getId() == 25) {
                actionString = "vivid";
            }
            context.openWebPage(actionString);
        }
    }

    /**
     * Opens the URL with a VIEW intent, skipping null or empty URLs. A failure to start the
     * activity, for example when no app can handle the URI, is logged to Crashlytics instead of
     * crashing.
     */
    public static void openUrlInBrowser(Activity activity, String url) {
        if (!TextUtils.isEmpty(url)) {
            Intent intent = new Intent();
            intent.setAction("android.intent.action.VIEW");
            intent.setData(Uri.parse(url));
            try {
                activity.startActivity(intent);
            } catch (Exception exception) {
                CrashlyticsUtils.logException(exception);
            }
        }
    }
}
