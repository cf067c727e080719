/*
 * Index-based read access to one promotion section: its type, its item count, and per-index text,
 * image URLs, item types and items.
 */
package com.bravonex.app.material.promotion.callback;

public interface PromotionDataSource<T> {
    public int getType();

    public int getCount();

    public String getLogoUrl(int index);

    public String getTitle(int index);

    public String getDescription(int index);

    public T getItem(int index);

    public String getBannerUrl(int index);

    public int getItemType(int index);
}
