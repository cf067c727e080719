/*
 * Captures the generic type ArrayList<TabLayoutCountItem> so Gson can decode the tabs array.
 */
package com.bravonex.app.release.repo

import com.google.gson.reflect.TypeToken

internal class TabListToken : TypeToken<ArrayList<RepoLayoutParser.TabLayoutCountItem>>()
