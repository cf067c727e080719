/*
 * Serializes a draft's BaseItem values for Gson. Null stays JSON null in both directions, and an
 * object whose class is not named or cannot be found reads back as null instead of failing.
 */
package com.bravonex.app.release.draft.typeadapter

import android.content.Context
import com.bravonex.app.release.BaseItem
import com.bravonex.baselib.common.TheApplication
import com.google.gson.JsonParser
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

/**
 * Writes a draft's items through their own toDraftJson, which names the item's class, and reads
 * them back by building that class and handing it the object through draftFromJson.
 */
class BaseItemTypeAdapter : TypeAdapter<BaseItem>() {

    override fun write(out: JsonWriter, value: BaseItem?) {
        if (value == null) out.nullValue() else value.toDraftJson(out)
    }

    override fun read(reader: JsonReader): BaseItem? {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull()
            return null
        }
        val json = JsonParser.parseReader(reader).asJsonObject
        val name = json.get("class")?.asString ?: return null
        // Packages are tried in list order, and the first one that loads a BaseItem subclass wins.
        // A name found in none of them, or one naming a class that is not a BaseItem, gives null.
        val cls = PACKAGES.firstNotNullOfOrNull { pkg ->
            try { Class.forName(pkg + name).asSubclass(BaseItem::class.java) } catch (e: Exception) { null }
        } ?: return null
        // The class needs a public constructor that takes one Context, and it receives the
        // application context.
        val item = cls.getConstructor(Context::class.java).newInstance(TheApplication.getAppContext())
        // If draftFromJson returns anything that is not a BaseItem, the item just built is
        // returned instead.
        return item.draftFromJson(json) as? BaseItem ?: item
    }

    companion object {
        private val PACKAGES = listOf("com.bravonex.app.release.", "com.bravonex.app.release.text.", "com.bravonex.app.watermark.model.")
    }
}
