/*
 * Supplies layout templates from two sources: a JSON asset bundled with the app, parsed once with
 * Gson, and a Retrofit endpoint queried with device, locale and version parameters. Both sources
 * are created lazily on first access. Failures on either path come back as an empty list or a null
 * response, not as an exception.
 */
package com.bravonex.app.release.editpagetemplate.model

import android.os.Build
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory
import com.bravonex.baselib.AppConfig
import com.bravonex.baselib.common.BuildConfigHelper
import com.bravonex.baselib.common.DialogUtils
import com.bravonex.baselib.common.TheApplication
import com.bravonex.baselib.common.openAsset
import com.bravonex.baselib.network.OkHttpClientHelper
import com.bravonex.baselib.release.GdprCheckUtils
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * 排版模板数据仓库。
 *
 * - getTemplateData: 本地内置模板 (local_config.json)
 * - getTemplateList: 云端下载模板数据
 */
object LayoutTemplateRepository {

    private val LOCAL_CONFIG_PATH = "edit_page_template/local_config.json"

    /** 本地内置模板缓存 */
    val cachedTemplates: ArrayList<TemplateData>? by lazy {
        LocalConfigLoader.load()
    }

    /** 云端模板接口实例 */
    val templateApi by lazy {
        TemplateApiFactory.create()
    }

    // ------------------------------------------------------------------
    // 本地模板
    // ------------------------------------------------------------------

    /** 获取本地内置模板列表 */
    fun getTemplateData(): ArrayList<TemplateData> = cachedTemplates ?: ArrayList()

    // ------------------------------------------------------------------
    // 云端模板
    // ------------------------------------------------------------------

    /** 拉取云端模板列表数据 */
    suspend fun getTemplateList(): TemplateDataResponse? {
        // These parameters go with every request; page is always 1, so only the first page of
        // templates is fetched.
        val commonParams: MutableMap<String, String> = HashMap()
        commonParams.let {
            it["country"] = DialogUtils.getCountry()
            it["locale"] = DialogUtils.getLanguage()
            it["version"] = BuildConfigHelper.getVersionName()
            it["apilevel"] = Build.VERSION.SDK_INT.toString()
            it["platform"] = "android"
            it["page"] = "1"
            it["app"] = "YOUR_APP_ID"
            it["tail_id"] = GdprCheckUtils.getKeySuffix()
        }
        // Any exception from the call or from decoding the response becomes null, which callers
        // treat as no cloud templates.
        return try {
            templateApi.getTemplateList(commonParams)
        } catch (e: Exception) {
            null
        }
    }

    // ------------------------------------------------------------------
    // 内部辅助
    // ------------------------------------------------------------------

    /** 本地配置文件加载器 */
    private object LocalConfigLoader {
        /**
         * Returns null when the asset cannot be opened or parsed; if openAsset returns null, the
         * !! throws and this same catch handles it.
         */
        fun load(): ArrayList<TemplateData>? {
            return try {
                val type = object : TypeToken<ArrayList<TemplateData>>() {}.type
                val reader = openAsset(TheApplication.getAppContext(), LOCAL_CONFIG_PATH)!!
                    .bufferedReader()
                Gson().fromJson<ArrayList<TemplateData>>(reader, type)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }
    }

    /** Retrofit 实例工厂 */
    private object TemplateApiFactory {
        /**
         * Debug builds use the stage URL and all other builds use the CDN URL; response bodies are
         * decoded with Gson.
         */
        fun create(): TemplateListApi {
            val httpClient = OkHttpClientHelper.getInstance().getClient()
            val url: String = if (BuildConfigHelper.isDebugBuild()) {
                AppConfig.stageApiUrl
            } else {
                AppConfig.cdnApiUrl
            }
            return Retrofit.Builder()
                .baseUrl(url)
                .client(httpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(CoroutineCallAdapterFactory())
                .build()
                .create(TemplateListApi::class.java)
        }
    }
}
