/*
 * Builds a share card that shows up to four installed sharing targets plus a "more" entry, and
 * sends the item held in a NewShareInfoItem to the app the user taps. The constructor picks one
 * ordered package list by mobile country code (or, failing that, by locale country) and by a
 * stored preference value. It filters that list against installed or resolvable apps and fills
 * shareItems. bindView then lays those items out in a row and wires each tap to shareToApp, which
 * routes the entry to an intent builder and a launcher; some launchers first run a media scan
 * through the shared mediaScanner field. The "more" entry opens ShareDialog, which lists every
 * activity that accepts the share intent.
 */
package com.bravonex.app.cloud.share.newshare.adcard;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.Telephony;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.os.LocaleListCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravonex.app.R;
import com.bravonex.app.cloud.share.newshare.NewShareActivity;
import com.bravonex.app.cloud.share.newshare.NewShareInfoItem;
import com.bravonex.app.cloud.share.newshare.ShareStats;
import com.bravonex.app.common.utils.DensityUtils;
import com.bravonex.app.infoc.gridplus.GridNewResultPage;
import com.bravonex.baselib.AppUtilsKtKt;
import com.bravonex.baselib.common.BaseViewHolder;
import com.bravonex.baselib.common.DialogUtils;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.hlistview.AbsHListView;
import com.bravonex.baselib.ui.dialog.BaseDialog;
import com.bravonex.baselib.util.AppLog;
import com.bravonex.baselib.util.AppPrefUtils;
import com.bravonex.baselib.util.MccUtils;
import com.bravonex.cloudlib.common.CloudConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Acts both as a list card (ShareCardItem) and as a listener for share-item selection. Its state
 * is built once in the constructor, and bindView may be called repeatedly to redraw it.
 */
public class ShareCard implements ResultPageController.OnShareItemSelectedListener, ShareCardItem {

    /**
     * Each share table has three rows, indexed by regionType (0, 1 or 2), and each row lists
     * package ids in display order. Besides real packages, rows may hold the pseudo ids "MMS",
     * "com.instagram.android_story" and "com.tencent.mm_friends", which the constructor and
     * shareToApp treat specially. Since the constructor stops after four accepted apps, only the
     * first few installed entries of a row are ever shown.
     */
    private static final String[][] shareAppsMcc724 = new String[][]{
            {
                    "com.instagram.android",
                    "com.whatsapp",
                    "com.facebook.lite",
                    "com.facebook.orca",

                    "com.google.android.gm",

                    "com.snapchat.android",
                    "MMS"
            },

            {
                    "com.whatsapp",
                    "com.instagram.android",
                    "com.google.android.gm",
                    "jp.naver.line.android",
                    "MMS",
                    "com.facebook.orca",
                    "com.snapchat.android",
                    "com.viber.voip",
                    "com.twitter.android",
                    "com.facebook.lite",
                    "com.bbm",
                    "com.tencent.mobileqq",
                    "com.tencent.mm"
            },

            {
                    "com.whatsapp",
                    "com.instagram.android_story",
                    "com.facebook.orca",
                    "com.instagram.android",

                    "jp.naver.line.android",
                    "com.google.android.gm",
                    "MMS",
                    "com.snapchat.android",
                    "com.viber.voip",
                    "com.twitter.android",
                    "com.facebook.lite",
                    "com.bbm",
                    "com.tencent.mobileqq",
                    "com.tencent.mm"
            }
    };

    /**
     * Selected for country code 515 or locale country "PH"; row choice follows regionType as with
     * every table.
     */
    private static final String[][] shareAppsMcc515 = new String[][]{
            {
                    "com.instagram.android",
                    "com.whatsapp",
                    "com.facebook.lite",
                    "com.facebook.orca",
                    "com.snapchat.android",

                    "com.viber.voip",
                    "com.google.android.gm",
                    "MMS"
            },

            {
                    "com.instagram.android",
                    "com.whatsapp",
                    "com.viber.voip",
                    "com.google.android.gm",
                    "MMS",
                    "com.snapchat.android",
                    "com.facebook.orca",
                    "jp.naver.line.android",
                    "com.twitter.android",
                    "com.facebook.lite",
                    "com.bbm",
                    "com.tencent.mobileqq",
                    "com.tencent.mm"
            },

            {
                    "com.whatsapp",
                    "com.instagram.android_story",
                    "com.facebook.orca",
                    "com.viber.voip",
                    "com.instagram.android",
                    "com.google.android.gm",
                    "MMS",
                    "com.snapchat.android",
                    "jp.naver.line.android",
                    "com.twitter.android",
                    "com.facebook.lite",
                    "com.bbm",
                    "com.tencent.mobileqq",
                    "com.tencent.mm"
            }
    };

    /**
     * Selected for country code 510 or locale country "ID". Row 0 is the only row here that
     * contains "com.path".
     */
    private static final String[][] shareAppsMcc510 = new String[][]{
            {
                    "com.instagram.android",
                    "com.whatsapp",
                    "com.facebook.lite",
                    "com.bbm",
                    "jp.naver.line.android",
                    "com.facebook.orca",
                    "com.path",
                    "MMS"
            },

            {
                    "com.whatsapp",
                    "com.instagram.android",
                    "jp.naver.line.android",
                    "com.google.android.gm",

                    "MMS",
                    "com.facebook.orca",
                    "com.snapchat.android",
                    "com.viber.voip",
                    "com.twitter.android",
                    "com.facebook.lite",
                    "com.bbm",
                    "com.tencent.mobileqq",
                    "com.tencent.mm"
            },

            {
                    "com.whatsapp",
                    "com.instagram.android_story",
                    "com.facebook.orca",
                    "com.instagram.android",

                    "jp.naver.line.android",

                    "com.google.android.gm",
                    "MMS",
                    "com.snapchat.android",
                    "com.viber.voip",
                    "com.twitter.android",
                    "com.facebook.lite",
                    "com.bbm",
                    "com.tencent.mobileqq",
                    "com.tencent.mm"
            }
    };

    /**
     * Selected for country code 466 or locale country "TW". Duplicate entries in a row are each
     * processed again, but the four-item cap usually stops the loop before repeats are reached.
     */
    private static final String[][] shareAppsMcc466 = new String[][]{
            {
                    "com.instagram.android",
                    "com.whatsapp",
                    "com.facebook.lite",
                    "jp.naver.line.android",
                    "com.facebook.orca",

                    "com.google.android.gm",
                    "com.tencent.mm",
                    "MMS"
            },

            {
                    "com.instagram.android",
                    "com.whatsapp",
                    "jp.naver.line.android",
                    "com.tencent.mm",
                    "com.google.android.gm",
                    "com.snapchat.android",
                    "com.viber.voip",
                    "com.twitter.android", "com.facebook.lite",
                    "com.bbm",
                    "com.tencent.mobileqq",
                    "MMS", "com.viber.voip"
            },

            {
                    "jp.naver.line.android",
                    "com.instagram.android_story",
                    "com.facebook.orca",
                    "com.instagram.android",
                    "com.tencent.mm",

                    "MMS",
                    "com.snapchat.android",
                    "com.google.android.gm",
                    "com.viber.voip",
                    "com.twitter.android",
                    "com.facebook.lite",
                    "com.bbm",
                    "com.tencent.mobileqq",
                    "com.tencent.mm",
            }
    };

    /**
     * Selected for country codes 460 and 461 or locale country "CN". These rows are the only ones
     * in the class that start with the "com.tencent.mm" and "com.tencent.mm_friends" entries, and
     * the only ones that hold "com.sina.weibo".
     */
    private static final String[][] shareAppsMcc460 = new String[][]{
            {
                    "com.tencent.mm",
                    "com.tencent.mm_friends",
                    "com.sina.weibo",
                    "com.tencent.mobileqq",
                    "com.instagram.android",
                    "com.whatsapp",
                    "com.snapchat.android",
                    "MMS"
            },

            {
                    "com.tencent.mm",
                    "com.tencent.mm_friends",
                    "com.sina.weibo",
                    "com.tencent.mobileqq",
                    "com.instagram.android",
                    "com.whatsapp",

                    "com.tencent.mobileqq",
                    "jp.naver.line.android",
                    "com.google.android.gm",
                    "MMS",
                    "com.facebook.orca",
                    "com.snapchat.android",
                    "com.viber.voip",
                    "com.twitter.android",
                    "com.facebook.lite",
                    "com.bbm",
            },

            {
                    "com.tencent.mm",
                    "com.tencent.mm_friends",
                    "com.sina.weibo",
                    "com.tencent.mobileqq",
                    "com.instagram.android_story",
                    "com.whatsapp",
                    "com.instagram.android",
                    "jp.naver.line.android",
                    "com.google.android.gm",
                    "MMS",
                    "com.facebook.orca",
                    "com.snapchat.android",
                    "com.viber.voip",
                    "com.twitter.android",
                    "com.facebook.lite",
                    "com.bbm", "com.tencent.mobileqq"
            }
    };

    /**
     * Selected for country codes 310 to 316 (except 315) or locale country "US".
     */
    private static final String[][] shareAppsMcc310 = new String[][]{
            {"com.instagram.android",
                    "com.whatsapp",
                    "com.facebook.orca",
                    "MMS",
                    "com.snapchat.android",
                    "com.google.android.gm",
                    "com.twitter.android",
                    "com.facebook.lite",
            },

            {
                    "com.instagram.android",
                    "com.facebook.lite",
                    "MMS",
                    "com.whatsapp",
                    "com.google.android.gm",
                    "jp.naver.line.android",
                    "com.facebook.orca",
                    "com.snapchat.android",
                    "com.twitter.android",
                    "com.viber.voip",
                    "com.bbm",
                    "com.tencent.mm",
                    "com.tencent.mobileqq",
            },
            {
                    "com.instagram.android",
                    "com.instagram.android_story",
                    "com.facebook.orca",
                    "com.facebook.lite",
                    "MMS",
                    "com.whatsapp",
                    "com.google.android.gm",
                    "jp.naver.line.android",
                    "com.snapchat.android",
                    "com.twitter.android",
                    "com.viber.voip",
                    "com.bbm",
                    "com.tencent.mm",
                    "com.tencent.mobileqq",

            }
    };

    /**
     * Selected for country code 520 or locale country "TH".
     */
    private static final String[][] shareAppsMcc520 = new String[][]{
            {"com.instagram.android",
                    "com.whatsapp",
                    "com.facebook.lite",
                    "com.facebook.orca",
                    "jp.naver.line.android",
                    "com.google.android.gm",
                    "com.tencent.mm",
                    "MMS"
            },

            {"jp.naver.line.android",
                    "com.instagram.android",
                    "com.whatsapp",
                    "com.google.android.gm",
                    "jp.naver.line.android",
                    "com.facebook.orca",
                    "com.snapchat.android",
                    "com.twitter.android",
                    "com.viber.voip",
                    "com.facebook.lite",
                    "com.bbm",
                    "com.tencent.mm"
            },
            {"jp.naver.line.android",
                    "com.instagram.android_story",
                    "com.facebook.orca",
                    "com.whatsapp",
                    "com.instagram.android",
                    "com.google.android.gm",
                    "MMS",
                    "com.snapchat.android",
                    "com.twitter.android",
                    "com.viber.voip",
                    "com.facebook.lite",
                    "com.bbm",
                    "com.tencent.mm", "com.tencent.mobileqq"
            }
    };

    // Default
    private static final String[][] defaultShareApps = new String[][]{{"com.instagram.android", "com.whatsapp", "com.facebook.lite", "MMS", "com.google.android.gm", "com.facebook.orca", "com.snapchat.android", "com.twitter.android"}, {"com.whatsapp", "com.instagram.android", "jp.naver.line.android", "com.google.android.gm", "MMS", "com.facebook.orca", "com.snapchat.android", "com.viber.voip", "com.twitter.android", "com.facebook.lite", "com.bbm", "com.tencent.mobileqq", "com.tencent.mm"}, {"com.whatsapp", "com.instagram.android_story", "com.facebook.orca", "com.instagram.android", "MMS", "jp.naver.line.android", "com.snapchat.android", "com.viber.voip", "com.twitter.android", "com.facebook.lite", "com.bbm", "com.tencent.mobileqq", "com.tencent.mm"}};
    // special activities
    private final String facebookComposerAlias = "com.facebook.composer.shareintent.ImplicitShareIntentHandlerDefaultAlias";
    /**
     * The activity-name constants below are compared against ResolveInfo entries in
     * handleSpecialActivity; some are also passed to scanAndLaunch as explicit launch targets.
     */
    private final String messengerShareHandler = "com.facebook.messenger.intents.ShareIntentHandler";
    private final String instagramShareHandler = "com.instagram.android.activity.ShareHandlerActivity";
    private final String lineSelectChatActivity = "jp.naver.line.android.activity.selectchat.SelectChatActivity";
    /**
     * Used only as the second-choice activity when scanAndLaunch cannot start
     * lineSelectChatActivity.
     */
    private final String lineLaunchActivity = "jp.naver.line.android.activity.selectchat.SelectChatActivityLaunchActivity";
    private final String snapchatLandingActivity = "com.snapchat.android.LandingPageActivity";
    private final String twitterComposerActivity = "com.twitter.android.composer.ComposerShareActivity ";
    private final String whatsappContactPicker = "com.whatsapp.ContactPicker";
    /**
     * Always true in this class. It caps the constructor loop at four accepted apps and caps
     * bindView at five drawn items, so the second row stays hidden.
     */
    private boolean compactMode = true;
    private Context context;
    /**
     * The item being shared; onShareItemSelected can replace it after construction, and every
     * launcher reads it through this field or a parameter copy.
     */
    private NewShareInfoItem shareContent;
    private TextView headerText;
    private ImageView earnPointIcon;
    private TextView earnPointText;
    private boolean largeIcons;
    /**
     * The two horizontal rows that bindView fills; index 0 gets items 0 to 4 and index 1 gets
     * items 5 to 9.
     */
    private LinearLayout[] itemRows = new LinearLayout[2];
    /**
     * Passed to every ShareStateUpdater; nothing in this class changes it from 0.
     */
    private byte statsSource = 0;

    /**
     * Ordered items to draw: the accepted apps first and the "more" entry last, so it is never
     * empty after construction.
     */
    private List<AppItem> shareItems = new ArrayList<>();
    private int pageIndex = 0;

    /**
     * Maps each known id to its drawable. It also acts as a whitelist, because the constructor
     * skips any listed id that has no entry here.
     */
    private Map<String, Integer> iconResByPackage = new HashMap<>();

    /**
     * Shared by scanAndLaunch's callback and onDestroy. A new scan overwrites it, so only the
     * latest connection can be disconnected by onDestroy.
     */
    private MediaScannerConnection mediaScanner = null;
    /**
     * Row index 0, 1 or 2 into the share tables; it also selects the header variant in bindView.
     */
    private final int regionType;

    /**
     * isEnhanceSuccess is accepted but not read. The icon map must be filled before the filtering
     * loop, because that loop uses it both for icon ids and as a whitelist.
     */
    public ShareCard(Context context, NewShareInfoItem shareContent, boolean isEnhanceSuccess, boolean largeIcons) {
        this.context = context;
        this.shareContent = shareContent;
        this.largeIcons = largeIcons;

        iconResByPackage.put("com.bbm", R.drawable.ic_blackberry);
        iconResByPackage.put("MMS", R.drawable.ic_mms);
        iconResByPackage.put("com.facebook.lite", R.drawable.ic_fb_lite);
        iconResByPackage.put("com.facebook.orca", R.drawable.ic_messenger);
        iconResByPackage.put("com.google.android.gm", R.drawable.ic_gmail);
        iconResByPackage.put("com.instagram.android", R.drawable.ic_instagram);
        iconResByPackage.put("com.instagram.android_story", R.drawable.ic_instagram);
        iconResByPackage.put("jp.naver.line.android", R.drawable.ic_line);
        iconResByPackage.put("com.path", R.drawable.ic_path);
        iconResByPackage.put("com.tencent.mobileqq", R.drawable.ic_qq);
        iconResByPackage.put("com.snapchat.android", R.drawable.ic_snapchat);
        iconResByPackage.put("com.twitter.android", R.drawable.ic_twitter);
        iconResByPackage.put("com.viber.voip", R.drawable.ic_viber);
        iconResByPackage.put("com.tencent.mm", R.drawable.ic_wechat);
        iconResByPackage.put("com.tencent.mm_friends", R.drawable.ic_wechat_moment);
        iconResByPackage.put("com.sina.weibo", R.drawable.ic_weibo);
        iconResByPackage.put("com.whatsapp", R.drawable.ic_whatscall);


        String[] shareApps;
        // A missing or non-numeric code leaves mccInt at 0, which falls to the locale branch
        // below.
        String mcc = MccUtils.getMcc(context);
        int mccInt = 0;
        try {
            mccInt = Integer.parseInt(mcc);
        } catch (NumberFormatException e) {
        }
        int rightButton = AppPrefUtils.getRightButtonType();
        // Values of 3 and above collapse to 0, so preferences 0, 1 and 2 map to themselves and
        // pick the matching table row. For example, a stored 2 with code 724 selects
        // shareAppsMcc724[2], whose first entry is "com.whatsapp".
        regionType = (rightButton >= 3) ? 0 : rightButton;

        AppLog.verbose("mccInt = " + mccInt);

        // pick the share list by mobile country code, else by locale country
        switch (mccInt) {
            case 310:
            case 311:
            case 312:
            case 313:
            case 314:
            case 316:
                shareApps = shareAppsMcc310[regionType];
                break;

            case 460:
            case 461:

                shareApps = shareAppsMcc460[regionType];
                break;

            case 724:
                shareApps = shareAppsMcc724[regionType];
                break;

            case 520:
                shareApps = shareAppsMcc520[regionType];
                break;

            case 515:
                shareApps = shareAppsMcc515[regionType];
                break;

            case 510:
                shareApps = shareAppsMcc510[regionType];
                break;

            case 466:
                shareApps = shareAppsMcc466[regionType];
                break;

            default:

                // The first entry of the user's locale list overrides the default locale's country
                // when the list is non-empty. Any country not matched below uses defaultShareApps.
                String country = Locale.getDefault().getCountry();
                LocaleListCompat locales = LocaleListCompat.getDefault();
                if (locales.size() > 0) {
                    country = locales.get(0).getCountry();
                }
                switch (country) {
                    case "ID":  // Indonesia
                        shareApps = shareAppsMcc510[regionType];
                        break;

                    case "TW":  // Taiwan
                        shareApps = shareAppsMcc466[regionType];
                        break;

                    case "TH":  // Thailand
                        shareApps = shareAppsMcc520[regionType];
                        break;

                    case "BR":
                        shareApps = shareAppsMcc724[regionType];
                        break;

                    case "PH":
                        shareApps = shareAppsMcc515[regionType];
                        break;

                    case "US":
                        shareApps = shareAppsMcc310[regionType];
                        break;

                    case "CN":
                        shareApps = shareAppsMcc460[regionType];
                        break;
                    default:
                        shareApps = defaultShareApps[regionType];
                }
        }

        List<AppItem> packageInfos = new ArrayList<>();
        boolean catchFacebook = false;

        for (int i = 0; i < shareApps.length; i++) {
            String packageName = shareApps[i];
            // Looked up before the whitelist check, so ids without an icon briefly get 0 here and
            // are then skipped.
            int iconRes = iconResByPackage.get(packageName) == null ? 0 : iconResByPackage.get(packageName);
            // For video content, weibo, MMS, the timeline pseudo id and the snapchat package are
            // dropped before any install check, because their launch paths show a
            // video-not-supported toast instead of sharing.
            if (this.shareContent.isVideoType()) {
                switch (packageName) {
                    case "com.sina.weibo":
                    case "MMS":
                    case "com.tencent.mm_friends":
                    case "com.snapchat.android":
                        continue;
                }
            }
            if (!iconResByPackage.containsKey(packageName)) {
                continue;
            }

            // The two "com.tencent.mm" ids are accepted only when their explicit-component intent
            // resolves. If it does not, "com.tencent.mm" can still be accepted by the
            // installed-package branch below, while the pseudo id "com.tencent.mm_friends"
            // generally cannot.
            if (("com.tencent.mm".equals(packageName) || "com.tencent.mm_friends".equals(packageName))
                    && DialogUtils.canResolveIntent(this.context, buildTargetIntent(this.shareContent, packageName))) {
                packageInfos.add(createAppItem(packageName, iconRes));
            } else if ("MMS".equals(packageName) || DialogUtils.isAppInstalled(this.context, packageName)) {
                AppItem appItem = createAppItem(packageName, iconRes);

                // Compares the raw list entry, so the flag only turns on if a list contains that
                // exact id; once on, every later "com.facebook.lite" entry is skipped.
                if ("com.facebook.katana".equalsIgnoreCase(shareApps[i])) {
                    catchFacebook = true;
                }
                if (catchFacebook) {
                    if (appItem.packageName.equalsIgnoreCase("com.facebook.lite")) {
                        continue;
                    }
                }
                packageInfos.add(appItem);
            } else if ("com.instagram.android_story".equals(packageName)) {
                if (DialogUtils.isAppInstalled(this.context, "com.instagram.android")) {
                    packageInfos.add(createAppItem(packageName, iconRes));
                }
            } else if ("com.sina.weibo".equals(packageName)) {
                if (DialogUtils.canResolveIntent(this.context, buildTargetIntent(this.shareContent, packageName))) {
                    packageInfos.add(createAppItem(packageName, iconRes));
                }
            }
            // Checked after every entry, including skipped ones. The loop ends as soon as four
            // apps are collected; for example, with five installed matches only the first four in
            // list order are kept.
            if (compactMode) {
                if (packageInfos.size() >= 4) {
                    break;
                }
            }
        }


        // Reports one icon-shown stat per displayed app whose id matches one of these cases; other
        // ids are not reported here.
        for (AppItem appItem : packageInfos) {
            switch (appItem.packageName) {
                case "com.instagram.android":
                    GridNewResultPage.reportShareIcon(shareContent, (byte) 1);
                    break;
                case "com.facebook.katana":
                    GridNewResultPage.reportShareIcon(shareContent, (byte) 2);
                    break;
                case "com.whatsapp":
                    GridNewResultPage.reportShareIcon(shareContent, (byte) 3);
                    break;
                case "jp.naver.line.android":
                    GridNewResultPage.reportShareIcon(shareContent, (byte) 4);
                    break;
            }
        }

        // The count passed here excludes the "more" entry added below.
        ShareStats.getInstance().setShareAppCount(packageInfos.size());
        shareItems.addAll(packageInfos);

        // Appended after the real apps so it always appears last; shareToApp routes its id to the
        // dialog.
        shareItems.add(new AppItem("more", this.context.getResources().getString(R.string.share_option_more), R.drawable.ic_more));
    }

    /**
     * Derives the visible label for an id. "MMS" uses the default SMS app's label, the story id
     * uses the main app label followed by " Story", and the timeline id falls back to a fixed
     * literal label when the lookup returns empty. Every other id uses its own package label.
     */
    private AppItem createAppItem(String packageName, int iconRes) {
        switch (packageName) {
            case "MMS":
                return new AppItem(packageName, DialogUtils.getAppLabel(context, getDefaultSmsApp(context)), iconRes);
            case "com.instagram.android_story":
                return new AppItem(packageName, DialogUtils.getAppLabel(context, "com.instagram.android") + " Story", iconRes);
            case "com.tencent.mm_friends":
                // The label lookup runs twice when it is non-empty; the literal is only used when
                // TextUtils reports the first result empty or null.
                String label = TextUtils.isEmpty(DialogUtils.getAppLabel(this.context, "com.tencent.mm_friends")) ? "微信朋友圈" : DialogUtils.getAppLabel(this.context, "com.tencent.mm_friends");
                return new AppItem(packageName, label, iconRes);
            default:
                return new AppItem(packageName, DialogUtils.getAppLabel(this.context, packageName), iconRes);
        }
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void bindView(BaseViewHolder holder, int position) {
        // A null context leaves the holder untouched, since inflation and resource lookups below
        // all need it.
        if (context == null) {
            return;
        }

        setRoundedBackground(holder.itemView);
        View headerlayout = holder.getView(R.id.header_layout);
        View headerlayout2 = holder.getView(R.id.header_layout2);

        headerlayout.setVisibility(View.GONE);
        headerlayout2.setVisibility(View.VISIBLE);
        headerText = (TextView) holder.getView(R.id.share_text2);
        earnPointIcon = (ImageView) holder.getView(R.id.share_earn_point_iv);
        earnPointText = (TextView) holder.getView(R.id.share_earn_point);

        AppLog.verbose("mRightButtonType = " + regionType);
        // regionType 1 and 2 hide the earn-point views and swap the header text, and only 2 shows
        // the heart view. Value 0 takes the default branch, which hides just the heart and leaves
        // the other header views as the layout defines them.
        switch (regionType) {
            default:
                holder.getView(R.id.lovely_heart).setVisibility(View.GONE);
                break;
            case 1:
                earnPointText.setVisibility(View.GONE);
                earnPointIcon.setVisibility(View.GONE);
                holder.getView(R.id.lovely_heart).setVisibility(View.GONE);
                headerText.setText(R.string.resultpage_hd);
                break;
            case 2 :
                earnPointText.setVisibility(View.GONE);
                earnPointIcon.setVisibility(View.GONE);
                holder.getView(R.id.lovely_heart).setVisibility(View.VISIBLE);
                headerText.setText(R.string.resultpage_friend);
                break;
        }


        View blankView = new View(context);
        AbsHListView.LayoutParams blankLayoutParams = new AbsHListView.LayoutParams(1,
                DensityUtils.dpToPx(context, largeIcons ? 46 : 40));
        blankView.setLayoutParams(blankLayoutParams);

        RecyclerView itemRecyclerView = (RecyclerView) holder.getView(R.id.recyclerView);
        LinearLayout linearLayout = (LinearLayout) holder.getView(R.id.multi_item_view);
        View spaceView1 = holder.getView(R.id.share_text_space1);
        View spaceView2 = holder.getView(R.id.share_text_space2);
        View shareText = holder.getView(R.id.share_text);
        itemRows[0] = (LinearLayout) holder.getView(R.id.multi_item_view1);
        itemRows[1] = (LinearLayout) holder.getView(R.id.multi_item_view2);

        // The RecyclerView in this layout is always hidden; items go into the two LinearLayout
        // rows instead.
        itemRecyclerView.setVisibility(View.GONE);
        linearLayout.setVisibility(View.VISIBLE);
        itemRows[0].setVisibility(View.VISIBLE);

        if (shareItems != null) {
            int itemCount = shareItems.size();
            if (compactMode) {
                // With compactMode, at most five items are drawn (four apps plus "more"), so
                // itemCount never exceeds 5 and the check below always hides the second row.
                itemCount = Math.min(5, itemCount);
            }
            if (itemCount > 5) {
                itemRows[1].setVisibility(View.VISIBLE);
            } else {
                itemRows[1].setVisibility(View.GONE);
            }
            // Both rows are cleared before filling, because the holder may be recycled with views
            // from an earlier bind.
            itemRows[0].removeAllViews();
            itemRows[1].removeAllViews();
            for (int i = 0; i < itemCount; i = i + 1) {
                // Integer division puts items 0 to 4 in row 0 and items 5 to 9 in row 1. The line
                // <= 1 guard drops any item from index 10 onward, since only two rows exist.
                int line = i / 5;
                if (line <= 1) {
                    AppItem item = shareItems.get(i);
                    View view = LayoutInflater.from(context).inflate(R.layout.card_share_app_item, itemRows[line], false);
                    ImageView appIcon = view.findViewById(R.id.app_item_icon);
                    // The selector is set as the image so it overlays the app icon, which is set
                    // as the background, giving a pressed shade on top of each icon.
                    appIcon.setImageResource(R.drawable.press_shade_dark_circular_selector);
                    appIcon.setBackgroundResource(item.iconRes);

                    TextView appName = view.findViewById(R.id.app_item_name);
                    appName.setText(item.label);

                    float portraitWidth = DensityUtils.getPortraitWidthDp(TheApplication.getAppContext());
                    int iconWidth = DensityUtils.dpToPx(context, 68);
                    // five 68dp icons per row, remaining width split into margins
                    int leftRightMargin = (int) ((portraitWidth - 68 * 5) / 10.f);

                    AppLog.verbose("portraitWidthDp = " + portraitWidth + ", iconSize = " + iconWidth + ", margin = " + leftRightMargin);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(iconWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
                    // The margin is computed in dp above and converted to pixels here, while the
                    // icon width was converted directly from 68dp.
                    layoutParams.leftMargin = DensityUtils.dpToPx(context, leftRightMargin);
                    layoutParams.rightMargin = DensityUtils.dpToPx(context, leftRightMargin);
                    // The lambda captures this item, so each view launches its own entry even
                    // though the loop variable changes.
                    view.setOnClickListener(clickedView -> onItemClicked(item, clickedView));

                    itemRows[line].addView(view, layoutParams);

                }
            }
        }

        spaceView1.setVisibility(View.VISIBLE);
        spaceView2.setVisibility(View.VISIBLE);
        shareText.setVisibility(View.VISIBLE);
    }

    /**
     * The clicked view is not used; routing depends only on the item's id.
     */
    private void onItemClicked(AppItem appItem, View view) {
        shareToApp(appItem.packageName);
    }

    private void setRoundedBackground(View view) {
        if (view != null) {
            ViewCompat.setBackground(view, ResourcesCompat.getDrawable(context.getResources(), R.drawable.rect_white_r4, null));
        }
    }

    /**
     * Maps an id to its launcher and a byte code for the stat. "more" and any unknown id open the
     * share dialog. The stat at the end is reported even when the launcher returned early or
     * failed, because launchers catch their own errors.
     */
    private void shareToApp(String packageName) {
        byte reportReason;
        switch (packageName) {
            case "com.viber.voip":
                shareToPackage(shareContent, "com.viber.voip");
                reportReason = 29;
                break;
            case "com.snapchat.android":
                launchSnapchat(shareContent);
                reportReason = 11;
                break;
            case "com.instagram.android":
                launchInstagram(shareContent);
                reportReason = 5;
                break;
            case "com.tencent.mm":
                launchWechat(shareContent, "com.tencent.mm");
                reportReason = 12;
                break;
            case "com.whatsapp":
                shareToPackage(shareContent, "com.whatsapp");
                reportReason = 8;
                break;
            case "jp.naver.line.android":
                launchLine(shareContent);
                reportReason = 10;
                break;
            case "MMS":
                // The intent is sent to the default SMS package name, not to the "MMS" pseudo id,
                // and the mms flag adds the SMS text variant.
                sendToPackage(shareContent, getDefaultSmsApp(context), true);
                reportReason = 13;
                break;
            case "com.twitter.android":
                shareToPackage(shareContent, "com.twitter.android");
                reportReason = 14;
                break;
            case "com.facebook.orca":
                shareToPackage(shareContent, "com.facebook.orca");
                reportReason = 15;
                break;
            case "com.facebook.lite":
                launchFacebookLite(shareContent);
                reportReason = 51;
                break;
            case "com.tencent.mm_friends":
                launchWechat(shareContent, "com.tencent.mm_friends");
                reportReason = 16;
                break;
            case "com.instagram.android_story":
                launchInstagramStory(shareContent);
                reportReason = 74;
                break;
            case "com.bbm":
                shareToPackage(shareContent, "com.bbm");
                reportReason = 7;
                break;
            case "com.path":
                shareToPackage(shareContent, "com.path");
                reportReason = 6;
                break;
            case "com.tencent.mobileqq":
                shareToPackage(shareContent, "com.tencent.mobileqq");
                reportReason = 17;
                break;
            case "com.sina.weibo":
                shareToPackage(shareContent, "com.sina.weibo");
                reportReason = 19;
                break;
            case "com.google.android.gm":
                shareToPackage(shareContent, "com.google.android.gm");
                reportReason = 28;
                break;
            case "more":
            default:
                showShareDialog();
                reportReason = 20;
                break;
        }

        // report stat here
        GridNewResultPage gp = GridNewResultPage.create(reportReason, shareContent);
        new GridNewResultPage.ShareStateUpdater(statsSource).apply(gp);
    }

    /**
     * Builds a new dialog on every call, so each "more" tap queries the package manager again.
     */
    public void showShareDialog() {
        ShareDialog shareDialog = new ShareDialog(context, shareContent);
        shareDialog.show();
    }

    /**
     * Lets callers configure the dialog, for example by calling setListener, before showing it
     * themselves.
     */
    public ShareDialog createShareDialog() {
        return new ShareDialog(context, shareContent);
    }


    @Override
    public void onDestroy() {
        if (mediaScanner != null && mediaScanner.isConnected()) {
            mediaScanner.disconnect();
        }
    }

    /**
     * A plain share intent with the default share text and the content's own Uri.
     */
    private Intent buildShareIntent(NewShareInfoItem shareContent) {
        return buildIntent(shareContent, null, false, false, false);
    }

    /**
     * Returns null for null content, which each caller checks or passes on. localImageUri, when
     * given, replaces the content Uri as the stream. The text flags have a fixed precedence:
     * mmsText wins over whatsappText, either wins over the default text, and empty with neither
     * flag adds no text at all.
     */
    private Intent buildIntent(NewShareInfoItem shareContent, Uri localImageUri, boolean mmsText, boolean whatsappText, boolean empty) {
        if (shareContent == null) {
            return null;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(shareContent.getMimeType());
        if (localImageUri != null) {
            intent.putExtra(Intent.EXTRA_STREAM, localImageUri);
        } else {
            intent.putExtra(Intent.EXTRA_STREAM, shareContent.getUri());
        }

        if (mmsText) {
            intent.putExtra(Intent.EXTRA_TEXT, context.getResources().getString(R.string.download_photogrid_to_try_it) + "\nhttp://share.photoapp.example/redirect/track?mms");
        } else if (whatsappText) {
            intent.putExtra(Intent.EXTRA_TEXT, context.getResources().getString(R.string.share_whatsapp) + " https://share.photoapp.example/redirect/track?whatsapp");
        } else if (!empty) {
            intent.putExtra(Intent.EXTRA_TEXT, CloudConstants.SHARE_TEXT + " ");
        }
        // FLAG_ACTIVITY_NEW_TASK lets the intent start from a Context that may not be an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * Returns null for any target other than the two "com.tencent.mm" ids. Otherwise it returns a
     * text-free share intent pinned to a fixed activity in the "com.tencent.mm" package: one class
     * for chat sharing, another for the timeline.
     */
    private Intent buildTargetIntent(NewShareInfoItem shareContent, String target) {

        // A null result here makes DialogUtils.canResolveIntent in the constructor see a null
        // intent for these ids only if content is null, since both ids pass this check.
        if (!"com.tencent.mm".equals(target) && !"com.tencent.mm_friends".equals(target)) {
            return null;
        }
        Intent intent = buildIntent(shareContent, null, false, false, true);
        if (intent == null) {
            return null;
        }

        // 微信和微信朋友圈，是通过 component 参数声明意图的，和平常不太一样
        ComponentName cmpName = null;
        if ("com.tencent.mm".equals(target)) {
            cmpName = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI");
        } else if ("com.tencent.mm_friends".equals(target)) {
            cmpName = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI");
        }
        if (cmpName != null) {
            intent.setComponent(cmpName);
        }
        return intent;
    }

    private void shareToPackage(NewShareInfoItem shareContent, String packageName) {
        sendToPackage(shareContent, packageName, false);
    }

    /**
     * Chooses the text variant by target: the whatsapp package gets its own text, "com.tencent.mm"
     * gets none, and every other target gets the default text or, when mms is true, the SMS text.
     * Failures to start are logged and swallowed, so callers never see an exception.
     */
    private void sendToPackage(NewShareInfoItem shareContent, String packageName, boolean mms) {
        if (shareContent == null || context == null) {
            return;
        }

        Intent intent;
        if ("com.whatsapp".equals(packageName)) {
            intent = buildIntent(shareContent, null, false, true, false);
        } else if ("com.tencent.mm".equals(packageName)) {
            intent = buildIntent(shareContent, null, false, false, true);
        } else {
            intent = buildIntent(shareContent, null, mms, false, false);
        }
        if (intent == null) {
            return;
        }
        // The check compares the package argument, so it stops only targets passed under these
        // exact names; the toast replaces the share.
        if (shareContent.isVideoType() && (("com.snapchat.android".equalsIgnoreCase(packageName)) || ("com.sina.weibo".equalsIgnoreCase(packageName)) || ("MMS".equalsIgnoreCase(packageName)))) {
            showVideoSharingToast();
            return;
        }

        if (packageName != null) {
            // Restricting the intent to one package makes the system pick that app's matching
            // activity instead of showing a chooser; a null package leaves it unrestricted.
            intent.setPackage(packageName);
        }

        if ("jp.naver.line.android".equals(packageName)) {
            // The line package also gets a fixed class, which overrides the package-only match
            // above.
            intent.setClassName("jp.naver.line.android", "jp.naver.line.android.activity.selectchat.SelectChatActivity");
        }
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            Log.e("ShareCard", "target " + packageName, e);
        }
    }

    /**
     * The timeline target rejects video with a toast; the video check happens after the intent is
     * built.
     */
    private void launchWechat(NewShareInfoItem shareContent, String appName) {

        Intent intent = buildTargetIntent(shareContent, appName);

        if ((appName.equalsIgnoreCase("com.tencent.mm_friends")) && shareContent.isVideoType()) {
            showVideoSharingToast();
            return;
        }

        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            intent.setComponent(null);
            intent.setPackage("com.tencent.mm");
            context.startActivity(intent);
        } catch (Exception e) {
            Log.e("ShareCard", "target " + appName, e);
        }
    }

    /**
     * Tries a fixed main activity first. startActivitySafely reports failure by returning false,
     * which triggers one retry restricted to the package only, and the result of that retry is
     * ignored.
     */
    private void launchFacebookLite(NewShareInfoItem shareContent) {
        Intent intent = buildIntent(shareContent, null, false, false, false);
        intent.setComponent(new ComponentName("com.facebook.lite", "com.facebook.lite.MainActivity"));

        if (!AppUtilsKtKt.startActivitySafely(context, intent)) {
            intent.setComponent(null);
            intent.setPackage("com.facebook.lite");
            AppUtilsKtKt.startActivitySafely(context, intent);
        }
    }

    /**
     * The empty fallback activity makes scanAndLaunch skip straight to a package-only launch if
     * the landing activity is missing.
     */
    private void launchSnapchat(NewShareInfoItem shareContent) {
        if (shareContent == null || context == null) {
            return;
        }
        scanAndLaunch(shareContent, "com.snapchat.android", snapchatLandingActivity, "");
    }

    /**
     * Supplies both chat-select activities, so a failed first launch tries the second before
     * falling back to the package.
     */
    private void launchLine(NewShareInfoItem shareContent) {
        if (shareContent == null || context == null) {
            return;
        }
        scanAndLaunch(shareContent, "jp.naver.line.android", lineSelectChatActivity, lineLaunchActivity);
    }

    /**
     * Sends only the stream and MIME type, with no text, to a fixed story activity; failures are
     * absorbed by startActivitySafely.
     */
    private void launchInstagramStory(NewShareInfoItem shareContent) {
        Intent instagramStoryIntent = new Intent(Intent.ACTION_SEND);
        instagramStoryIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        instagramStoryIntent.setType(shareContent.getMimeType());
        instagramStoryIntent.setClassName("com.instagram.android", "com.instagram.share.handleractivity.StoryShareHandlerActivity");
        instagramStoryIntent.putExtra(Intent.EXTRA_STREAM, shareContent.getUri());
        AppUtilsKtKt.startActivitySafely(context, instagramStoryIntent);
    }

    /**
     * Pins a fixed share-handler activity and adds the default share text. Any launch failure is
     * only printed, so the tap still reports its stat.
     */
    private void launchInstagram(NewShareInfoItem shareContent) {
        Intent instagramIntent = new Intent(Intent.ACTION_SEND);
        instagramIntent.setType(shareContent.getMimeType());
        instagramIntent.putExtra(Intent.EXTRA_STREAM, shareContent.getUri());
        instagramIntent.putExtra(Intent.EXTRA_TEXT, CloudConstants.SHARE_TEXT + " ");
        instagramIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        instagramIntent.setClassName("com.instagram.android", "com.instagram.share.handleractivity.ShareHandlerActivity");
        try {
            context.startActivity(instagramIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true when the picked activity matches one of the known pairs and has already been
     * routed to its dedicated launcher. Returning false tells the caller to launch the activity as
     * a generic explicit component.
     */
    private boolean handleSpecialActivity(ResolveInfo ri) {
        String pkg = ri.activityInfo.packageName;
        String name = ri.activityInfo.name;
        if ("com.facebook.orca".equals(pkg) && messengerShareHandler.equals(name)) {
            shareToPackage(shareContent, "com.facebook.orca");
            return true;
        }

        if ("jp.naver.line.android".equals(pkg) && lineSelectChatActivity.equals(name)) {
            launchLine(shareContent);
            return true;
        }
        if ("com.snapchat.android".equals(pkg) && snapchatLandingActivity.equals(name)) {
            launchSnapchat(shareContent);
            return true;
        }
        if ("com.instagram.android".equals(pkg) && instagramShareHandler.equals(name)) {
            shareToPackage(shareContent, "com.instagram.android");
            return true;
        }
        if ("com.twitter.android".equals(pkg) && twitterComposerActivity.equals(name)) {
            shareToPackage(shareContent, "com.twitter.android");
            return true;
        }

        if ("com.whatsapp".equals(pkg) && whatsappContactPicker.equals(name)) {
            shareToPackage(shareContent, "com.whatsapp");
            return true;
        }
        return false;
    }

    /**
     * True only when the activity belongs to one fixed package; the dialog uses this to start that
     * app for a result instead of fire-and-forget.
     */
    private boolean isOwnAppActivity(ResolveInfo ri) {
        String pkg = ri.activityInfo.packageName;
        return "com.roidapp.photogrid".equals(pkg);
    }

    /**
     * Makes the file at shareContent.getPath() known to the media store before launching, so the
     * target receives the Uri that the scan returns. Callbacks run in order: connect, then scan,
     * then completion, which launches the intent. If the scan yields no Uri, buildIntent falls
     * back to the content's own Uri.
     */
    private void scanAndLaunch(final NewShareInfoItem shareContent, final String pkg, final String activity, final String fallbackActivity) {
        MediaScannerConnection.MediaScannerConnectionClient client = new MediaScannerConnection.MediaScannerConnectionClient() {
            @Override
            public void onMediaScannerConnected() {
                // Guards against a scanner that was replaced or disconnected before the connect
                // callback ran.
                if (shareContent != null && mediaScanner != null && mediaScanner.isConnected()) {
                    mediaScanner.scanFile(shareContent.getPath(), null);
                }
            }

            @Override
            public void onScanCompleted(String path, Uri uri) {
                if (mediaScanner != null) {
                    // Disconnects as soon as the scan result arrives, so onDestroy finds nothing
                    // connected afterwards.
                    mediaScanner.disconnect();
                }
                Intent intent = buildIntent(shareContent, uri, false, false, false);
                if (intent == null) {
                    return;
                }
                intent.setClassName(pkg, activity);
                // setFlags replaces the flags buildIntent added rather than adding to them,
                // leaving only FLAG_ACTIVITY_CLEAR_TOP.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                try {
                    if (context != null) {
                        context.startActivity(intent);
                    }
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                    // A non-empty fallback is tried as a second explicit class. If it is also
                    // missing, or no fallback was given, fallbackShare retries against the package
                    // alone.
                    if (!TextUtils.isEmpty(fallbackActivity)) {
                        intent.setClassName(pkg, fallbackActivity);
                        try {
                            if (context != null) {
                                context.startActivity(intent);
                            }
                        } catch (ActivityNotFoundException e1) {
                            fallbackShare(intent, pkg);
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    } else {
                        fallbackShare(intent, pkg);
                    }
                }
            }
        };
        // The scanner binds with the application context rather than this card's context.
        mediaScanner = new MediaScannerConnection(TheApplication.getAppContext(), client);
        mediaScanner.connect();
    }

    /**
     * Clears the explicit class and restricts the intent to the package, letting the system pick
     * that app's matching activity; any exception from this launch reaches the caller.
     */
    private void fallbackShare(Intent intent, String pkg) {
        if (intent != null) {
            intent.setComponent(null);
            intent.setPackage(pkg);
            if (context != null) {
                context.startActivity(intent);
            }
        }
    }

    private void showVideoSharingToast() {
        Toast.makeText(context, context.getResources().getString(R.string.video_sharing_dialog), Toast.LENGTH_LONG).show();
    }



    /**
     * Reads the system's default SMS package from the field context; the argument is not used.
     */
    private String getDefaultSmsApp(Context context) {
        return Telephony.Sms.getDefaultSmsPackage(this.context);
    }

    @Override
    public void onShareItemSelected(ItemCountProvider provider, int position) {
        if (provider.getCount() == 0) {
            shareContent = (NewShareInfoItem) provider;
        }
        pageIndex = position;
    }

    /**
     * Notified with the picked activity before ShareDialog launches it.
     */
    public interface AppSelectListener {
        void onAppPicked(ResolveInfo ri);
    }

    @Override
    public int getItemType() {
        return 2;
    }

    /**
     * One drawable entry: packageName may be a real package or one of the pseudo ids "MMS", the
     * story id, the timeline id or "more", and iconRes is a drawable id.
     */
    class AppItem {
        String packageName;
        String label;
        int iconRes;

        AppItem(String packageName, String label, int iconRes) {
            this.packageName = packageName;
            this.label = label;
            this.iconRes = iconRes;
        }
    }


    /**
     * Bottom-aligned dialog with a four-column grid of every activity that accepts the plain share
     * intent, minus one excluded package. Picking, pressing back, or touching outside the root
     * layout dismisses it, and each of those records a stat with byte code 43.
     */
    public class ShareDialog extends BaseDialog {
        RelativeLayout rootLayout;
        RecyclerView appList;
        private ShareAppAdapter adapter;
        private AppSelectListener listener;
        final String excludedPackage = "com.cleanmaster.security";

        public ShareDialog(Context context, final NewShareInfoItem shareContent) {
            super(context);
            // On null content or a null card context the constructor returns before setting a
            // content view, so the dialog has no layout or adapter.
            if (shareContent == null || ShareCard.this.context == null) {
                return;
            }
            Intent intent = buildShareIntent(shareContent);
            if (intent == null) {
                return;
            }

            // The same extra and flags are set on the query intent here and on the own-app launch
            // in onAppSelected.
            intent.putExtra("pgMode", NewShareActivity.class.getName());
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            PackageManager packageManager = context.getPackageManager();
            List<ResolveInfo> resInfos;
            try {
                resInfos = packageManager.queryIntentActivities(intent, 0);

                // Stepping i back after each removal keeps the next element from being skipped.
                // For example, with [A, X, B] and X excluded, removal at i = 1 shifts B to index
                // 1, i becomes 0, and the loop's increment checks index 1 again.
                for (int i = 0; i < resInfos.size(); i++) {
                    if (excludedPackage.equals(resInfos.get(i).activityInfo.packageName)) {
                        resInfos.remove(i);
                        i--;
                    }
                }
            } catch (Exception e) {
                // Any failure during the query or filtering leaves the grid empty instead of
                // failing dialog creation.
                resInfos = new ArrayList<>(0);
            }
            final List<ResolveInfo> resolveInfos = resInfos;
            this.setContentView(R.layout.cloud_share_on);

            this.setGravityFlags(Gravity.BOTTOM);
            rootLayout = this.findViewById(R.id.rl_cloud_share_on);
            appList = this.findViewById(R.id.rv_share_apps);
            // The grid and adapter use the card's context, while the query above used the
            // constructor's context argument.
            appList.setLayoutManager(new GridLayoutManager(ShareCard.this.context, 4));
            adapter = new ShareAppAdapter(ShareCard.this.context, resolveInfos);
            // The same resolveInfos list backs both the adapter and the click handler, so a
            // position maps to the activity shown at that slot.
            adapter.setItemClickListener((view, position) -> onAppSelected(resolveInfos, shareContent, view, position));
            appList.setAdapter(adapter);

            this.setOnKeyListener((di, keyCode, event) -> onDialogKey(di, keyCode, event));
        }

        /**
         * Returns this so the call can be chained after createShareDialog.
         */
        public ShareDialog setListener(AppSelectListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * The listener sees the pick first. Known activities are then routed through
         * handleSpecialActivity, and the rest are launched as explicit components of the plain
         * share intent. The dialog is dismissed and the stat records the activity name and label,
         * read from the card's own shareContent rather than the parameter.
         */
        private void onAppSelected(List<ResolveInfo> resolveInfos, NewShareInfoItem shareContent, View view, int position) {
            ResolveInfo ri = resolveInfos.get(position);
            if (listener != null) {
                listener.onAppPicked(ri);
            }
            if (!handleSpecialActivity(ri)) {
                String pkg = ri.activityInfo.packageName;
                String name = ri.activityInfo.name;
                Intent intent = buildShareIntent(shareContent);
                intent.setComponent(new ComponentName(pkg, name));
                // own app is launched for a result
                if (isOwnAppActivity(ri)) {
                    // Starting for a result requires the card's context to be an Activity; the
                    // cast fails otherwise.
                    intent.putExtra("pgMode", NewShareActivity.class.getName());
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    ((Activity) context).startActivityForResult(intent, 44251);
                } else {
                    try {
                        context.startActivity(intent);
                    } catch (Exception ignore) {
                    }
                }
            }
            // Dismissal happens after the launch attempt and on every path, including launches
            // whose exception was ignored.
            this.dismiss();
            PackageManager packageManager = context.getPackageManager();
            GridNewResultPage p = GridNewResultPage.build((byte) 43, ShareCard.this.shareContent, ri.activityInfo.name, ri.activityInfo.loadLabel(packageManager).toString());
            new GridNewResultPage.ShareStateUpdater(statsSource).apply(p);
        }

        /**
         * Returns true for every key, so all key events are consumed, but only back records a
         * cancel stat and closes the dialog.
         */
        private boolean onDialogKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
            if (KeyEvent.KEYCODE_BACK == keyCode) {
                GridNewResultPage p = GridNewResultPage.build((byte) 43, ShareCard.this.shareContent, "cancel", "");
                new GridNewResultPage.ShareStateUpdater(statsSource).apply(p);

                this.dismiss();
            }
            return true;
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            // Only the initial down event is tested, so a drag that starts inside and ends outside
            // does not dismiss. The event is still passed to the superclass after dismissal.
            if (ev.getAction() == MotionEvent.ACTION_DOWN && this.isTouchOutside(rootLayout, (int) ev.getX(), (int) ev.getY())) {
                GridNewResultPage p = GridNewResultPage.build((byte) 43, ShareCard.this.shareContent, "cancel", "");
                new GridNewResultPage.ShareStateUpdater(statsSource).apply(p);

                this.dismiss();
            }

            return super.dispatchTouchEvent(ev);
        }

        /**
         * Compares a touch point with the view's bounds in window coordinates; the edges count as
         * inside. For example, with left 0 and width 720, x = 720 is inside and x = 721 is
         * outside.
         */
        private boolean isTouchOutside(View view, int x, int y) {
            int[] loc = new int[2];
            view.getLocationInWindow(loc);
            int left = loc[0];
            int top = loc[1];
            int width = view.getWidth();
            int height = view.getHeight();
            return x < left || x > left + width || y < top || y > top + height;
        }
    }

}
