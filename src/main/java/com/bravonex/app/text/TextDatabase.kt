package com.bravonex.app.text

import androidx.room.RoomDatabase

/**
 * Room generates the implementation; text records are reached only through textDao.
 */
abstract class TextDatabase : RoomDatabase() {
    abstract val textDao: TextDao

    companion object
}
