/*
 * The payload sits under "data". Its two lists are matched by field name and stay null when the
 * answer leaves them out, so read them with a null check.
 */
package com.bravonex.baselib.sns.data.response;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/** The server's camera sticker list: the groups (tabs) and the sticker models they refer to. */
public class CameraStickerResponse extends SnsBaseResponse {
    @SerializedName("data")
    public DataResponse dataResponse;

    public static class DataResponse {
        public List<CameraStickerGroup> cameraStickerGroupList;
        public List<CameraStickerModel> cameraStickerModelList;
    }
}
