/*
 * Downloads an attachment the policy accepts into a private directory, sending the caller's
 * cookie. The body streams into a file with a random UUID name, which is renamed with an extension
 * chosen from the response type. The status, type and size are checked first, and the caller gets
 * back the file, its MIME type and a short display name.
 */
package ir.talvobex.admin

import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URI
import java.util.UUID

internal class PrivateTransfers(private val policy: NavigationPolicy, private val directory: File) {
    data class Download(val file: File, val mime: String, val name: String)

    fun fetch(url: String, cookie: String, imageOnly: Boolean = false): Download {
        /**
         * Fails with IllegalArgumentException before any directory or network work is done.
         */
        require(policy.isAttachment(url))
        directory.mkdirs()
        val connection = URI(url).toURL().openConnection() as HttpURLConnection
        /**
         * Redirects are not followed, so a 3xx response fails the 200 check below rather than
         * leaving the origin.
         */
        connection.instanceFollowRedirects = false
        connection.connectTimeout = 15_000
        connection.readTimeout = 30_000
        connection.setRequestProperty("Cookie", cookie)
        connection.setRequestProperty("Cache-Control", "no-store")
        connection.setRequestProperty("User-Agent", "TalvoBexAndroid/${BuildConfig.VERSION_NAME}")
        val temporary = File(directory, UUID.randomUUID().toString())
        /**
         * If any step fails, the partial file is deleted and the error rethrown. The connection is
         * always disconnected.
         */
        return try {
            check(connection.responseCode == 200) { "Attachment unavailable" }
            // Parameters are stripped, so "image/PNG; charset=x" becomes "image/png". A missing
            // header becomes octet-stream, which the next check rejects.
            val mime = connection.contentType?.substringBefore(';')?.trim()?.lowercase() ?: "application/octet-stream"
            check(mime in setOf("image/jpeg", "image/png", "image/webp", "application/pdf")) { "Unsupported attachment type" }
            check(!imageOnly || mime.startsWith("image/"))
            // A length of -1 (unknown) passes this check, so the read loop below still enforces
            // the limit.
            check(connection.contentLengthLong <= MAX_BYTES)
            connection.inputStream.use { input -> FileOutputStream(temporary).use { output ->
                val buffer = ByteArray(16384)
                var total = 0L
                while (true) {
                    val count = input.read(buffer)
                    if (count < 0) break
                    total += count
                    // The check runs before the write, so a body over the limit throws with at
                    // most MAX_BYTES on disk, and the catch deletes it.
                    check(total <= MAX_BYTES) { "Attachment too large" }
                    output.write(buffer, 0, count)
                }
            } }
            // The "pdf" fallback is reached only for application/pdf, because of the type check
            // above.
            val extension = when (mime) { "image/jpeg" -> "jpg"; "image/png" -> "png"; "image/webp" -> "webp"; else -> "pdf" }
            val final = File(directory, "${temporary.name}.$extension")
            check(temporary.renameTo(final))
            // The display name uses the first 8 characters of the UUID, for example
            // "amlak-1a2b3c4d.jpg".
            Download(final, mime, "amlak-${temporary.name.take(8)}.$extension")
        } catch (error: Exception) { temporary.delete(); throw error } finally { connection.disconnect() }
    }

    /**
     * 10 MiB, that is 10,485,760 bytes.
     */
    companion object { const val MAX_BYTES = 10L * 1024 * 1024 }
}
