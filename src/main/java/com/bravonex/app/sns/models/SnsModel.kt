/*
 * Talks to the account server for sign-in, sign-up, sign-out, profile edits, avatar upload,
 * account deletion and profile export, and keeps the profile stored in ProfileManager current.
 * Most calls read the current profile's token and uid into X-UniqueID and X-SessionToken headers,
 * send the request through the lazily built SnsApi, and on code 0 save the returned ProfileInfo
 * before any listener hears of it. The fire-and-forget methods launch in the object's own
 * main-thread scope, while the suspend ones switch to the IO dispatcher and return a value. Code
 * 1006 from the profile fetch is reported through countFlow instead of a callback.
 */
package com.bravonex.app.sns.models

import android.content.Context
import android.os.Environment
import androidx.lifecycle.ViewModel
import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName
import com.bravonex.app.network.ApiClient
import com.bravonex.app.sns.EditProfileDialogFragment
import com.bravonex.app.sns.SimpleSnsCallback
import com.bravonex.app.sns.SnsCallback
import com.bravonex.baselib.sns.data.ProfileInfo
import com.bravonex.cloudlib.sns.data.ProfileManager
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

/**
 * As an object, one instance and one MainScope serve the whole process; MainScope runs every
 * launch here on the main dispatcher under a supervisor job, so one failing request does not
 * cancel the others.
 */
object SnsModel:ViewModel(),CoroutineScope by MainScope() {
    /**
     * Buffers up to five signals for collectors, each one being the value of version, sent when
     * the profile fetch returns code 1006; a sender suspends once five unread entries are queued.
     */
    val countFlow= Channel<Int>(5)
    private val apiFactory: ApiClient = ApiClient()
    /**
     * The service is built on the first read of api rather than when the object loads, and lazy's
     * default synchronized mode lets only one thread build it.
     */
    private val apiLazy = lazy { apiFactory.createService(SnsApi::class.java) }
    private val api: SnsApi get() = apiLazy.value
    val version = 1

    /**
     * signUpRequest fills these fields by position as accesstoken, recaptcha, type, so reordering
     * them would silently swap the token and the captcha value.
     */
    data class AuthLoginParam(
        @SerializedName("accesstoken") val accesstoken: String = "",
        @SerializedName("recaptcha") val recaptcha: String = "",
        @SerializedName("type") val type: Int = 0
    )

    data class EamilLoginParam(
        @SerializedName("email") val email: String = "",
        @SerializedName("password") val password: String = "",
        @SerializedName("recaptcha") val recaptcha: String = ""
    )

    data class AuthLogoutParam(
        @SerializedName("token") val token: String = ""
    )

    /**
     * nickname may be null and gender defaults to -1; updateUserProfile passes both straight from
     * its caller.
     */
    data class UpdateProfileParam(
        @SerializedName("nickname") val nickname: String? = "",
        @SerializedName("gender") val gender: Int = -1
    )

    data class AuthLogoutReqRsp(
        @SerializedName("code") var code: Int = 0
    )

    data class AuthReqRsp(
        @SerializedName("code") var code: Int = 0,
        @SerializedName("data") var data: ProfileInfo? = null
    )

    /**
     * profile stays a raw JsonObject so saveDownloadedUserProfile can write it out as JSON text
     * without mapping it to a model.
     */
    data class DownloadProfileData(
        @SerializedName("profile") var profileJsonObject:JsonObject? = null)

    data class DownloadProfileRsp(
        @SerializedName("code") var code: Int = 0,
        @SerializedName("data") var data: DownloadProfileData? = null
    )

    /**
     * 获取用户资料
     */
    fun getUserProfile(context: Context) {
        /**
         * Any thrown error is swallowed, so the caller sees only a saved profile on code 0 or a
         * countFlow signal on 1006; every other code is ignored.
         */
        launch {
            try {
                // With no current profile both headers are sent as empty strings; the request is
                // still made.
                val token = ProfileManager.getInstance(context)?.currentProfile()?.token ?: ""
                val uniqueID = ProfileManager.getInstance(context)?.currentProfile()?.uid?.toString() ?: ""
                val headers = mapOf(
                    "X-UniqueID" to uniqueID,
                    "X-SessionToken" to token
                )
                api.getUserProfile(headers).await()?.let {
                    when (it.code) {
                        0 -> it.data?.let { profile -> ProfileManager.getInstance(context).saveProfile(profile) }
                        1006 -> {
                            // The send runs in a child coroutine so that a full countFlow buffer
                            // suspends only this child, not the enclosing request block.
                            launch {
                                countFlow.send(SnsModel.version)
                            }
                        }
                    }
                }
            } catch (_: Exception) {
            }
        }
    }

    /**
     * 删除用户账户
     */
    suspend fun deleteUserAccount(context: Context): Boolean {
        // Example: code 0 gives true; code 1006, a null response or any thrown error all give
        // false.
        return withContext(Dispatchers.IO) {
            try {
                val token = ProfileManager.getInstance(context)?.currentProfile()?.token ?: ""
                val uniqueID = ProfileManager.getInstance(context)?.currentProfile()?.uid?.toString() ?: ""
                val headers = mapOf(
                    "X-UniqueID" to uniqueID,
                    "X-SessionToken" to token
                )
                api.deleteUserProfile(headers).await()?.let {
                    when (it.code) {
                        0 -> true
                        else -> false
                    }
                } ?: false
            } catch (_: Exception) {
                false
            }
        }
    }

    /**
     * 下载并保存用户资料
     */
    suspend fun downloadAndSaveUserProfile(context: Context, fileName: String): String? {
        // Result: the relative path on success, null when the response object is null, and an
        // empty string for a non-zero server code or a thrown error.
        return withContext(Dispatchers.IO){
            try {
                val token = ProfileManager.getInstance(context)?.currentProfile()?.token ?: ""
                val uniqueID = ProfileManager.getInstance(context)?.currentProfile()?.uid?.toString() ?: ""
                val headers = mapOf(
                    "X-UniqueID" to uniqueID,
                    "X-SessionToken" to token
                )
                return@withContext saveDownloadedUserProfile(fileName, api.downloadUserProfile(headers).await())
            } catch (_: Exception) {
                return@withContext ""
            }
        }
    }

    /**
     * 保存下载的用户资料到指定目录
     */
    suspend fun saveDownloadedUserProfile(fileName: String, rsp: DownloadProfileRsp?): String? {
        return withContext(Dispatchers.IO) {
            // dir is the location relative to external storage and is what the caller gets back,
            // while path is the absolute file written; for fileName "p.json" the file lands in
            // Download under the external storage root and "/Download/p.json" is returned.
            val dir = File.separator + "Download" + File.separator

            val path = Environment.getExternalStorageDirectory().absolutePath +
                    File.separator + "Download" + File.separator + fileName
            // code is a non-null Int, so the null branch is taken only when rsp itself is null.
            when (rsp?.code) {
                0 -> {
                    rsp?.data?.let {
                        val file = File(Environment.getExternalStorageDirectory(), dir)

                        // 如果文件夹不存在则创建
                        if (!file.exists()) {
                            // mkdirs also creates any missing parent folders of Download.
                            file.mkdirs()
                        }

                        // writeText replaces any existing file of the same name and encodes the
                        // text as UTF-8.
                        File(path).writeText(it.profileJsonObject.toString())
                    }
                    return@withContext dir + fileName
                }
                null -> null
                else -> ""
            }
        }
    }

    /**
     * 更新用户头像
     */
    fun updateAvatar(context: Context, filePath: String, callback: EditProfileDialogFragment.AvatarUpdateCallback?) {
        launch {
            try {
                val token = ProfileManager.getInstance(context)?.currentProfile()?.token ?: ""
                val uniqueID = ProfileManager.getInstance(context)?.currentProfile()?.uid?.toString() ?: ""
                val headers = mapOf(
                    "X-UniqueID" to uniqueID,
                    "X-SessionToken" to token
                )
                // The whole file goes as one form part named avatar, with filename avatar and a
                // generic binary media type.
                val multipartBody = MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart(
                        "avatar",
                        "avatar",
                        RequestBody.create(MediaType.parse("application/octet-stream"), File(filePath))
                    )
                    .build()
                
                api.updateUserAvatar(headers, multipartBody).await()?.let {
                    when (it.code) {
                        0 -> {
                            it.data?.let { data ->
                                ProfileManager.getInstance(context).saveProfile(data)
                                callback?.onSuccess(data)
                            }
                        }
                        else -> {
                            // Server failures pass the server code with a message-less Exception;
                            // thrown errors below report code 0, unlike the sign-in methods, which
                            // use 1.
                            callback?.onFailure(it.code, Exception())
                        }
                    }
                }
            } catch (e: Exception) {
                callback?.onFailure(0,e)
            }
        }
    }

    /**
     * 统一登录/注册请求
     */
    fun signUpRequest(context: Context, accessToken: String, type: Int, reCaptchaToken: String, listener: SnsCallback<ProfileInfo>?) {
        launch {
            try {
                // A null response, or code 0 without data, calls neither listener method.
                api.userLogin(AuthLoginParam(accessToken, reCaptchaToken, type)).await()?.let {
                    when (it.code) {
                        0 -> {
                            it.data?.let { profile ->
                                ProfileManager.getInstance(context).saveProfile(profile)
                                listener?.onResult(profile)
                            }
                        }
                        else -> {
                            // Server errors pass a null exception. Only thrown errors, caught
                            // below, carry one, and they use code 1.
                            listener?.onFailure(it.code, null)
                        }
                    }
                }
            } catch (e: Exception) {
                listener?.onFailure(1,e)
            }
        }
    }

    /**
     * Registers with email and password; on code 0 the profile is saved before onResult, so
     * listener code can read it back from ProfileManager.
     */
    fun signUpEmail(
        context: Context,
        email: String,
        password: String,
        reCaptchaToken: String,
        listener: SnsCallback<ProfileInfo>?
    ) {
        launch {
            try {
                api.emailSignUp(EamilLoginParam(email, password, "pg_8loqNe46CCFmMVV8Vz2megrj8ToLyZpP0JPukgFVJ7HOT2xiiSxn8Kf7OPaAAfImUvZ7nwcgddssnCT7cXmScy1oPBBAujUhimL1XmP98b8Khk93CIhh5HeCIWLXnPXw")).await()?.let {
                    when (it.code) {
                        0 -> {
                            it.data?.let { profile ->
                                ProfileManager.getInstance(context).saveProfile(profile)
                                listener?.onResult(profile)
                            }
                        }
                        else -> {
                            listener?.onFailure(it.code, null)
                        }
                    }
                }
            } catch (e: Exception) {
                listener?.onFailure(1,e)
            }
        }
    }

    /**
     * Same flow, save order and error codes as signUpEmail, but against the login endpoint.
     */
    fun loginEmail(
        context: Context,
        email: String,
        password: String,
        reCaptchaToken: String,
        listener: SnsCallback<ProfileInfo>?
    ) {
        launch {
            try {
                api.emailLogin(
                    EamilLoginParam(
                        email,
                        password,
                        "pg_8loqNe46CCFmMVV8Vz2megrj8ToLyZpP0JPukgFVJ7HOT2xiiSxn8Kf7OPaAAfImUvZ7nwcgddssnCT7cXmScy1oPBBAujUhimL1XmP98b8Khk93CIhh5HeCIWLXnPXw"
                    )
                ).await()?.let {
                    when (it.code) {
                        0 -> {
                            it.data?.let { profile ->
                                ProfileManager.getInstance(context).saveProfile(profile)
                                listener?.onResult(profile)
                            }
                        }

                        else -> {
                            listener?.onFailure(it.code, null)
                        }
                    }
                }
            } catch (e: Exception) {
                listener?.onFailure(1, e)
            }

        }
    }

    /**
     * 用户登出
     */
    
    fun signOutRequest(accessToken: String, userId: Long) {
        // Headers and body come from the arguments rather than the stored profile, so the caller
        // chooses which session ends; the returned code and any error are dropped and nothing is
        // reported back.
        launch {
            try {
                api.logout(mapOf("X-UniqueID" to userId.toString(), "X-SessionToken" to accessToken), AuthLogoutParam(accessToken)).await()?.code
            } catch (e: Exception) {
            }
        }
    }

    /**
     * 更新用户资料
     */
    fun updateUserProfile(context: Context, nickname: String?, gender: Int, listener: SimpleSnsCallback<ProfileInfo>) {
        // Unlike the sign-in methods the listener is non-null here, and every failure carries an
        // Exception object.
        launch {
            try {
                val token = ProfileManager.getInstance(context)?.currentProfile()?.token ?: ""
                val uniqueID = ProfileManager.getInstance(context)?.currentProfile()?.uid?.toString() ?: ""
                val headers = mapOf(
                    "X-UniqueID" to uniqueID,
                    "X-SessionToken" to token
                )
                
                // nickname and gender are sent exactly as given, so a null nickname or gender -1
                // reaches the request unchanged.
                api.updateUserProfile(headers, UpdateProfileParam(nickname, gender)).await()?.let {
                    when (it.code) {
                        0 -> {
                            it.data?.let { profile ->
                                ProfileManager.getInstance(context).saveProfile(profile)
                                listener.onResult(profile)
                            }
                        }
                        else -> {
                            // Server failures use the server code. Thrown errors use code 1 in
                            // the catch below.
                            listener.onFailure(it.code, Exception())
                        }
                    }
                }
            } catch (e: Exception) {
                listener.onFailure(1,e)
            }
        }
    }
}
