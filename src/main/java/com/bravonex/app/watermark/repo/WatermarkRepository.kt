/*
 * Keeps the watermark settings in one place: four attribute maps keyed by item id (logo, name,
 * social, original) and stored JSON lists of logo, name, social and saved watermark items. The
 * init block fills the maps once, when the object is first used. Each save writes the entry into
 * its map and then stores the whole map as JSON, and each getter returns a Gson copy. Load methods
 * fall back to built-in preset lists when the stored JSON can't be read, and several also write
 * those presets back. refreshAll strips content a non-premium user may not keep and then rebuilds
 * the maps from storage.
 */
package com.bravonex.app.watermark.repo

import android.text.TextUtils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.bravonex.app.R
import com.bravonex.app.common.AppConfig
import com.bravonex.app.iab.IabUtils
import com.bravonex.app.prefs.PreferenceDelegate
import com.bravonex.app.release.attrib.AlphaItemAttrib
import com.bravonex.app.release.attrib.TextAttrib
import com.bravonex.app.watermark.config.CustomItem
import com.bravonex.app.watermark.config.ImageItem
import com.bravonex.app.watermark.config.ItemBase
import com.bravonex.app.watermark.config.ItemIds
import com.bravonex.app.watermark.config.ItemType
import com.bravonex.app.watermark.config.ResourceItem
import com.bravonex.app.watermark.config.ShapeItem
import com.bravonex.app.watermark.config.TemplateItem
import com.bravonex.app.watermark.model.WaterMarkSaveItem
import com.bravonex.app.watermark.util.WatermarkPathUtils
import com.bravonex.baselib.common.TheApplication
import com.bravonex.baselib.isNull
import com.bravonex.baselib.prefs.AppSettings
import com.bravonex.baselib.watermark.WatermarkInfo
import java.lang.reflect.Type

object WatermarkRepository {
    /**
     * Cached attribute maps; every public getter and saver dereferences them with !!, so they must
     * stay filled by loadAttribRepos except for the moment inside refreshAll between nulling and
     * reloading.
     */
    private var logoWaterMarkAttribRepo: LogoWaterMarkAttribResponse? = null
    private var nameWaterMarkAttribRepo: NameWaterMarkAttribResponse? = null
    private var socialWaterMarkAttribRepo: SocialWaterMarkAttribResponse? = null
    private var originalWaterMarkAttribRepo: OriginalWaterMarkAttribResponse? = null
    /**
     * Stored JSON for the name, logo and social item lists, kept through PreferenceDelegate under
     * this class with an empty-string default; the load and save methods below are the only
     * readers and writers here.
     */
    private var nameJsonString by PreferenceDelegate(WatermarkRepository::class.java, String::class.java, "")
    private var logoJsonString by PreferenceDelegate(WatermarkRepository::class.java, String::class.java, "")
    private var socialNameJsonString by PreferenceDelegate(WatermarkRepository::class.java, String::class.java, "")
    /**
     * Id of the ResourceItem that currentWatermarkInfo looks for; the lazy watermarkItemList
     * overwrites it when the list is first built.
     */
    private var watermarkType = 1
    /**
     * Set on the first syncSocialNames call, so the name sync runs at most once per process, even
     * if that first attempt throws.
     */
    private var socialNamesSynced = false

    private var defaultOffset = -100f

    /**
     * Runs on first access to the object, so every later getter and saver finds the four maps
     * already built.
     */
    init {
        loadAttribRepos()
    }

    /**
     * Parses each stored map with Gson and replaces a null result with an empty map, so each repo
     * is non-null once this returns. The four blocks are independent, and a map with nothing
     * stored simply starts empty.
     */
    private fun loadAttribRepos() {
        val logoAttribType = object : TypeToken<LogoWaterMarkAttribResponse?>() {}.type
        try {
            logoWaterMarkAttribRepo = Gson().fromJson<LogoWaterMarkAttribResponse>(
                getLogoWaterMarkAttrib(), logoAttribType
            )
        } catch (e: Error) {
        }
        if (isNull(logoWaterMarkAttribRepo)) logoWaterMarkAttribRepo =
            LogoWaterMarkAttribResponse(hashMapOf())

        val nameAttribType = object : TypeToken<NameWaterMarkAttribResponse?>() {}.type
        try {
            nameWaterMarkAttribRepo = Gson().fromJson<NameWaterMarkAttribResponse>(
                getNameWaterMarkAttrib(), nameAttribType
            )
        } catch (e: Error) {
        }
        if (isNull(nameWaterMarkAttribRepo)) nameWaterMarkAttribRepo =
            NameWaterMarkAttribResponse(hashMapOf())

        val socialAttribType = object : TypeToken<SocialWaterMarkAttribResponse?>() {}.type
        try {
            socialWaterMarkAttribRepo = Gson().fromJson<SocialWaterMarkAttribResponse>(
                getSocialWaterMarkAttrib(), socialAttribType
            )
        } catch (e: Error) {
        }
        if (isNull(socialWaterMarkAttribRepo)) socialWaterMarkAttribRepo =
            SocialWaterMarkAttribResponse(hashMapOf())

        val originalAttribType = object : TypeToken<OriginalWaterMarkAttribResponse?>() {}.type
        try {
            originalWaterMarkAttribRepo = Gson().fromJson<OriginalWaterMarkAttribResponse>(
                getOriginalWaterMarkAttrib(), originalAttribType
            )
        } catch (e: Error) {
        }
        if (isNull(originalWaterMarkAttribRepo)) originalWaterMarkAttribRepo =
            OriginalWaterMarkAttribResponse(hashMapOf())
    }

    /**
     * Starts from a fallback of id 3 with scale .26 and replaces it with the ResourceItem whose id
     * equals watermarkType. Reading watermarkItemList first runs its lazy initializer, which sets
     * watermarkType before the loop compares. With the default preset set, watermarkType is 3, so
     * ResourceItem 3 matches and gives the same values as the fallback.
     */
    fun currentWatermarkInfo(): WatermarkInfo {
        var info = WatermarkInfo(id = 3, thumbnailId = R.drawable.img_pg_watermark_3, imgId = R.drawable.img_pg_watermark_3, scale = .26f)
        watermarkItemList.forEach {
            if (it.getId() == this.watermarkType && it is ResourceItem) {
                info = WatermarkInfo(id = it.getId(), thumbnailId = it.getThumbResId(), imgId = it.getRedId(), scale = it.getScale())
            }
        }
        return info
    }

    /**
     * Order matters here: the lists are cleaned and saved first, and the maps are then dropped and
     * reloaded from what was just stored.
     */
    fun refreshAll() {
        val list = loadSavedItems()
        val isPremium = IabUtils.isPremiumUser()
        val savedItems = arrayListOf<WaterMarkSaveItem>()
        list?.let {
            // Premium users keep every item. Otherwise: an Animation2 item needs an id in
            // socialIdList (4009 stays, 4000 goes), a Frame item needs the legacy default or
            // special id, and an Image2 item is dropped unless isAlphaEnabled and its id is 5000.
            list.forEach {
                // Non-premium users keep only the saved items they are allowed to use
                if (isPremium || !((it.style == ItemType.Animation2 && !isSocialIdAllowed(it.watermarkId)) ||
                      (it.style == ItemType.Frame && it.watermarkId != ItemIds.legacyDefaultId && it.watermarkId != ItemIds.specialId) ||
                      (it.style == ItemType.Image2 && (!isAlphaEnabled() || it.watermarkId != 5000)))
                    ) savedItems.add(it)
            }
        }
        // The filtered list replaces the stored one, even when it is empty.
        saveWatermarkItems(savedItems)

        // Passing false makes loadLogoItems read the stored list, not the presets.
        val logoList = loadLogoItems(false, arrayListOf())
        logoList.forEach {
            val itemId = it.getId()
            // Item 5100 keeps its image paths; every other logo loses them. All logos, 5100
            // included, get a fresh AlphaItemAttrib.
            if (itemId != 5100) {
                it.setThumbImagePath(""); it.setImagePath("")
            }
            saveLogoAttrib(itemId, AlphaItemAttrib())
        }
        saveLogoItems(logoList)

        val nameList = loadNameItems()
        nameList.forEach {
            val itemId = it.getId()
            // Only the legacy default and special name items keep their name, thumbnail and text
            // attributes.
            if (!it.isLegacyDefault() && !it.isSpecial()) {
                it.setName(""); it.setThumbImagePath("")
                saveNameAttrib(itemId, TextAttrib())
            }
        }
        saveNameItems(nameList)

        // The original-attribute map is not nulled, so the reload below re-reads it but it is
        // otherwise left as it was.
        logoWaterMarkAttribRepo = null
        nameWaterMarkAttribRepo = null
        socialWaterMarkAttribRepo = null
        loadAttribRepos()
    }

    /**
     * Replaces the entry with a fresh TextAttrib and stores the whole name map, so the reset
     * survives a restart.
     */
    fun resetNameAttrib(id: Int) {
        nameWaterMarkAttribRepo!!.data[id] = TextAttrib()
        saveNameAttrib(id, nameWaterMarkAttribRepo!!.data[id]!!)
    }

    fun resetLogoAttrib(id: Int) {
        logoWaterMarkAttribRepo!!.data[id] = AlphaItemAttrib()
        saveLogoAttrib(id, logoWaterMarkAttribRepo!!.data[id]!!)
    }

    fun resetSocialAttrib(id: Int) {
        socialWaterMarkAttribRepo!!.data[id] = TextAttrib()
        saveSocialAttrib(id, socialWaterMarkAttribRepo!!.data[id]!!)
    }

    /**
     * The in-memory map is updated before serializing. If toJson throws, the change stays in
     * memory but the stored JSON keeps its old contents.
     */
    fun saveSocialAttrib(id: Int, attrib: TextAttrib) {
        socialWaterMarkAttribRepo!!.data[id] = attrib
        try {
            val json = Gson().toJson(socialWaterMarkAttribRepo!!)
            setSocialWaterMarkAttrib(json)
        } catch (e: Exception) { }
    }

    /**
     * The Gson round trip hands the caller a separate object. Edits to it reach the map only
     * through saveSocialAttrib.
     */
    fun getSocialAttrib(id: Int): TextAttrib? {
        if (socialWaterMarkAttribRepo!!.data[id] is TextAttrib) {
            return Gson().fromJson(Gson().toJson(socialWaterMarkAttribRepo!!.data[id] as TextAttrib), TextAttrib::class.java)
        }
        return null
    }

    fun saveNameAttrib(id: Int, attrib: TextAttrib) {
        nameWaterMarkAttribRepo!!.data[id] = attrib
        try {
            val json = Gson().toJson(nameWaterMarkAttribRepo!!)
            setNameWaterMarkAttrib(json)
        } catch (e: Exception) { }
    }

    /**
     * A stored attribute is used only when it is marked customized. Otherwise the default style
     * from textStyleMap is used, and null comes back only when neither source has the id. Both
     * paths return a Gson copy.
     */
    fun getNameAttrib(id: Int): TextAttrib? {
        if (nameWaterMarkAttribRepo!!.data[id] is TextAttrib
            && (nameWaterMarkAttribRepo!!.data[id] as TextAttrib).isCustomized
        ) {
            return Gson().fromJson(Gson().toJson(nameWaterMarkAttribRepo!!.data[id] as TextAttrib), TextAttrib::class.java)
        }
        if (textStyleMap.containsKey(id)) {
            return Gson().fromJson(Gson().toJson(textStyleMap[id] as TextAttrib), TextAttrib::class.java)
        }
        return null
    }

    fun saveLogoAttrib(id: Int, attrib: AlphaItemAttrib) {
        logoWaterMarkAttribRepo!!.data[id] = attrib
        try {
            val json = Gson().toJson(logoWaterMarkAttribRepo!!)
            setLogoWaterMarkAttrib(json)
        } catch (e: Exception) { }
    }

    fun getLogoAttrib(id: Int): AlphaItemAttrib? {
        if (logoWaterMarkAttribRepo!!.data[id] is AlphaItemAttrib) {
            return Gson().fromJson(
                Gson().toJson(logoWaterMarkAttribRepo!!.data[id] as AlphaItemAttrib),
                AlphaItemAttrib::class.java
            )
        }
        return null
    }

    /**
     * Unlike the other savers, this one writes through a null-safe call, but the serialization
     * step still requires the map to be non-null.
     */
    fun saveOriginalAttrib(id: Int, attrib: AlphaItemAttrib) {
        originalWaterMarkAttribRepo?.data?.put(id, attrib)
        try {
            val json = Gson().toJson(originalWaterMarkAttribRepo!!)
            setOriginalWaterMarkAttrib(json)
        } catch (e: Exception) { }
    }

    fun getOriginalAttrib(id: Int): AlphaItemAttrib? {
        if (originalWaterMarkAttribRepo!!.data[id] is AlphaItemAttrib) {
            return Gson().fromJson(
                Gson().toJson(originalWaterMarkAttribRepo!!.data[id] as AlphaItemAttrib),
                AlphaItemAttrib::class.java
            )
        }
        return null
    }

    /**
     * Builds twelve items: 5100, pointing at 5100.png under the watermark base directory and using
     * the bundled default logo, followed by empty items 5000 through 5010 (0..10 is inclusive).
     */
    private fun defaultLogoItems(): ArrayList<ImageItem> {
        val newList = arrayListOf<ImageItem>()
        newList.add(
            ImageItem(
                5100, "${WatermarkPathUtils.baseDir}5100.png", localResId = R.drawable.img_watermark_default_logo
            )
        )
        for (id in 0..10) {
            newList.add(ImageItem(id + 5000))
        }
        return newList
    }

    /**
     * Takes only the first ten of the eleven defaultNameList entries, so defaultId + 9 is never
     * included. The copies keep id, scale and isFree but start with no name.
     */
    private fun defaultNameItems(): ArrayList<CustomItem> {
        val newList = arrayListOf<CustomItem>()
        for (i in 0..9) {
            newList.add(
                CustomItem(
                    defaultNameList[i].getId(), scale = defaultNameList[i].getScale(),
                    isFree = defaultNameList[i].isFree()
                )
            )
        }
        return newList
    }

    /**
     * Returns presets only when isDefault is set and notEmptyListIndex is empty. A default request
     * with a non-empty index list still reads the stored list.
     */
    fun loadLogoItems(isDefault: Boolean, notEmptyListIndex: ArrayList<Int>): ArrayList<ImageItem> {
        if (isDefault && notEmptyListIndex.size == 0) {
            return defaultLogoItems()
        }
        val logoListType = object : TypeToken<ArrayList<ImageItem?>?>() {}.type
        try {
            // A null result fails the non-null declaration and lands in the catch, just like
            // malformed JSON.
            val currentList: ArrayList<ImageItem> = Gson().fromJson(logoJsonString, logoListType)
            val isUpgraded = AppSettings.watermarkDefaultLogoUpgrade
            // One-time upgrade of the stored logo list
            if (!isUpgraded && AppConfig.isDefaultLogoUpgradeEnabled) {
                AppSettings.watermarkDefaultLogoUpgrade = true
                var isReset = true
                currentList.forEach {
                    // The stored list counts as unused when no item other than 5100 has an image
                    // path. In that case the presets are returned, and the stored JSON stays as it
                    // was.
                    if (it.getId() != 5100 && !TextUtils.isEmpty(it.getImagePath())) isReset = false
                }
                if (isReset) return defaultLogoItems()
                currentList.add(ImageItem(5010))
                currentList.add(ImageItem(5011))
            }
            // Item 5100 gets its bundled drawable again on every load instead of taking it from
            // the stored JSON.
            currentList.forEach {
                val itemId = it.getId()
                if (itemId == 5100) {
                    it.setLocalResId(R.drawable.img_watermark_default_logo)
                }
            }
            return currentList
        } catch (e: Exception) {
            val newList = defaultLogoItems()
            logoJsonString = Gson().toJson(newList)
            return newList
        }
    }

    fun saveLogoItems(list: ArrayList<ImageItem>) {
        try {
            logoJsonString = Gson().toJson(list)
        } catch (e: Exception) { }
    }

    /**
     * The result always has the preset ids and order. Stored entries only supply names for
     * matching ids, and stored ids that are not presets are dropped.
     */
    fun loadNameItems(isDefault: Boolean = false): ArrayList<CustomItem> {
        if (isDefault) return defaultNameItems()
        val nameListType = object : TypeToken<ArrayList<CustomItem?>?>() {}.type
        try {
            val currentList: ArrayList<CustomItem> = Gson().fromJson(nameJsonString, nameListType)
            val currentItems = hashMapOf<Int, CustomItem>()
            // If the stored list repeats an id, the later entry wins, because put overwrites the
            // earlier one.
            currentList.forEach { currentItems.put(it.getId(), it) }

            val newList = defaultNameItems()
            newList.forEach {
                val itemId = it.getId()
                if (currentItems.containsKey(itemId)) {
                    val old = currentItems[itemId]!!
                    // Only the name carries over; other stored fields such as the thumbnail path
                    // are not copied.
                    it.setName(old.getName())
                }
            }
            return newList
        } catch (e: Exception) {
            val newList = defaultNameItems()
            nameJsonString = Gson().toJson(newList)
            return newList
        }
    }

    fun saveNameItems(list: ArrayList<CustomItem>) {
        try {
            nameJsonString = Gson().toJson(list)
        } catch (e: Exception) { }
    }

    /**
     * With isDefault set, returns a copy of the presets without touching storage.
     */
    fun loadSocialItems(isDefault: Boolean = false): ArrayList<TemplateItem> {
        if (isDefault) return getSocialItems()
        val socialListType = object : TypeToken<ArrayList<TemplateItem?>?>() {}.type
        try {
            // Must run before the parse below, so a stored list whose size no longer matches the
            // presets is replaced first.
            syncSocialNames(socialListType)
            val newList: ArrayList<TemplateItem> = Gson().fromJson(socialNameJsonString, socialListType)
            // Drawable ids come from the presets by matching id, not from stored JSON. A stored
            // item whose id is not a preset keeps its stored drawable id.
            newList.forEach {
                socialItemList.forEach { preset ->
                    if (preset.getId() == it.getId()) it.setRedId(preset.getRedId())
                }
            }
            return newList
        } catch (e: Exception) {
            val newList = getSocialItems()
            socialNameJsonString = Gson().toJson(newList)
            return newList
        }
    }

    // Once per run: if the stored list differs in size from the presets, carry the stored names over to the presets
    private fun syncSocialNames(socialListType: Type) {
        // Only the sizes are compared. Both preset sets have 19 entries, so a stored list of 19 is
        // left alone even if its ids differ. A stored list of 15 would be replaced by the presets,
        // with names copied for matching ids.
        if (!socialNamesSynced) {
            socialNamesSynced = true
            val oldList: ArrayList<TemplateItem> =
                Gson().fromJson(socialNameJsonString, socialListType)
            val bundledResult = getSocialItems()
            if (oldList.size != bundledResult.size) {
                bundledResult.forEach { new ->
                    oldList.forEach { old -> if (old.getId() == new.getId()) new.setName(old.getName()) }
                }
                socialNameJsonString = Gson().toJson(bundledResult)
            }
        }
    }

    fun saveSocialItems(list: ArrayList<TemplateItem>) {
        try {
            socialNameJsonString = Gson().toJson(list)
        } catch (e: Exception) { }
    }

    /**
     * Wraps the list in WaterMarkItemListResponse, so the stored JSON is an object holding the
     * list, which loadSavedItems expects.
     */
    fun saveWatermarkItems(items: ArrayList<WaterMarkSaveItem>) {
        try {
            val repo = WaterMarkItemListResponse(items)
            setWaterMarkSavedItems(Gson().toJson(repo))
        } catch (e: Exception) { }
    }

    /**
     * Returns null when the stored object has no data list and an empty list when parsing fails;
     * refreshAll handles both.
     */
    fun loadSavedItems(): ArrayList<WaterMarkSaveItem>? {
        val listType = object : TypeToken<WaterMarkItemListResponse?>() {}.type
        try {
            val response: WaterMarkItemListResponse = Gson().fromJson(
                getWaterMarkSavedItems(), listType
            )
            response.data?.let {
                it.forEach { item ->
                    try {
                        val id = item.watermarkId
                        // Branches are checked in order, so ids 4000 to 4999 and 5000 to 5999 are
                        // decided before the defaultId range is checked. Any other id falls back
                        // to AlphaItemAttrib, e.g. id 7 gets an AlphaItemAttrib.
                        when {
                            (id in 4000..4999) -> item.attrib = Gson().fromJson(
                                item.attribString,
                                TextAttrib::class.java
                            )
                            (id in 5000..5999) -> item.attrib = Gson().fromJson(
                                item.attribString,
                                AlphaItemAttrib::class.java
                            )
                            (id in ItemIds.defaultId..ItemIds.defaultId + 999) -> item.attrib = Gson().fromJson(
                                item.attribString,
                                TextAttrib::class.java
                            )
                            else -> item.attrib = Gson().fromJson(
                                item.attribString,
                                AlphaItemAttrib::class.java
                            )
                        }
                    } catch (e: java.lang.Exception) { }
                }
            }
            return response.data
        } catch (e: Exception) {
            return arrayListOf()
        }
    }

    /**
     * A new list holding the same preset objects, so changing an item here changes the preset
     * everywhere.
     */
    fun getSocialItems(): ArrayList<TemplateItem> {
        val list = arrayListOf<TemplateItem>()
        socialItemList.forEach { list.add(it) }
        return list
    }

    fun findSocialItem(id: Int): TemplateItem? {
        // Looks up by id in the active list. Ids that are not in the list return null.
        val index = socialItemList.indexOfFirst { it.getId() == id }
        // indexOfFirst returns -1 on no match, and this range check turns that into null.
        if (index in 0 until socialItemList.size) {
            return socialItemList[index]
        }
        return null
    }

    fun getWatermarkItems(): ArrayList<out ItemBase> {
        // Copies the list, not the items: callers can reorder or remove entries without touching
        // the presets.
        return ArrayList(watermarkItemList)
    }

    /**
     * Built on first use. Besides choosing the preset set, it sets watermarkType to that set's
     * starting id: 1 for the alpha or beta sets, 3 otherwise. 999 is the first entry in each set.
     */
    private val watermarkItemList by lazy {
        if (isAlphaEnabled()) {
            watermarkType = 1
            arrayListOf(
                ResourceItem(999, R.drawable.img_pg_watermark_none, R.drawable.img_pg_watermark_none, .13f),
                ResourceItem(1, R.drawable.img_bizny_watermark_1, R.drawable.img_bizny_watermark_1, .13f),
                ResourceItem(2, R.drawable.img_bizny_watermark_2, R.drawable.img_bizny_watermark_2, .13f)
            )
        } else if (isBetaEnabled()) {
            watermarkType = 1
            arrayListOf(
                ResourceItem(999, R.drawable.img_pg_watermark_none, R.drawable.img_pg_watermark_none, .21f),
                ResourceItem(1, R.drawable.img_vido_watermark_1, R.drawable.img_vido_watermark_1, .21f),
                ResourceItem(2, R.drawable.img_vido_watermark_2, R.drawable.img_vido_watermark_2, .21f),
                ResourceItem(3, R.drawable.img_vido_watermark_3, R.drawable.img_vido_watermark_3, .21f),
                ResourceItem(4, R.drawable.img_vido_watermark_4, R.drawable.img_vido_watermark_4, .21f),
                ResourceItem(5, R.drawable.img_vido_watermark_5, R.drawable.img_vido_watermark_5, .21f),
                ResourceItem(6, R.drawable.img_vido_watermark_6, R.drawable.img_vido_watermark_6, .21f)
            )
        } else {
            watermarkType = 3
            // The default set mixes ResourceItem and ShapeItem entries, so callers may need to
            // check the type. currentWatermarkInfo, for one, only matches ResourceItem.
            arrayListOf<ItemBase>(
                ResourceItem(999, R.drawable.img_pg_watermark_none, R.drawable.img_pg_watermark_none, .26f),
                ShapeItem(ItemIds.specialId, "", "", 0.03889f, false),
                ResourceItem(6, R.drawable.img_pg_watermark_6, R.drawable.img_pg_watermark_6, .26f),
                ResourceItem(1, R.drawable.img_pg_watermark_1, R.drawable.img_pg_watermark_1, .26f),
                ResourceItem(3, R.drawable.img_pg_watermark_3, R.drawable.img_pg_watermark_3, .26f),
                ShapeItem(ItemIds.defaultId, "", "", 0.03889f, false),
                ResourceItem(2, R.drawable.img_pg_watermark_2, R.drawable.img_pg_watermark_2, .26f),
                ResourceItem(4, R.drawable.img_pg_watermark_4, R.drawable.img_pg_watermark_4, .26f),
                ResourceItem(5, R.drawable.img_pg_watermark_5, R.drawable.img_pg_watermark_5, .26f),
                ResourceItem(7, R.drawable.img_pg_watermark_7, R.drawable.img_pg_watermark_7, .26f)
            )
        }
    }

    /**
     * Animation2 ids that non-premium users may keep through refreshAll.
     */
    private val socialIdList by lazy {
        arrayListOf(
            4002, 4009, 4004, 4008, 4010, 4011, 4012, 4016, 4017, 4018, 4019, 4020, 4021
        )
    }
    fun isSocialIdAllowed(id: Int) = socialIdList.contains(id)

    /**
     * Both sets hold 19 templates with the same name, suffix and scale values. Only the second set
     * has 4019 to 4021, and only the first has 4016 to 4018.
     */
    private val socialItemList by lazy {
        if (isFeatureEnabled()) {
            arrayListOf(
                TemplateItem(4000, "", R.drawable.wm_instagram_01, "", .6f),
                TemplateItem(4005, "", R.drawable.wm_facebook, "", .6f),
                TemplateItem(4001, "", R.drawable.wm_instagram_02, "", .6f),
                TemplateItem(4003, "", R.drawable.wm_whatsapp, "", .6f),
                TemplateItem(4016, "", R.drawable.wm_takatak, "", .6f),
                TemplateItem(4017, "", R.drawable.wm_moj, "", .6f),
                TemplateItem(4018, "", R.drawable.wm_josh, "", .6f),
                TemplateItem(4002, "", R.drawable.wm_instagram_03, "", .6f),
                TemplateItem(4014, "", R.drawable.wm_instagram_dark, "", .6f),
                TemplateItem(4006, "", R.drawable.wm_youtube, "", .6f),
                TemplateItem(4015, "", R.drawable.wm_instagram_light, "", .6f),
                TemplateItem(4012, "", R.drawable.wm_igtv, "", .6f),
                TemplateItem(4009, "", R.drawable.wm_tiktok, "", .6f),
                TemplateItem(4010, "", R.drawable.wm_line, "", .6f),
                TemplateItem(4011, "", R.drawable.wm_wechat, "", .6f),
                TemplateItem(4013, "", R.drawable.wm_linkedin, "", .6f),
                TemplateItem(4007, "", R.drawable.wm_twitter, "", .6f),
                TemplateItem(4008, "", R.drawable.wm_mail, "", .6f),
                TemplateItem(4004, "", R.drawable.wm_phone, "", .6f)
            )
        } else {
            arrayListOf(
                TemplateItem(4011, "", R.drawable.wm_wechat, "", .6f),
                TemplateItem(4019, "", R.drawable.wm_qq, "", .6f),
                TemplateItem(4020, "", R.drawable.wm_weibo, "", .6f),
                TemplateItem(4021, "", R.drawable.wm_bilibili, "", .6f),

                TemplateItem(4000, "", R.drawable.wm_instagram_01, "", .6f),
                TemplateItem(4005, "", R.drawable.wm_facebook, "", .6f),
                TemplateItem(4001, "", R.drawable.wm_instagram_02, "", .6f),
                TemplateItem(4003, "", R.drawable.wm_whatsapp, "", .6f),
                TemplateItem(4014, "", R.drawable.wm_instagram_dark, "", .6f),
                TemplateItem(4015, "", R.drawable.wm_instagram_light, "", .6f),
                TemplateItem(4002, "", R.drawable.wm_instagram_03, "", .6f),
                TemplateItem(4012, "", R.drawable.wm_igtv, "", .6f),
                TemplateItem(4009, "", R.drawable.wm_tiktok, "", .6f),
                TemplateItem(4006, "", R.drawable.wm_youtube, "", .6f),

                TemplateItem(4010, "", R.drawable.wm_line, "", .6f),
                TemplateItem(4013, "", R.drawable.wm_linkedin, "", .6f),
                TemplateItem(4007, "", R.drawable.wm_twitter, "", .6f),
                TemplateItem(4008, "", R.drawable.wm_mail, "", .6f),
                TemplateItem(4004, "", R.drawable.wm_phone, "", .6f)
            )
        }
    }

    private val defaultNameList by lazy {
        arrayListOf(
            CustomItem(ItemIds.premiumId, "", "", 0.03889f, false),
            CustomItem(ItemIds.newId, "", "", 0.03889f, false),
            CustomItem(ItemIds.lockedId, "", "", 0.03889f, false),
            CustomItem(ItemIds.defaultId + 2, "", "", 0.03889f, false),
            CustomItem(ItemIds.defaultId + 3, "", "", 0.03889f, false),
            CustomItem(ItemIds.defaultId + 4, "", "", 0.03889f, false),
            CustomItem(ItemIds.defaultId + 5, "", "", 0.03889f, false),
            CustomItem(ItemIds.defaultId + 6, "", "", 0.03889f, false),
            CustomItem(ItemIds.defaultId + 7, "", "", 0.03889f, false),
            CustomItem(ItemIds.defaultId + 8, "", "", 0.03889f, false),
            CustomItem(ItemIds.defaultId + 9, "", "", 0.03889f, false)
        )
    }

    /**
     * Default text styles keyed by name-item id, read once from the bundled asset. If the asset
     * can't be opened or read, the map stays empty, and getNameAttrib returns null for items that
     * aren't customized.
     */
    private val textStyleMap by lazy {
        var map= hashMapOf<Int, TextAttrib>()
        try {
            val styleMapType = object : TypeToken<HashMap<Int, TextAttrib>?>() {}.type
            val inputStream = TheApplication.getAppContext().assets.open("text_templates/watermark_default_text_style.json")
            val jsonObjString = String(inputStream.readBytes())
            try {
                map = Gson().fromJson(jsonObjString, styleMapType)
            } catch (e: java.lang.Error) {
            }
        } catch (e: java.lang.Exception) { }
        return@lazy map
    }

    private fun isFeatureEnabled(): Boolean {
        return false
    }
    fun isAlphaEnabled(): Boolean {
        return false
    }
    fun isBetaEnabled(): Boolean {
        return false
    }
}
