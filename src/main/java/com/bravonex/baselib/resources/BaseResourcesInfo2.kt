/*
 * Declares an empty abstract base type with no members.
 */
package com.bravonex.baselib.resources

abstract class BaseResourcesInfo2 {
}
