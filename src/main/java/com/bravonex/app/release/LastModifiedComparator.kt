package com.bravonex.app.release

import java.io.File

/**
 * Singleton comparator for sorting files by last modified time (newest first).
 */
internal object LastModifiedComparator : Comparator<File> {
    override fun compare(file1: File, file2: File): Int {
        val date1 = file1.lastModified()
        val date2 = file2.lastModified()
        // Newer files sort first: a stamp of 200 against 100 gives -1, and equal stamps keep their
        // order.
        return if (date1 == date2) {
            0
        } else if (date1 > date2) {
            -1
        } else {
            1
        }
    }
}
