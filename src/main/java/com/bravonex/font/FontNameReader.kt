package com.bravonex.font

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream

class FontNameReader {
    var fullName = ""
        private set
    private var postScriptName = ""
    private var copyright = ""
    private var subfamily = ""
    /**
     * A set, so a family name repeated across platforms or records is kept once.
     */
    private val alternateNames: MutableSet<String> = HashSet()
    /**
     * Null until load assigns it. readNameRecords dereferences it with !!.
     */
    private var reader: FontDataReader? = null

    // File handling and structure.
    private var tableDirectory: MutableMap<TableTag, TableRecord> = LinkedHashMap()

    private var stringOffset = 0

    @Throws(IOException::class)
    private fun readTableDirectory() {
        // The directory header is a 4-byte version, the table count and 6 bytes of search fields.
        // It is followed by count 16-byte records, which TableRecord.readTag consumes one at a
        // time.
        val source = reader ?: return
        source.readInt32() // version
        val nTables = source.readUnsignedShort()
        source.skip(6) // skip searchRange, entrySelector, rangeShift
        // A fresh map replaces the one declared above, discarding entries from any earlier load.
        tableDirectory = HashMap()
        for (i in 0 until nTables) {
            val tmpTable = TableRecord()
            tableDirectory[TableTag.fromString(tmpTable.readTag(source))] = tmpTable
        }
        // An extra entry under TableTag.file() records offset 0 and, as its length, the cursor
        // position right after the directory.
        val tmpTable = TableRecord(0, source.position.toLong())
        tableDirectory[TableTag.file()] = tmpTable
    }

    @Throws(IOException::class)
    private fun seekToTable(source: FontDataReader, tag: TableTag, offset: Long): Boolean {
        // Returns false and leaves the cursor where it is when the tag has no entry. Otherwise it
        // moves to the table start plus offset, which setPosition bounds-checks.
        return if (tableDirectory[tag] == null) {
            false
        } else {
            source.setPosition(tableDirectory[tag]!!.offset + offset)
            true
        }
    }

    @Throws(IOException::class)
    private fun readNameRecords() {
        val source = reader!!

        // Prepare for reading name records.
        seekToTable(source, TableTag.name(), 2)
        // Offset 2 skips the format field, so the cursor sits on the record count.
        val tableOffset = source.position
        val numberOfRecords = source.readUnsignedShort()
        // The storage offset is relative to the table start, which is tableOffset - 2. With the
        // table at 1000, tableOffset is 1002, and a stored offset of 78 gives 78 + 1002 - 2 =
        // 1078. This local shadows the field.
        val stringOffset = source.readUnsignedShort() + tableOffset - 2
        // The first record starts 6 bytes into the table, after the format, count and storage
        // offset fields: 1006 in that example.
        var position = tableOffset + 2 * 2

        // Read in name records.
        for (i in 0 until numberOfRecords) {
            // Re-seeks for every record, because reading a name jumps the cursor into string
            // storage.
            source.setPosition(position.toLong())

            val platformId = source.readUnsignedShort()
            val encodingId = source.readUnsignedShort()
            val languageId = source.readUnsignedShort()
            val nameId = source.readUnsignedShort()
            val length = source.readUnsignedShort()

            // Ignore unicode names for the moment...
            if ((platformId == 1 || platformId == 3) && (encodingId == 0 || encodingId == 1)) {
                // The sixth record field is the string's offset inside storage. Records on other
                // platforms or encodings never read it.
                source.setPosition(stringOffset + source.readUnsignedShort().toLong())
                // Windows strings are UTF-16BE. Macintosh strings go through readString, which
                // picks Latin-1 unless the first byte is zero.
                val name = if (platformId == 3) {
                    source.readUtf16String(length, encodingId)
                } else {
                    source.readString(length)
                }
                when (nameId) {
                    0 -> if (copyright.isEmpty()) {
                        copyright = name
                    }
                    1 -> alternateNames.add(name)
                    2 -> if (subfamily.isEmpty()) {
                        subfamily = name
                    }
                    // The first full name wins, but any Windows record with language 0x409
                    // (English, United States) replaces it, and a later such record replaces it
                    // again.
                    4 // Full name
                    -> if (fullName.isEmpty() || platformId == 3 && languageId == 0x409) {
                        fullName = name
                    }
                    16 -> alternateNames.add(name)
                    6 -> if (postScriptName.isEmpty()) {
                        postScriptName = name
                    }
                    else -> {
                    }
                }
            }
            // Each record is 12 bytes: six 16-bit fields.
            position += (6 * 2)
        }
    }

    @Throws(IOException::class)
    fun load(source: FontDataReader) {
        // Set before readTableDirectory, which reads through this field and returns silently if it
        // is null.
        reader = source

        // Prepare to be able to read the data.
        readTableDirectory()
        // When a TableTag.nameTable() entry exists, its header is read and the third 16-bit field
        // is stored in the stringOffset field. readNameRecords computes its own local value
        // instead.
        if (tableDirectory[TableTag.nameTable()] != null) {
            seekToTable(source, TableTag.nameTable(), 0)
            source.readUnsignedShort() // formatSelector
            source.skip(2) // skip numberOfNameRecords
            stringOffset = source.readUnsignedShort()
        }
        readNameRecords()
    }

    companion object {
        @Throws(IOException::class)
        fun fromFile(file: File): FontNameReader {
            // use closes the file stream even when parsing throws.
            return FileInputStream(file).use { fromStream(it) }
        }

        @Throws(IOException::class)
        fun fromStream(stream: InputStream?): FontNameReader {
            // A null stream fails at the !! with NullPointerException. A non-null stream is read
            // to its end but not closed here.
            val reader = FontNameReader()
            reader.load(FontDataReader(stream!!))
            return reader
        }
    }
}
