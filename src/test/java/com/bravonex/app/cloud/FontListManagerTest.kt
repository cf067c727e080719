/*
 * Writes a stored server font list to FontListManager's info file, imports one user font, and
 * checks the list getFontList builds. Cloud fonts come first, in the file's order and named by
 * their file's base name, followed by the imported font. The second test deletes the info file and
 * expects filterByLocale to return nothing.
 */
package com.bravonex.app.cloud

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FontListManagerTest {
    @Test
    fun storedServerListAndImportedFontsMakeTheFontList() {
        FontListManager.infoFile.parentFile!!.mkdirs()
        // Two families: Sans is tagged latin and has type 1; Mix is tagged korean and has no type.
        FontListManager.infoFile.writeText("""{"code":0,"data":{"font_list":[
            {"family_name":"Sans","languages":["latin"],"variants":[{"font_url":"f/SansA.ttf","type":1}]},
            {"family_name":"Mix","languages":["korean"],"variants":[{"font_url":"f/MixB.otf"}]}]}}""")
        val src = File.createTempFile("Mine", ".ttf")
        File(FontListManager.userFontsDir).mkdirs()
        // The first import returns the file; importing the same path again returns null.
        assertEquals(src, FontListManager.importUserFont(src.path))
        assertNull(FontListManager.importUserFont(src.path))

        // Clearing the cache makes the list be rebuilt from the file just written.
        FontListManager.clearCache()
        val fonts = FontListManager.getFontList("korean")
        // "f/SansA.ttf" gives "SansA", and the imported file's name is cut at its first dot. Both
        // cloud fonts are listed even though only Mix is tagged korean.
        assertEquals(listOf("SansA", "MixB", src.name.substringBefore(".")), fonts.map { it.fontName })
        assertEquals(listOf(true, true, false), fonts.map { it.isCloudFont })
        assertEquals(1, fonts[0].type)
    }

    @Test
    fun withoutAStoredServerListNoFontMatchesTheLocale() {
        FontListManager.infoFile.parentFile!!.mkdirs()
        FontListManager.infoFile.delete()
        assertTrue(FontListManager.filterByLocale().isEmpty())
    }
}
