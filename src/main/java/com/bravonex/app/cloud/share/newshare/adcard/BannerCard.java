/*
 * Binds a promotional banner card into a list row: it always sets the two logo glyphs and wires
 * the call-to-action button. When a config is present and the network is available, it also
 * applies optional description text and colors, and loads a background image with Glide. The image
 * load waits until the root view has been laid out, so it can be sized to the card. The destroyed
 * flag, set by onDestroy, is checked by the deferred pre-draw listener and the image callback so
 * they stop touching views once the card is gone. Through ShareCallback, a false visibility report
 * logs an event and bumps a daily show counter.
 */
package com.bravonex.app.cloud.share.newshare.adcard;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.bravonex.app.R;
import com.bravonex.app.cloud.share.newshare.listener.ShareActionListener;
import com.bravonex.baselib.common.BaseViewHolder;
import com.bravonex.baselib.gridlog.PremiumPlanLog;
import com.bravonex.baselib.network.NetworkUtils;
import com.bravonex.baselib.prefs.AppPreferences;
import com.bravonex.baselib.sns.visibility.calculator.items.ShareCallback;

public class BannerCard implements AdapterItem , ShareCallback {

  private ShareActionListener actionListener;
  private BannerConfig config;
  /**
   * Starts false and is only ever set to true, by onDestroy; it is never reset.
   */
  private boolean destroyed;

  public BannerCard(ShareActionListener actionListener ,BannerConfig config) {
    this.actionListener = actionListener;
    this.config = config;
  }


  @Override
  public void onPause() {

  }

  @Override
  public void onResume() {

  }

  @Override
  public void onDestroy() {
    destroyed = true;
  }

  @Override
  public int getItemType() {
    // Fixed type value for this card; PremiumVideoCard returns 24.
    return 23;
  }

  @Override
  public void bindView(BaseViewHolder holder, int position) {

    TextView leftLogo = (TextView) holder.getView(R.id.left_luna_logo);
    leftLogo.setText(R.string.iconfont_glory_left);

    TextView rightLogo = (TextView) holder.getView(R.id.right_luna_logo);
    rightLogo.setText(R.string.iconfont_glory_right);


    final TextView titleLogo1 = (TextView) holder.getView(R.id.titleLogo1);
    final TextView titleLogo2 = (TextView) holder.getView(R.id.titleLogo2);
    final TextView descriptionView = (TextView) holder.getView(com.bravonex.cloudlib.R.id.description);
    final ImageView imageView = (ImageView) holder.getView(R.id.background);
    holder.getView(R.id.background_cover);
    final View root = holder.getView(R.id.root);

    final TextView cta = (TextView) holder.getView(R.id.cta);
    // Wired on every bind, even with a null config; the handler then does nothing because it
    // checks config itself.
    cta.setOnClickListener(ctaClickListener);

    // With no config or no network, none of the config is applied, and the views keep their
    // existing text, colors and image.
    if (config != null && NetworkUtils.isNetworkAvailable()) {
      if (!TextUtils.isEmpty(config.imageUrl)) {
        final SimpleTarget<Bitmap> target =
            new SimpleTarget<Bitmap>() {
          @Override
          public void onResourceReady(Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {
            // Glide may deliver the bitmap after onDestroy, so the flag is checked again here
            // before the image view is touched.
            if(!destroyed){
              imageView.setVisibility(View.VISIBLE);
              imageView.setImageBitmap(bitmap);
            }
          }
        };

        // Load the image only once the root has been measured, sized to fill it.
        root.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
          @Override
          public boolean onPreDraw() {
            if (!destroyed && root.getViewTreeObserver() != null) {
              // Removing itself on the first run that passes the check means only one image load
              // is started per bind.
              root.getViewTreeObserver().removeOnPreDrawListener(this);
              int width = root.getWidth();
              int height = root.getHeight();

              ViewGroup.LayoutParams lp = imageView.getLayoutParams();
              // If the image view has no layout params, new ones are created; in both branches
              // they end up with the root's measured width and height, so the image covers the
              // whole card.
              if (lp == null) {
                lp = new ViewGroup.LayoutParams(width, height);
                imageView.setLayoutParams(lp);
              }
              lp.width = width;
              lp.height = height;
              imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
              Glide.with(imageView.getContext())
                  .asBitmap()
                  .load(config.imageUrl)
                  .diskCacheStrategy(DiskCacheStrategy.DATA)
                  .into(target);
            }
            // Returning false cancels the current draw pass, so the next frame is drawn with the
            // updated size.
            return false;
          }
        });

      }

      if (!TextUtils.isEmpty(config.description)) {
        descriptionView.setText(config.description);
      }

      // A value of 0 counts as "not set" in all four color checks, so a fully transparent color
      // can never be applied this way.
      if (config.titleColor != 0) {
        leftLogo.setTextColor(config.titleColor);
        rightLogo.setTextColor(config.titleColor);
        titleLogo1.setTextColor(config.titleColor);
        titleLogo2.setTextColor(config.titleColor);
      }
      if (config.descriptionColor != 0) {
        descriptionView.setTextColor(config.descriptionColor);
      }
      if (config.ctaTextColor != 0) {
        cta.setTextColor(config.ctaTextColor);
      }
      if (config.ctaBackgroundColor != 0) {
        cta.setBackgroundColor(config.ctaBackgroundColor);
      }


    }



  }

  @Override
  public void onVisible(boolean visible, int position) {
    // Logs only when visible is false, and adds 1 to the daily show count each time that happens.
    if(!visible){
      PremiumPlanLog.logOperation(
          (byte) 1, (byte)13, "",
          (byte) 99);

      AppPreferences.getInstance().addResultPagePremiumCardDailyShowCount(1);
    }
  }

  @Override
  public void deactivate(View view, int position) {

  }

  @Override
  public String getUniqueTag() {
    return null;
  }


  @Override
  public void onInvisible() {
  }

  @Override
  public void setActive(View view, int position) {

  }

private View.OnClickListener ctaClickListener = new View.OnClickListener() {
  @Override
  public void onClick(View v) {
    if(actionListener != null && config != null){
      // A variant above 1 sends action 14 and anything else sends 13; for example, variant 2 gives
      // 14, while 0 or 1 gives 13.
      actionListener.onActionSelected(config.variant > 1 ? 14 : 13);
    }
  }
};

  /**
   * Plain holder filled by the caller; empty strings and zero colors mean that bindView leaves the
   * matching view unchanged.
   */
  public static class BannerConfig {
    public String imageUrl;
    public String description;
    public int variant;
    public int titleColor;
    public int descriptionColor;
    public int ctaTextColor;
    public int ctaBackgroundColor;
  }

}
