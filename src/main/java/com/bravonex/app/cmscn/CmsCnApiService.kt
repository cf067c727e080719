package com.bravonex.app.cmscn

import com.bravonex.app.network.ApiClient

object CmsCnApiService {
    /** The update server; a test points it at a local one before the first check. */
    @JvmField
    var baseUrl: String = "https://cms.example"
    private const val QA_BASE_URL: String = "https://test.cms.example"

    /**
     * Built on first use, so the client is created only when an update check actually runs.
     */
    private val api: CmsCnApi by lazy {
        ApiClient()
            .createService(
                CmsCnApi::class.java,
                productionUrl = baseUrl,
                devUrl = QA_BASE_URL,
                mockUrl = QA_BASE_URL
            )
    }

    /**
     * Never throws for an ordinary exception: any network or parse failure becomes code -1 with
     * null data, so callers check code and data rather than catching.
     */
    suspend fun getUpdateInfo(): CmsCnResponse<AppUpdateInfo> {
        return try {
            api.getUpdateInfoAsync().await()
        } catch (e: java.lang.Exception) {
            CmsCnResponse(-1, null)
        }
    }
}
