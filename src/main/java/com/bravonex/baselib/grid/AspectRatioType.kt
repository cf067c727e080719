/*
 * Lists thirteen aspect ratio choices, each carrying an Int value from 0 to 12 in declaration
 * order.
 */
package com.bravonex.baselib.grid

enum class AspectRatioType(val value: Int) {
    TYPE_ORIGINAL(0),
    TYPE_1TO1(1),
    TYPE_3TO4(2),
    TYPE_4TO3(3),
    TYPE_5TO7(4),
    TYPE_7TO5(5),
    TYPE_2TO3(6),
    TYPE_3TO2(7),
    TYPE_3TO5(8),
    TYPE_5TO3(9),
    TYPE_9TO16(10),
    TYPE_16TO9(11),
    TYPE_4TO5(12)}
