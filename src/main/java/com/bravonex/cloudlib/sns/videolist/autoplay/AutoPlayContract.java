/*
 * Lets a list that hands out items by index act as a SizeProvider. The default methods map a
 * position's share callback to getItemAt and the item count to getSize, so implementers need to
 * write only those two.
 */
package com.bravonex.cloudlib.sns.videolist.autoplay;

import com.bravonex.baselib.sns.data.list.item.ShareCallback;
import com.bravonex.cloudlib.sns.videolist.autoplay.provider.SizeProvider;

public interface AutoPlayContract {
    /** A list whose items are handed out by index. */
    interface ItemProvider extends SizeProvider {
        ShareCallback getItemAt(int index);

        int getSize();

        @Override
        default ShareCallback getShareCallback(int position) {
            return getItemAt(position);
        }

        @Override
        default int getVideoItemCount() {
            return getSize();
        }
    }
}
