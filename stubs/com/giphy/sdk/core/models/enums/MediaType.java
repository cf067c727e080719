/* Stand-in for the Giphy UI SDK, which no registry serves: holds only the members the app calls; the grid loads nothing. */
package com.giphy.sdk.core.models.enums;

public enum MediaType { sticker, text, emoji, gif }
