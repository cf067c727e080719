package com.bravonex.app.text

import androidx.room.RoomDatabase

/**
 * Room generates the implementation; text records are reached only through getTextDao().
 */
abstract class TextDatabase : RoomDatabase() {
    abstract fun getTextDao(): TextDao

    companion object
}
