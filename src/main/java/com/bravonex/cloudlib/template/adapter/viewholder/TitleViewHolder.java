/*
 * Header row that finds its title text and container and shows a template's title. It assigns none
 * of the base class's image fields, so loadImage does not apply to this holder.
 */
package com.bravonex.cloudlib.template.adapter.viewholder;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravonex.cloudlib.R;
import com.bravonex.cloudlib.template.TemplateInfo;

public class TitleViewHolder extends BaseTemplateViewHolder {
    public TextView titleText;
    public ViewGroup titleContainer;

    public TitleViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    protected void findViews(View itemView) {
        titleText = (TextView) itemView.findViewById(R.id.title);
        titleContainer = (ViewGroup) itemView.findViewById(R.id.title_container);
    }

    /**
     * viewType is ignored, and info must not be null.
     */
    public void bindTitle(TemplateInfo info, int viewType) {
        titleText.setText(info.getTitle());
    }
}
