/*
 * Converts the container's edited images to and from a JSON array using Gson's reflection over
 * EditImage.
 */
package com.bravonex.app.cache.section;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.bravonex.app.release.EditImage;
import com.bravonex.app.release.ImageContainer;

/**
 * 图片
 */
public class ImagesCodec extends SectionCodec {
    public static String encode(Gson g, ImageContainer ic){
        EditImage[] images = ic.getImages();
        // Null and empty both become "[]", so a decode of that output sets a zero-length array.
        if (images == null || images.length == 0) {
            EditImage[] ims = new EditImage[0];
            return g.toJson(ims);
        }

        return g.toJson(images);
    }

    public static boolean decode(Context context, JsonElement json, Gson g, ImageContainer ic){
        if (json == null) {
            return false;
        }
        try {
            // A non-array element throws, returns false and leaves the images untouched.
            ic.setImages(g.fromJson(json.getAsJsonArray(), EditImage[].class));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
