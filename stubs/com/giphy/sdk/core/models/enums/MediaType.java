/* Replacement for the Giphy UI SDK (served by no registry): only the members the app calls; GiphyGridView asks a Giphy-style search API at the address its setting apiBaseUrl gives. */
package com.giphy.sdk.core.models.enums;

public enum MediaType { sticker, text, emoji, gif }
