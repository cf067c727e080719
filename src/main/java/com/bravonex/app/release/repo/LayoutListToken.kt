/*
 * Captures the generic type ArrayList<RepoLayoutInfo> so Gson can decode a JSON array of packages.
 */
package com.bravonex.app.release.repo

import com.google.gson.reflect.TypeToken

internal class LayoutListToken : TypeToken<ArrayList<RepoLayoutInfo>>()
