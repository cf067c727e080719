/*
 * Fills a plain store row with a banner image, a letter-spaced title, a new tag, a premium flag,
 * and either the downloaded button or a price group. bind wires each clickable view to the
 * adapter's listener with the item as tag. It then picks the button state from four checks:
 * whether the resource is an IAP item, whether the current pay info grants access, whether point
 * payment is available, and whether the resource is stored locally. showOwnedState, showPriceState
 * and updateButtons each set the visibility of both the price group and the downloaded button, so
 * a recycled row never shows both.
 */
package com.bravonex.app.store.ui.holder;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravonex.app.R;
import com.bravonex.app.iab.IabManager;
import com.bravonex.app.iab.IabUtils;
import com.bravonex.app.resources.ResourceRepository;
import com.bravonex.app.resources.ResourceInfoHelper;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.resources.BaseResourcesInfo;
import com.bravonex.baselib.resources.ResourceLockUtils;

/**
 * 基本商店列表项布局
 */
public class StoreItemViewHolder extends BaseViewHolder {

    protected ImageView banner;
    protected TextView title;

    protected ViewGroup buttonGroup;
    protected View downloadedButton;
    protected TextView premiumIcon;

    protected TextView priceButton;

    protected ViewGroup pointPriceButton;

    protected TextView pointPriceText;

    protected View newIconContainer;

    protected TextView newIconTitle;

    protected View premiumFlag;

    private View premiumButtonLayout;

    public StoreItemViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    protected void initViews(View view) {

        banner = (ImageView) findViewById(R.id.store_item_banner);

        title = (TextView) findViewById(R.id.store_item_text);

        newIconContainer = (View) findViewById(R.id.store_new_icon_container);
        newIconTitle = (TextView) findViewById(R.id.store_new_icon_title);

        newIconTitle.setText(view.getResources().getText(R.string.tag_new));

        // 获取下载的图标按钮

        downloadedButton = findViewById(R.id.store_downloaded_btn);

        buttonGroup = (ViewGroup) findViewById(R.id.store_item_btn);
        premiumIcon = (TextView) buttonGroup.findViewById(R.id.premium_btn_icon);
        premiumButtonLayout = buttonGroup.findViewById(R.id.premium_btn_layout);
        priceButton = (TextView) buttonGroup.findViewById(R.id.price_btn);
        pointPriceButton = (ViewGroup) buttonGroup.findViewById(R.id.point_price_btn);
        pointPriceText = (TextView) buttonGroup.findViewById(R.id.point_price_text);

        premiumFlag = (View) findViewById(R.id.premium_flag);
    }

    /**
     * Puts a no-break space between characters, so "Art" becomes A, space, r, space, t and the
     * line can't wrap at that spacing; null or empty text clears the title.
     */
    public void setTitle(String titleText) {
        if (TextUtils.isEmpty(titleText)) {
            title.setText("");
        } else {
            StringBuilder displayName = new StringBuilder();
            for (int i = 0, len = titleText.length(); i < len; i++) {
                displayName.append(titleText.charAt(i));
                if (len > i + 1) {
                    displayName.append('\u00A0');//单字增加空白间距
                }
            }
            title.setText(displayName);
        }
    }

    @Override
    public void bind(BaseResourcesInfo info, String url, View.OnClickListener listener) {
        if (info == null) {
            return;
        }

        banner.setTag(info);
        banner.setOnClickListener(listener);

        newIconContainer.setVisibility(ResourceInfoHelper.isNewResource((ResourceRepository)info) ? View.VISIBLE : View.GONE);

        pointPriceButton.setTag(info);
        pointPriceButton.setOnClickListener(listener);

        premiumButtonLayout.setTag(info);
        premiumButtonLayout.setOnClickListener(listener);

        downloadedButton.setTag(info);

        downloadedButton.setOnClickListener(listener);

        // Reset on each bind; only showPriceState turns it back on, for free resources.
        premiumIcon.setVisibility(View.GONE);

        // The crown flag shows only for premium users on items that ask for it; the null checks
        // let layouts without that view bind.
        if (BaseResourcesInfo.needToShowCrownIcon(info) && IabUtils.isPremiumUser()) {
            if (premiumFlag != null) {
                premiumFlag.setVisibility(View.VISIBLE);
            }
        } else {
            if (premiumFlag != null) {
                premiumFlag.setVisibility(View.GONE);
            }
        }

        //显示网络图片
        loadImage(banner, url);

        IabManager.PremiumPayInfo payInfo = IabManager.getInstance().getPayInfo();

        // An IAP item that the pay info makes accessible shows the owned state. An inaccessible
        // one shows its prices when point payment is on. Every other case goes through
        // updateButtons.
        boolean isDownloaded = ResourceInfoHelper.isDownloadedToLocal((ResourceRepository) info);
        // 如果不是Iap相关的资源, 都按照非IAP处理．
        if (ResourceLockUtils.isIapResource(info)) {
            if (ResourceLockUtils.isAccessible(info, null, payInfo)) {
                showOwnedState(isDownloaded);
            } else {
                if (payInfo.isPointPayAvailable()) {
                    showPriceState(info);
                } else {
                    updateButtons(isDownloaded, info);
                }
            }
        } else {
            updateButtons(isDownloaded, info);
        }
    }

    /**
     * Stored resources show only the downloaded button; others get the price group from
     * showPriceState.
     */
    private void updateButtons(boolean isDownloaded, BaseResourcesInfo info) {
        if (isDownloaded) {
            downloadedButton.setVisibility(View.VISIBLE);
            buttonGroup.setVisibility(View.GONE);
        } else {
            showPriceState(info);
        }
    }

    /**
     * Access is already granted, so no price is shown: stored items show the downloaded button,
     * and others show the get label without a point price.
     */
    private void showOwnedState(boolean isDownloaded) {
        if (isDownloaded) {
            downloadedButton.setVisibility(View.VISIBLE);
            buttonGroup.setVisibility(View.GONE);
            pointPriceButton.setVisibility(View.GONE);
        }else {
            priceButton.setText(TheApplication.getAppContext().getResources().getString(R.string.get_word));
            pointPriceButton.setVisibility(View.GONE);
            // Lock Layout
            buttonGroup.setVisibility(View.VISIBLE);

            // Unlock Layout
            downloadedButton.setVisibility(View.GONE);
        }
    }

    private void showPriceState(BaseResourcesInfo itemInfo) {
        // An IAP resource that is not free shows its local price, and its point price when it has
        // one and point payment is available.
        if (ResourceLockUtils.isIapResource(itemInfo)) {
            if (ResourceLockUtils.isFreeResource(itemInfo)) {
                // 如果为PREMIUM_FREE状态,展示Prime标志和获取文字
                priceButton.setText(TheApplication.getAppContext().getResources().getString(R.string.get_word));
                premiumIcon.setVisibility(View.VISIBLE);
                pointPriceButton.setVisibility(View.GONE);
            } else {
                priceButton.setText(itemInfo.localPrice);
                pointPriceText.setText(itemInfo.points);
                pointPriceButton.setVisibility(IabManager.getInstance().getPayInfo().isPointPayAvailable()
                        && !TextUtils.isEmpty(itemInfo.points) ? View.VISIBLE : View.GONE);
            }
        } else {
            // Non-IAP items branch on value type. A free type 1 shows get with the premium icon,
            // while a non-free type 1 falls into the next cases and ends with the free label.
            // Types 0, 2 and 3 show get only for a non-premium user on a free resource; every
            // other case shows the free label.
            switch (itemInfo.getValueType()) {
                case 1:
                    if (ResourceLockUtils.isFreeResource(itemInfo)) {
                        priceButton.setText(TheApplication.getAppContext().getResources().getString(R.string.get_word));
                        premiumIcon.setVisibility(View.VISIBLE);
                        pointPriceButton.setVisibility(View.GONE);
                        break;
                    }
                    // fall through
                case 0:
                case 2:
                case 3:
                    // 如果非Primer用户,且为免费资源,展示获取按钮
                    if (!IabUtils.isPremiumUser() && ResourceLockUtils.isFreeResource(itemInfo)) {
                        priceButton.setText(TheApplication.getAppContext().getResources().getString(R.string.get_word));
                        pointPriceButton.setVisibility(View.GONE);
                    } else {
                        priceButton.setText(TheApplication.getAppContext().getResources().getString(R.string.store_free));
                        pointPriceButton.setVisibility(View.GONE);
                        premiumIcon.setVisibility(View.GONE);
                    }
                    break;
                default:
                    priceButton.setText(TheApplication.getAppContext().getResources().getString(R.string.store_free));
                    pointPriceButton.setVisibility(View.GONE);
                    premiumIcon.setVisibility(View.GONE);
                    break;
            }
        }
        // Lock Layout
        buttonGroup.setVisibility(View.VISIBLE);
        // Unlock Layout
        downloadedButton.setVisibility(View.GONE);
    }

    /**
     * Changes the banner's existing layout params in place; BaseStoreAdapter passes the screen
     * width and its derived height, for example 1080 by 530.
     */
    public void setBannerSize(int itemWidth, int itemHeight) {
        if (banner != null) {
            ViewGroup.LayoutParams layoutParams = banner.getLayoutParams();
            layoutParams.width = itemWidth;
            layoutParams.height = itemHeight;
        }
    }
}
