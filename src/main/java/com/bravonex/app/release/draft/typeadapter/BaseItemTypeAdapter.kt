package com.bravonex.app.release.draft.typeadapter

import android.content.Context
import com.bravonex.app.release.BaseItem
import com.bravonex.baselib.common.TheApplication
import com.google.gson.ExclusionStrategy
import com.google.gson.FieldAttributes
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.InstanceCreator
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Modifier
import java.lang.reflect.Type

/**
 * Writes a draft's items (stickers, texts, watermarks...) with their concrete class, so the draft
 * reopens with the same kinds of item. Only plain state is kept: views, bitmaps, listeners and
 * other items are left out and rebuilt by the editor.
 */
class BaseItemTypeAdapter : JsonSerializer<BaseItem>, JsonDeserializer<BaseItem> {

    override fun serialize(src: BaseItem, typeOfSrc: Type, context: JsonSerializationContext): JsonElement {
        val json = JsonObject()
        json.addProperty(KEY_CLASS, src.javaClass.name)
        json.add(KEY_DATA, plainGson(null, null).toJsonTree(src))
        return json
    }

    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): BaseItem? {
        val obj = json.asJsonObject
        val cls = Class.forName(obj.get(KEY_CLASS).asString).asSubclass(BaseItem::class.java)
        val item = cls.getConstructor(Context::class.java).newInstance(TheApplication.getAppContext())
        return plainGson(cls, item).fromJson(obj.get(KEY_DATA), cls)
    }

    private fun plainGson(cls: Class<out BaseItem>?, instance: BaseItem?): Gson {
        val builder = GsonBuilder().serializeSpecialFloatingPointValues()
            .excludeFieldsWithModifiers(Modifier.STATIC, Modifier.TRANSIENT)
            .setExclusionStrategies(object : ExclusionStrategy {
                override fun shouldSkipField(f: FieldAttributes) = !isPlain(f.declaredClass)
                override fun shouldSkipClass(clazz: Class<*>) = false
            })
        if (cls != null && instance != null) builder.registerTypeAdapter(cls, InstanceCreator { instance })
        return builder.create()
    }

    /** State Gson can write: values, strings, arrays and collections, and app classes that are not items or views. */
    private fun isPlain(type: Class<*>): Boolean {
        if (type.isPrimitive || type.isEnum || type == String::class.java) return true
        if (type.isArray) return isPlain(type.componentType!!)
        if (BaseItem::class.java.isAssignableFrom(type)) return false
        if (java.util.Collection::class.java.isAssignableFrom(type) || java.util.Map::class.java.isAssignableFrom(type)) return true
        if (type.isInterface || Function::class.java.isAssignableFrom(type)) return false
        var c: Class<*>? = type
        while (c != null) {
            val name = c.name
            if (name.startsWith("android.") || name.startsWith("androidx.") || name.startsWith("kotlin.jvm.")) {
                return name == "android.graphics.PointF" || name == "android.graphics.RectF"
            }
            c = c.superclass
        }
        return true
    }

    companion object {
        private const val KEY_CLASS = "class"
        private const val KEY_DATA = "data"
    }
}
