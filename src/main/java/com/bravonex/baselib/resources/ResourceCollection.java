/*
 * Lets a caller remove a resource from any kind of list through one method.
 */
package com.bravonex.baselib.resources;

/** A list of downloaded resources that an item can be taken out of, its files deleted too when asked. */
public interface ResourceCollection<T> {
    boolean removeResource(T resource, boolean delete);
}
