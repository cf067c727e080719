/*
 * Buffers a whole font stream into memory at construction, then serves big-endian reads from a
 * movable cursor. Every read checks the cursor against the buffer length and throws EOFException
 * instead of running past the end. setPosition and skip let callers jump to table offsets. Strings
 * are decoded from raw byte runs as Latin-1 or UTF-16BE. The stream is read to its end but not
 * closed here.
 */
package com.bravonex.font

import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.nio.charset.Charset

class FontDataReader(input: InputStream) {

    /**
     * Index of the next byte to read. Only the read methods, setPosition and skip move it.
     */
    var position = 0
        private set

    private var data = ByteArray(0)
    private var length = 0

    /**
     * The stream is read eagerly, so the constructor can throw IOException and leaves the stream
     * exhausted.
     */
    init {
        readAll(input)
    }

    @Throws(IOException::class)
    private fun readAll(stream: InputStream) {
        val buffer = ByteArrayOutputStream()

        val temp = ByteArray(4096)
        var read: Int
        // Copies the stream in chunks of up to 4096 bytes until read returns -1.
        while (stream.read(temp).also { read = it } != -1) {
            buffer.write(temp, 0, read)
        }
        data = buffer.toByteArray()
        length = data.size
        position = 0
    }

    @Throws(IOException::class)
    private fun readRawByte(): Byte {
        if (position >= length) {
            throw EOFException("Reached EOF, file size=$length")
        }
        return data[position++]
    }

    @Throws(IOException::class)
    fun readByte(): Byte {
        return readRawByte()
    }

    @Throws(IOException::class)
    fun readInt32(): Int {
        // Keeps the low 32 bits: bytes FF FF FF FF give 4294967295 as a Long and -1 here.
        return readUInt32().toInt()
    }

    @Throws(IOException::class)
    fun readString(n: Int): String {
        // The whole run is checked first, so a short buffer throws without moving the cursor.
        if (position + n > length) {
            throw EOFException("Reached EOF, file size=$length")
        }
        val tmp = ByteArray(n)
        System.arraycopy(data, position, tmp, 0, n)
        position += n

        // A leading zero byte selects UTF-16BE, otherwise Latin-1. For example, 00 41 00 42 gives
        // "AB" as UTF-16BE, and 41 42 gives "AB" as Latin-1. A run of zero length gives an empty
        // string.
        val charset = if (n != 0 && tmp[0].toInt() == 0) {
            Charset.forName("UTF-16BE")
        } else {
            Charset.forName("ISO-8859-1")
        }
        return String(tmp, charset)
    }

    /**
     * The second argument is ignored, and the bytes are always decoded as UTF-16BE.
     */
    @Throws(IOException::class)
    fun readUtf16String(n: Int, unused: Int): String {
        if (position + n > length) {
            throw EOFException("Reached EOF, file size=$length")
        }
        val tmp = ByteArray(n)
        System.arraycopy(data, position, tmp, 0, n)
        position += n

        val charset = Charset.forName("UTF-16BE")
        return String(tmp, charset)
    }

    @Throws(IOException::class)
    fun readUnsignedByte(): Int {
        val value = readRawByte().toInt()
        // Kotlin bytes are signed, so FF reads as -1 and becomes 255.
        return if (value < 0) {
            value + 256
        } else value
    }

    @Throws(IOException::class)
    fun readUInt32(): Long {
        // Builds the value most significant byte first: 00 00 01 02 gives 1 * 256 + 2 = 258. A
        // Long keeps values above Int.MAX_VALUE positive.
        var accumulator: Long = 0
        accumulator = accumulator shl 8
        accumulator += readUnsignedByte().toLong()
        accumulator = accumulator shl 8
        accumulator += readUnsignedByte().toLong()
        accumulator = accumulator shl 8
        accumulator += readUnsignedByte().toLong()
        accumulator = accumulator shl 8
        accumulator += readUnsignedByte().toLong()
        return accumulator
    }

    @Throws(IOException::class)
    fun readUnsignedShort(): Int {
        // Big-endian: 01 02 gives 256 + 2 = 258.
        val accumulator = readUnsignedByte() shl 8
        return accumulator + readUnsignedByte()
    }

    @Throws(IOException::class)
    fun setPosition(position: Long) {
        // A position equal to length is allowed. It leaves the cursor at the end, so the next read
        // throws.
        if (position > length || position < 0) {
            throw EOFException("Reached EOF, file size=$length offset=$position")
        }
        this.position = position.toInt()
    }

    @Throws(IOException::class)
    fun skip(offset: Long) {
        // A negative offset moves backwards, and setPosition bounds-checks the result.
        setPosition(position + offset)
    }
}
