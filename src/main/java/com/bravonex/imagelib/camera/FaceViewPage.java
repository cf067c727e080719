/*
 * Wraps a supplied RecyclerView and its face-sticker adapter in a LinearLayout page, filling the
 * width and sized to content height. Only the four-argument constructor fills the recycler,
 * adapter and listener. The two attribute constructors build an empty layout and leave those
 * fields null. Scroll-state changes from the recycler are passed on to the ValueListener, so the
 * owner can react when the grid starts or stops scrolling.
 */
package com.bravonex.imagelib.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.bravonex.imagelib.camera.adapter.FaceStickerAdapter;

/**
 * 显示人脸的每一页
 */
public class FaceViewPage extends LinearLayout {

    private RecyclerView recyclerView;
    private FaceStickerAdapter adapter;
    private ValueListener listener;

    public FaceViewPage(Context context, RecyclerView recyclerView, FaceStickerAdapter adapter, ValueListener listener) {

        super(context);

        this.recyclerView = recyclerView;
        // 关联数据适配器
        this.adapter = adapter;
        this.recyclerView.setAdapter(this.adapter);
        this.addView(this.recyclerView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.listener = listener;
        // Only scroll-state changes are passed on, while onScrolled just runs the default. The
        // listener is read through the outer page when each event arrives, and a null listener
        // drops the event.
        this.recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (FaceViewPage.this.listener != null) {
                    FaceViewPage.this.listener.onGridScrollStateChanged(newState);
                }
            }
        });
    }

    public FaceViewPage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FaceViewPage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


}
