/*
 * Holds the backend host addresses, the app name and the shortcut ids. Each API host getter
 * returns either the dev host or its own fixed address, depending on a single flag.
 */
package com.bravonex.baselib

/**
 * App configuration
 */
object AppConfig {

    // When set, every API host below resolves to the dev host
    private val isDebug: Boolean = false

    private val gridShortcutId: String = "com.bravonex.app.shortcut.grid"

    private val editShortcutId: String = "com.bravonex.app.shortcut.edit"

    val devApiUrl: String
        get() = "http://dev-api.devbackend.example"

    val apiUrl: String
        get() = if (isDebug) {
            devApiUrl
        } else {
            "https://api.appbackend.example"
        }

    val stageApiUrl: String
        get() = if (isDebug) devApiUrl else "http://stage-api.appbackend.example"

    private val ppApiUrl: String
        get() = if (isDebug) devApiUrl else "http://pp-api.appbackend.example"

    val cdnApiUrl: String
        get() = if (isDebug) devApiUrl else "https://cdn-api.appbackend.example"

    private val debugAppName: String
        get() = "SampleEditor_Android_Debug"

    /**
     * appName stays the same whatever the flag holds.
     */
    val appName: String
        get() = "SampleEditor_Android"

    /**
     * These getters only expose the private shortcut id constants above and do not depend on the
     * debug flag.
     */
    val gridShortcut: String
        get() = gridShortcutId

    val editShortcut: String
        get() = editShortcutId

}
