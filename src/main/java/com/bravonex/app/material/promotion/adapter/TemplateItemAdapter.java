/*
 * Presents a list of templates to the promotion screen through PromotionDataSource by position.
 * Banner and title come from the template's resource getters, the logo and local price from its
 * fields, and the item type is its lock state. getCount is the only null-safe accessor; the rest
 * need a position below that count.
 */
package com.bravonex.app.material.promotion.adapter;

import com.bravonex.app.material.promotion.PromotionType;
import com.bravonex.app.material.promotion.callback.PromotionDataSource;
import com.bravonex.cloudlib.template.TemplateInfo;

import java.util.List;

public class TemplateItemAdapter implements PromotionDataSource<TemplateInfo> {

    private List<TemplateInfo> templates;

    public TemplateItemAdapter(List<TemplateInfo> templates) {
        this.templates = templates;
    }

    @Override
    public String getBannerUrl(int pos) {
        // Templates expose their banner through a getter rather than a bannerUrl field as the
        // other resource types do.
        return templates.get(pos).getResourceBannerUrl();
    }

    @Override
    public String  getLogoUrl(int pos)  {
        return templates.get(pos).logoUrl;
    }

    @Override
    public String getTitle(int pos)  {
        return templates.get(pos).getResourceDisplayName();
    }

    @Override
    public String getDescription(int pos) {
        return templates.get(pos).localPrice;
    }

    @Override
    public int getCount() {
        // A null template list reports zero items.
        return templates == null ? 0 : templates.size();
    }

    @Override
    public int getType() {
        return PromotionType.TEMPLATE;
    }

    @Override
    public int getItemType(int pos) {
        // Lock state is reported as the item type.
        return templates.get(pos).getLockState();
    }

    @Override
    public TemplateInfo getItem(int pos) {
        return templates.get(pos);
    }
}
