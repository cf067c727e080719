/*
 * Card whose only binding is a click listener on its call-to-action view. The click sends action
 * 35 to the share listener and logs it. The isPremium flag picks the first byte of both log calls:
 * the click log and the one written when a visibility report is false. Apart from that, the
 * lifecycle and ShareCallback methods do nothing.
 */
package com.bravonex.app.cloud.share.newshare.adcard;

import android.view.View;
import android.widget.TextView;

import com.bravonex.app.R;
import com.bravonex.app.cloud.share.newshare.listener.ShareActionListener;
import com.bravonex.baselib.common.BaseViewHolder;
import com.bravonex.baselib.gridlog.PremiumPlanLog;
import com.bravonex.baselib.prefs.AppPreferences;
import com.bravonex.baselib.sns.visibility.calculator.items.ShareCallback;

public class PremiumVideoCard implements AdapterItem , ShareCallback {
  private ShareActionListener actionListener;
  private boolean isPremium ;
  public PremiumVideoCard(ShareActionListener actionListener ,
      BannerCard.BannerConfig config, boolean isPremiumUser) {
    this.actionListener = actionListener;
    this.isPremium = isPremiumUser;
  }
  @Override
  public void onVisible(boolean visible, int position) {
    if(!visible){
      PremiumPlanLog.logOperation(
          isPremium ? (byte) 58 : (byte) 1, (byte)35, "",
          (byte) 99);
      AppPreferences.getInstance().addResultPagePremiumCardDailyShowCount(1);
    }
  }

  @Override
  public void onPause() {
  }

  @Override
  public void onResume() {
  }

  @Override
  public void onDestroy() {
  }

  @Override
  public int getItemType() {
    // Fixed type value for this card; BannerCard returns 23.
    return 24;
  }

  @Override
  public void bindView(BaseViewHolder holder, int position) {
    TextView ctaView = (TextView) holder.getView(R.id.result_premium_video_cta);
    ctaView.setOnClickListener(ctaClickListener);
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
      // Without a listener the click is ignored entirely, and no log is written either.
      if (actionListener != null) {
        // The action is dispatched before logging, so the log still records the click even if the
        // listener changes the screen.
        actionListener.onActionSelected(35);
        PremiumPlanLog.logOperation(isPremium ?
                (byte) 59 : (byte) 11,
            (byte)35, "", (byte) 99);
      }
    }
  };
}
