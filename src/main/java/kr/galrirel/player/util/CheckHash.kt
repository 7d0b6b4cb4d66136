/*
 * Streams a file through a SHA-256 digest in 1 KB chunks and returns the digest as lowercase hex.
 */
package kr.galrirel.player.util

import java.io.File
import java.security.MessageDigest

object CheckHash {
    // Returns an empty string when the hash cannot be computed.
    fun calculateSHA256(file: File): String {
        return try {
            val digest = MessageDigest.getInstance("SHA-256")
            file.inputStream().use { fis ->
                val buffer = ByteArray(1024)
                var bytesRead: Int
                while (fis.read(buffer).also { bytesRead = it } != -1) {
                    digest.update(buffer, 0, bytesRead)
                }
            }
            // The %02x format keeps leading zeros, so every byte gives two characters and the
            // result is always 64 characters long.
            digest.digest().joinToString("") { "%02x".format(it) }
        } catch (e: Exception) {
            ""
        }
    }

}
