/*
 * Fills a card view with up to three entries from a PromotionDataSource and turns taps on those
 * entries into a selection on the PromotionViewModel. bind sets the card's count and header, then
 * fills each slot's image, title, button text and description. If the view also implements
 * PromotionActionHandler, bind registers this binder as the slot listener. A later
 * onItemSelected(index) then wraps the chosen item, together with the source's type, in an
 * IndexedValue and hands it to setTabState. Both fields are set once in the constructor and only
 * read afterwards.
 */
package com.bravonex.app.material.promotion.binder;

import android.content.Context;

import com.bravonex.app.R;
import com.bravonex.app.iab.IabManager;
import com.bravonex.app.material.promotion.PromotionType;
import com.bravonex.app.material.promotion.PromotionViewModel;
import com.bravonex.app.material.promotion.callback.PromotionActionHandler;
import com.bravonex.app.material.promotion.callback.PromotionActionListener;
import com.bravonex.app.material.promotion.callback.PromotionBinder;
import com.bravonex.app.material.promotion.callback.PromotionDataSource;
import com.bravonex.app.material.promotion.callback.PromotionItemView;
import com.bravonex.app.material.promotion.value.IndexedValue;

public class CardPromotionBinder<U> implements PromotionBinder<PromotionItemView>, PromotionActionListener {
    /**
     * Supplies every slot's content and the type used for both the header and the IndexedValue;
     * getCount returns 0 and onItemSelected does nothing when it is null.
     */
    private PromotionDataSource<U> dataSource;
    private PromotionViewModel selectionListener;

    public CardPromotionBinder(PromotionDataSource<U> promotionItems, PromotionViewModel listener) {
        this.dataSource = promotionItems;
        this.selectionListener = listener;
    }

    @Override
    public int getType() {
        return dataSource.getType();
    }

    /**
     * The count given to the view is the full source size and may exceed the three slots that bind
     * fills.
     */
    public int getCount() {
        if (dataSource != null)
            return dataSource.getCount();

        return 0;
    }

    @Override
    public void bind(PromotionItemView itemView) {
        itemView.setItemCount(getCount());
        itemView.setHeader(buildTitle(itemView.getContext()));

        IabManager.PremiumPayInfo payInfo = IabManager.getInstance().getPremiumPayInfo();
        // Example: a source of 5 items gives setItemCount(5) but fills only slots 0, 1 and 2,
        // while a source of 2 items fills only slots 0 and 1.
        for (int i = 0; i < Math.min(dataSource.getCount(), 3); i++) {
            // The description is blanked when the item type is 5 or 9, or when the pay info is
            // ready and reports premium, which blanks every slot's description.
            boolean isLock = (dataSource.getItemType(i) == 5
                    || dataSource.getItemType(i) == 9
                    || (payInfo.isReady() && payInfo.isPremium()));

            // the first item shows the banner, the others their logo
            String tip = (i == 0) ?
                    dataSource.getBannerUrl(i) : dataSource.getLogoUrl(i);

            itemView.setImage(i, tip);
            itemView.setTitle(i, dataSource.getTitle(i));
            itemView.setButtonText(i, itemView.getContext().getResources().getString(R.string.get_word));
            itemView.setDescription(i, isLock ? "" : dataSource.getDescription(i));

            if (itemView instanceof PromotionActionHandler) {
                PromotionActionHandler handler = (PromotionActionHandler) itemView;

                // Every slot gets a click listener, only slot 0 an image click listener, both
                // routed to onItemSelected.
                handler.setClickListener(i, this);
                if (i == 0) {
                    handler.setImageClickListener(i, this);
                }
            }
        }
    }

    private String buildTitle(Context context) {
        // Any type other than these four constants falls through to the literal "no title".
        if (getType() == PromotionType.BACKGROUND) {
            return context.getResources().getString(R.string.selected_background);
        } else if (getType() == PromotionType.FILTER) {
            return context.getResources().getString(R.string.selected_filter);
        } else if (getType() == PromotionType.CARD) {
            return context.getResources().getString(R.string.selected_card);
        } else if (getType() == PromotionType.STICKER) {
            return context.getResources().getString(R.string.selected_sticker);
        }

        return "no title";
    }

    @Override
    public void onItemSelected(int index) {
        // Indices outside 0..count-1 are ignored, so a stale slot index after the source shrinks
        // does nothing.
        if (dataSource != null && (index >= 0 && index < dataSource.getCount())) {
            // Slot indices map straight to data-source indices, because bind fills slot i from
            // item i.
            IndexedValue<U> indexedValue = new IndexedValue<>(dataSource.getType(), dataSource.getItem(index));
            selectionListener.setTabState(indexedValue);
        }
    }
}
