/*
 * Hashes strings, byte arrays or streams with MD5 or SHA-256 and returns lowercase hex; a caught
 * failure prints a stack trace and yields an empty string.
 */
package com.bravonex.baselib.support

import java.io.InputStream
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

class DigestHelper {

    companion object Hasher {

        fun hashString(text: String, algo: HashAlgorithm): String {
            // toByteArray() encodes as UTF-8, so the same text always gives the same digest.
            return hashBytes(text.toByteArray(), algo)
        }

        fun hashStream(reader: InputStream, algo: HashAlgorithm, blockSize: Int = 1024): String {
            try {
                val digester = MessageDigest.getInstance(algo.algo)
                val packet = ByteArray(blockSize)
                var len: Int
                while (true) {
                    // Feeds only the len bytes actually read on each pass; the stream is left
                    // open.
                    len = reader.read(packet)
                    if (len == -1) break
                    digester.update(packet, 0, len)
                }
                return toHex(digester.digest())
            } catch (e: NoSuchAlgorithmException) {
                e.printStackTrace()
            } catch (e: NullPointerException) {
                e.printStackTrace()
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return ""
        }

        fun hashBytes(bytes: ByteArray, algo: HashAlgorithm): String {
            try {
                val digester = MessageDigest.getInstance(algo.algo)
                // MD5 yields 16 bytes (32 hex chars) and SHA-256 yields 32 bytes (64 hex chars).
                val digest = digester.digest(bytes)
                return toHex(digest)
            } catch (e: NoSuchAlgorithmException) {
                e.printStackTrace()
            } catch (e: NullPointerException) {
                e.printStackTrace()
            }

            return ""
        }

        fun toHex(bytes: ByteArray): String {
            val hexString = StringBuffer()
            for (i in bytes.indices) {
                // Masking with 0xFF maps a signed byte to 0..255, so -1 becomes 255 and prints
                // "ff".
                val hex = Integer.toHexString(0xFF and bytes[i].toInt())
                // Pads single digits, so byte 10 prints "0a" and each byte takes two chars.
                if (hex.length < 2) {
                    hexString.append("0")
                }
                hexString.append(hex)
            }
            return hexString.toString()
        }

    }


}
