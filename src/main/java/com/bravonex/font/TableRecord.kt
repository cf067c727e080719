/*
 * Holds one table-directory entry, filled by reading its 16 bytes from a FontDataReader.
 */
package com.bravonex.font

import java.io.IOException
import java.nio.charset.Charset

class TableRecord(offset: Long = 0, private var length: Long = 0) {
    var offset: Long = offset
        private set

    private val tag = ByteArray(4)

    /**
     * Reads the four tag bytes, skips the checksum, then reads offset and length as unsigned
     * 32-bit values. It returns the tag as a Latin-1 string to use as the directory key.
     */
    @Throws(IOException::class)
    fun readTag(input: FontDataReader): String {
        tag[0] = input.readByte()
        tag[1] = input.readByte()
        tag[2] = input.readByte()
        tag[3] = input.readByte()

        input.skip(4) // checkSum

        offset = input.readUInt32()
        length = input.readUInt32()

        return String(tag, Charset.forName("ISO-8859-1"))
    }
}
