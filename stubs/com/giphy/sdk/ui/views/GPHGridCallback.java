/* Stand-in for the Giphy UI SDK, which no registry serves: holds only the members the app calls; the grid loads nothing. */
package com.giphy.sdk.ui.views;

import com.giphy.sdk.core.models.Media;

public interface GPHGridCallback {
    void didSelectMedia(Media media);
    void contentDidUpdate(int resultCount);
}
