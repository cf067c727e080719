/*
 * Subclasses d_2 and, after running the superclass's a, passes the String and InputStream class
 * objects and a new DropboxModelLoader.Factory to registry's b.
 */
package com.bravonex.glide

import android.content.Context
import com.bumptech.glide.c.d_2
import com.bumptech.glide.e_2
import com.bumptech.glide.j
import com.bravonex.cloudlib.dropbox.DropboxModelLoader
import java.io.InputStream

class AppGlideModule : d_2() {

    override fun a(context: Context, glide: e_2, registry: j) {
        super.a(context, glide, registry)
        registry.b(String::class.java, InputStream::class.java, DropboxModelLoader.Factory())
    }
}
