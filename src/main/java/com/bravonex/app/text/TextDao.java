/*
 * Declares storage of recent text items, with a default method that trims them down to MAX_ITEMS.
 */
package com.bravonex.app.text;

import java.util.List;

/** Recent texts: one row per slot (id), newest first by ts, at most MAX_ITEMS rows kept. */
public interface TextDao {
    int MAX_ITEMS = 20;

    long insert(TextItem2 item);

    List<TextItem2> getAll();

    int count();

    List<Long> getOldestIds();

    void delete(TextItem2 item);

    /**
     * Deletes the first count minus MAX_ITEMS ids that getOldestIds returns: 23 rows drop three,
     * 20 or fewer drop none.
     */
    default void trimItems() {
        int excess = count() - MAX_ITEMS;
        for (Long id : getOldestIds()) {
            if (excess-- <= 0) break;
            TextItem2 item = new TextItem2();
            item.setStartTime(id);
            delete(item);
        }
    }
}
