/*
 * Names the integer codes that NewHomeFragment compares with each response block's type.
 */
package com.bravonex.app.newhome

enum class BlockType(val value: Int) {
    BLOCK_BANNER(12),
    BLOCK_TOOL(13),
    BLOCK_LAYOUT(14),
    BLOCK_SOCIAL_TEMPLATE_1(15),
    BLOCK_SOCIAL_TEMPLATE_2(16),
    BLOCK_PROMOTE(17),
    BLOCK_PROMOTE_BTN(1000)
}
