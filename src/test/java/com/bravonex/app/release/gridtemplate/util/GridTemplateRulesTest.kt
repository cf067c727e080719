/*
 * Checks the top-level template rules isValidTemplate, ratioTypeToAspect and mapIosLayoutId.
 * grid() builds a SnsTemplateInfo that passes as it stands, and each rejected case changes one
 * field of it.
 */
package com.bravonex.app.release.gridtemplate.util

import com.bravonex.baselib.grid.AspectRatioType
import com.bravonex.baselib.grid.TemplateType
import com.bravonex.baselib.sns.data.SnsTemplateInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Which server templates the template lists keep (LayoutTemplateViewModel, home feed). */
@RunWith(RobolectricTestRunner::class)
class GridTemplateRulesTest {
    private fun grid(layoutId: String?) = SnsTemplateInfo().apply {
        version = 3
        layoutCount = 1
        this.layoutId = layoutId
        templateType = TemplateType.TEMPLATE_TYPE_GRID.value
        ratioType = AspectRatioType.TYPE_1TO1.value
    }

    @Test
    fun gridTemplatesNeedAKnownLayoutAndASupportedVersion() {
        // Rejected are an unknown layout id, no layout id, version 4, three layouts, and the
        // hidden or beta flag set to 1.
        assertTrue(isValidTemplate(grid("g1_1")))
        assertFalse(isValidTemplate(grid("g99_1")))
        assertFalse(isValidTemplate(grid(null)))
        assertFalse(isValidTemplate(grid("g1_1").apply { version = 4 }))
        assertFalse(isValidTemplate(grid("g1_1").apply { layoutCount = 3 }))
        assertFalse(isValidTemplate(grid("g1_1").apply { hidden = 1 }))
        assertFalse(isValidTemplate(grid("g1_1").apply { beta = 1 }))
        // a custom layout needs no layout id
        assertTrue(isValidTemplate(grid(null).apply { templateType = TemplateType.TEMPLATE_TYPE_CUSTOM_LAYOUT.value }))
    }

    @Test
    fun ratioTypesMapToTheEditorsRatioCodes() {
        // 1:1 gives 3 and 16:9 gives 7, a null ratio type falls back to 2, and the id g1_2 maps to
        // basic_1_1 rather than to a 1_2 name.
        assertEquals(3, ratioTypeToAspect(AspectRatioType.TYPE_1TO1.value))
        assertEquals(7, ratioTypeToAspect(AspectRatioType.TYPE_16TO9.value))
        assertEquals(2, ratioTypeToAspect(null))
        assertEquals("com.bravonex.resource.grid.basic_1_1", mapIosLayoutId("g1_2"))
    }
}
