/*
 * Reads the saved file's info from the intent and finishes at once if there is none. Otherwise it
 * starts the share session in NewShareManager and shows two cards in a RecyclerView: the
 * ResultPageController first, then the ShareCard it was given. The cards list is both the
 * adapter's data and the set of objects that receive onResume, onPause and onDestroy, so each card
 * follows the activity's lifecycle. Each card's item type must match the layout chosen in
 * onCreateViewHolder.
 */
package com.bravonex.app.cloud.share.newshare;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravonex.app.R;
import com.bravonex.app.cloud.share.newshare.adcard.AdapterItem;
import com.bravonex.app.cloud.share.newshare.adcard.ResultPageController;
import com.bravonex.app.cloud.share.newshare.adcard.ShareCard;
import com.bravonex.app.release.ParentActivity;
import com.bravonex.baselib.common.BaseViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * The result page after a save: the preview card of the saved file (extra "share_info") and the
 * card of apps to share it to.
 */
public class NewShareActivity extends ParentActivity {
    public interface ShareCallback {
        void onShared(String packageName);
    }

    private final List<AdapterItem> cards = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NewShareInfoItem info = NewShareInfoItem.fromIntent(getIntent());
        // Without share info no layout is set and the cards list stays empty, so the lifecycle
        // loops do nothing.
        if (info == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_new_share);
        // startShare keeps the first start time, so a page opened again while a session is running
        // does not restart the clock.
        NewShareManager.getInstance().startShare();
        // The same ShareCard instance is handed to the controller and also listed as a card of its
        // own.
        ShareCard shareCard = new ShareCard(this, info, false, false);
        cards.add(new ResultPageController(this, info, true, false, false, shareCard, false));
        cards.add(shareCard);
        RecyclerView list = findViewById(R.id.result_page_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(new RecyclerView.Adapter<BaseViewHolder>() {
            @Override
            public int getItemViewType(int position) {
                return cards.get(position).getItemType();
            }

            @NonNull
            @Override
            public BaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                // Type 1 gets the preview layout; every other type gets the share layout.
                int layout = viewType == 1 ? R.layout.result_preview_card : R.layout.result_share_card;
                return new BaseViewHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
            }

            @Override
            public void onBindViewHolder(@NonNull BaseViewHolder holder, int position) {
                cards.get(position).bindView(holder, position);
            }

            @Override
            public int getItemCount() {
                return cards.size();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        for (AdapterItem card : cards) card.onResume();
    }

    @Override
    protected void onPause() {
        // Cards pause before the superclass does, the reverse of onResume, where they resume after
        // it.
        for (AdapterItem card : cards) card.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        for (AdapterItem card : cards) card.onDestroy();
        // The list is cleared once every card has been destroyed, so no card stays referenced.
        cards.clear();
        super.onDestroy();
    }
}
