/*
 * Binds up to three promotion entries into one recycler card: a main entry from the card layout
 * and two sub-entries inflated from a shared sub-item layout. The constructor gathers each entry's
 * views into an ItemViews slot indexed 0 to 2, so the PromotionItemView setters reach an entry by
 * index. A caller sets the count to show or hide slots, then fills in title, image, description,
 * button text and click listeners per index. Indexes outside 0 to 2 are ignored by every setter.
 */
package com.bravonex.app.material.promotion.holder;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bravonex.app.R;
import com.bravonex.app.material.promotion.callback.PromotionActionHandler;
import com.bravonex.app.material.promotion.callback.PromotionActionListener;
import com.bravonex.app.material.promotion.callback.PromotionItemView;

public class PromoteCardHolder extends RecyclerView.ViewHolder
    implements PromotionActionHandler, PromotionItemView {

  private TextView titleText;

  private View cardView;
  private ImageView mainImage;
  private TextView mainTitle;
  private TextView mainPrice;
  private TextView mainGetButton;
  private TextView defaultImage;
  private LinearLayout otherPromoteLayout;
  /**
   * Slot 0 is the main entry and slots 1 and 2 are the sub-entries; the length 3 is the bound
   * every index check uses.
   */
  private ItemViews[] itemViews = new ItemViews[3];

  /**
   * Groups the views of one entry so the setters can treat the main entry and the sub-entries the
   * same way.
   */
  private static class ItemViews{
    private ImageView image;
    private TextView title;
    private TextView price;
    private TextView getButton;
    private TextView defaultImage;
    private View rootView;
  }


  public PromoteCardHolder(View view) {
    super(view);

    titleText = (TextView) view.findViewById(R.id.card_title);
    mainImage = (ImageView) view.findViewById(R.id.main_promote_image);
    mainTitle = (TextView) view.findViewById(R.id.main_promote_title);
    mainPrice = (TextView) view.findViewById(R.id.main_promote_price);
    mainGetButton = (TextView) view.findViewById(R.id.main_promote_get);
    defaultImage = (TextView)view.findViewById(R.id.default_image);
    otherPromoteLayout = (LinearLayout) view.findViewById(R.id.other_promote);



    itemViews[0] = new ItemViews();
    itemViews[0].image = mainImage;
    itemViews[0].title = mainTitle;
    itemViews[0].price = mainPrice;
    itemViews[0].getButton = mainGetButton;
    itemViews[0].rootView = cardView;
    itemViews[0].defaultImage = defaultImage;

    // Must run after otherPromoteLayout is looked up, since the sub-items are added into it.
    addSubItems();

  }

  private void addSubItems() {
    // Passing itemView as parent gives the inflated view layout params without attaching it; it is
    // attached through addView below.
    View mainSubView = LayoutInflater.from(itemView.getContext()).inflate(R.layout.material_promote_sub_item_layout, (ViewGroup)itemView, false);
    itemViews[1] = new ItemViews();
    itemViews[1].image = (ImageView) mainSubView.findViewById(R.id.second_promote_image);
    itemViews[1].title = (TextView) mainSubView.findViewById(R.id.second_promote_title);
    itemViews[1].price = (TextView) mainSubView.findViewById(R.id.second_promote_price);
    itemViews[1].getButton = (TextView) mainSubView.findViewById(R.id.second_promote_get);
    itemViews[1].defaultImage = (TextView) mainSubView.findViewById(R.id.default_image);
    itemViews[1].rootView = mainSubView;
    // Slot 1 is added before slot 2, so the order on screen follows the index.
    otherPromoteLayout.addView(mainSubView);

    View subView = LayoutInflater.from(itemView.getContext()).inflate(R.layout.material_promote_sub_item_layout, (ViewGroup)itemView, false);
    itemViews[2] = new ItemViews();
    itemViews[2].image = (ImageView) subView.findViewById(R.id.second_promote_image);
    itemViews[2].title = (TextView) subView.findViewById(R.id.second_promote_title);
    itemViews[2].price = (TextView) subView.findViewById(R.id.second_promote_price);
    itemViews[2].getButton = (TextView) subView.findViewById(R.id.second_promote_get);
    itemViews[2].defaultImage = (TextView) subView.findViewById(R.id.default_image);
    itemViews[2].rootView = subView;

    otherPromoteLayout.addView(subView);
  }


  @Override
  public void setItemCount(int count){
    // Everything is made visible first because a recycled holder may still hide slots from an
    // earlier bind.
    otherPromoteLayout.setVisibility(View.VISIBLE);
    itemViews[1].rootView.setVisibility(View.VISIBLE);
    itemViews[2].rootView.setVisibility(View.VISIBLE);

    // 1: main item only, 2: main item and one other
    if (count == 1) {
      otherPromoteLayout.setVisibility(View.GONE);
    } else if (count == 2){
      itemViews[2].rootView.setVisibility(View.GONE);
    }
  }

  @Override
  public void setHeader(String header) {
    titleText.setText(header);
  }

  @Override
  public void setTitle(final int index, final String title) {
    if (index < 0 || index >= itemViews.length) {
      return;
    }

    itemViews[index].title.setText(title);
  }

  @Override
  public void setImage(final int index, String url) {
    if (index < 0 || index >= itemViews.length) {
      return;
    }

    // Glide ties the request to the holder's context and loads the url straight into the slot's
    // image view.
    Glide.with(getContext())
        .load(url)
        .listener(new RequestListener<Drawable>() {
          @Override
          public boolean onLoadFailed(GlideException glideException, Object o, Target<Drawable> target, boolean b) {
            // On failure the slot's placeholder view is shown; returning true tells Glide the
            // failure is handled, so it is not passed on to the target.
            itemViews[index].defaultImage.setVisibility(View.VISIBLE);
            return true;
          }

          @Override
          public boolean onResourceReady(Drawable drawable, Object o, Target<Drawable> target, DataSource dataSource, boolean b) {
            // Returning false lets Glide set the drawable on the image view as usual.
            return false;
          }
        })
        .into(itemViews[index].image);
  }

  @Override
  public void setDescription(int index, String description) {
    if (index < 0 || index >= itemViews.length) {
      return;
    }

    // A null or empty description hides the price view instead of showing blank text.
    if (TextUtils.isEmpty(description)) {
      itemViews[index].price.setVisibility(View.GONE);
    } else {
      itemViews[index].price.setVisibility(View.VISIBLE);
      itemViews[index].price.setText(description);
    }
  }

  @Override
  public void setButtonText(int index, String text) {
    if (index < 0 || index >= itemViews.length) {
      return;
    }

    itemViews[index].getButton.setText(text);
  }

  @Override
  public Context getContext() {
    return itemView.getContext();
  }

  @Override
  public void setClickListener(final int index, final PromotionActionListener listener) {
    if (index < 0 || index >= itemViews.length) {
      return;
    }

    // The button and the whole entry report the same index to the listener, so either tap selects
    // the entry.
    itemViews[index].getButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        listener.onItemSelected(index);
      }
    });

    // Only slots that have a root view get the whole-entry handler; the sub-item slots hold their
    // inflated view here.
    if(itemViews[index].rootView != null) {
      itemViews[index].rootView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          listener.onItemSelected(index);
        }
      });
    }
  }

  @Override
  public void setImageClickListener(final int index, final PromotionActionListener listener) {
    if (index < 0 || index >= itemViews.length) {
      return;
    }
    // Reports the same index as the other click handlers.
    itemViews[index].image.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        listener.onItemSelected(index);
      }
    });
  }

}
