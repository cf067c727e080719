/*
 * Holds the cloud callback and the endpoint format strings. posterUrl takes one integer followed
 * by four strings. templateUrl takes three strings. The debug check runs once, when the object is
 * first accessed.
 */
package com.bravonex.cloudlib

import com.bravonex.baselib.common.AppVersion
import com.bravonex.baselib.support.socialBaseUrl
import com.bravonex.baselib.support.testSuffix

object CloudUrls {
    var callback: CloudConfig? = null
    val posterUrl =
        socialBaseUrl + "/v1/poster?ml=1&new=%d&country=%s&locale=%s&version=%s&platform=android&platform_version=%s" + testSuffix
    val templateUrl = if (AppVersion.isDebug()) {
        "http://10.33.90.163/web/cdn.php?path=/templete/getTemplateFromPicNum&picnum=%s&page=%s&pagesize=%s"
    } else {
        "https://media.photoapp.example/ga/web/cdn.php?path=/templete/getTemplateFromPicNum&picnum=%s&page=%s&pagesize=%s"
    }
}
