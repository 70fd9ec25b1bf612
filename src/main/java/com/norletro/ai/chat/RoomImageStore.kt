/*
 * Converts images between the forms a room message can carry: base64 text, a cached file and a
 * gallery entry. createPayload decodes a picked image in two passes, bounds then a sampled bitmap,
 * before scaling and JPEG encoding. ensureLocalImage and saveToGallery prefer an existing cache
 * file and fall back to decoding the base64. All cache files sit in one directory and are named
 * after the message id, so clearCache removes every image at once. Failures are caught by
 * runCatching and reported as null, the unchanged envelope or false.
 */
package com.norletro.ai.chat

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.UUID

/**
 * Room chat images: a picked image becomes a scaled JPEG sent as base64, and every image, sent or
 * received, keeps a copy under cacheDir so the list can show it after the base64 is dropped.
 */
class RoomImageStore(context: Context) {
    /**
     * The application context is kept, so the store holds no reference to the caller's activity.
     */
    private val appContext = context.applicationContext
    private val imageDir = File(appContext.cacheDir, "room_images")

    /** Reads, scales and compresses the picked image; null when it cannot be read or decoded. */
    fun createPayload(uri: Uri): RoomImagePayload? = runCatching {
        val resolver = appContext.contentResolver
        // The first pass reads only the dimensions; no pixels are decoded.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        var sample = 1
        // Picks the largest power-of-two sample that keeps the longer side at or above MAX_SIDE:
        // for 5000 px, 5000/2 = 2500 passes and 5000/4 = 1250 fails, so sample is 2 and the decode
        // is about 2500 px. Unread bounds (-1) leave sample at 1.
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= MAX_SIDE) sample *= 2
        // A second stream is opened because the bounds pass consumed the first; a failed open or
        // decode returns null from createPayload.
        val decoded = resolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
        } ?: return null
        // Exact scale that brings the longer side to MAX_SIDE: the 2500 px decode gets 1280/2500 =
        // 0.512, while images at or below 1280 px get a scale of at least 1 and are kept as
        // decoded.
        val scale = MAX_SIDE.toFloat() / maxOf(decoded.width, decoded.height)
        val bitmap = if (scale < 1f) {
            // coerceAtLeast(1) stops a very thin image from rounding one side down to zero pixels.
            Bitmap.createScaledBitmap(decoded, (decoded.width * scale).toInt().coerceAtLeast(1), (decoded.height * scale).toInt().coerceAtLeast(1), true)
        } else {
            decoded
        }
        val bytes = ByteArrayOutputStream().use {
            bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, it)
            it.toByteArray()
        }
        // The random id names both the message and its cache file.
        val messageId = UUID.randomUUID().toString()
        RoomImagePayload(
            messageId = messageId,
            mimeType = MIME_JPEG,
            base64 = Base64.encodeToString(bytes, Base64.NO_WRAP),
            localPath = writeCache(messageId, MIME_JPEG, bytes).absolutePath,
            width = bitmap.width,
            height = bitmap.height,
            sizeBytes = bytes.size.toLong()
        )
    }.getOrNull()

    /** Writes an incoming image's base64 to the cache and returns the envelope with its local path. */
    fun ensureLocalImage(envelope: RoomEnvelope): RoomEnvelope {
        // Messages without an image pass through unchanged.
        if (envelope.imageBase64.isBlank()) return envelope
        // A cache file that still exists is reused; a stale path, e.g. after clearCache, falls
        // through and the file is written again.
        if (envelope.imageLocalPath.isNotBlank() && File(envelope.imageLocalPath).isFile) return envelope
        return runCatching {
            val bytes = Base64.decode(envelope.imageBase64, Base64.DEFAULT)
            // A blank message id gets a random file name, so the write still has a name to use.
            val file = writeCache(envelope.messageId.ifBlank { UUID.randomUUID().toString() }, envelope.imageMimeType, bytes)
            // A size the sender supplied is kept; zero or negative is replaced by the decoded byte
            // count. Any decode or write failure returns the original envelope.
            envelope.copy(imageLocalPath = file.absolutePath, imageSizeBytes = envelope.imageSizeBytes.takeIf { it > 0L } ?: bytes.size.toLong())
        }.getOrDefault(envelope)
    }

    /** Inserts the image into the system gallery under Pictures/NorleTro. */
    fun saveToGallery(envelope: RoomEnvelope): Boolean = runCatching {
        val local = File(envelope.imageLocalPath)
        // Prefers the cached file, then the base64 text; with neither there is nothing to save.
        val bytes = when {
            envelope.imageLocalPath.isNotBlank() && local.isFile -> local.readBytes()
            envelope.imageBase64.isNotBlank() -> Base64.decode(envelope.imageBase64, Base64.DEFAULT)
            else -> return false
        }
        val mimeType = envelope.imageMimeType.ifBlank { MIME_JPEG }
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, "NorleTro_${System.currentTimeMillis()}.${extensionOf(mimeType)}")
            put(MediaStore.Images.Media.MIME_TYPE, mimeType)
            // On Q and later the entry goes under Pictures/NorleTro and is marked pending, so it
            // is not visible to other apps until the bytes are written.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/NorleTro")
                put(MediaStore.Images.Media.IS_PENDING, 1)
            }
        }
        val resolver = appContext.contentResolver
        val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return false
        // Counts as written only when a stream was opened and the write did not throw.
        val written = runCatching { resolver.openOutputStream(uri)?.use { it.write(bytes) } != null }.getOrDefault(false)
        if (!written) {
            // A failed write deletes the inserted row, so no empty entry is left in the gallery.
            resolver.delete(uri, null, null)
            return false
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Clearing IS_PENDING publishes the finished image.
            resolver.update(uri, ContentValues().apply { put(MediaStore.Images.Media.IS_PENDING, 0) }, null, null)
        }
        true
    }.getOrDefault(false)

    fun clearCache() {
        imageDir.deleteRecursively()
    }

    private fun writeCache(messageId: String, mimeType: String, bytes: ByteArray): File {
        imageDir.mkdirs()
        // Characters other than letters, digits, underscore and hyphen become underscores, so an
        // id cannot put separators or dots into the file name.
        val name = messageId.replace(Regex("[^A-Za-z0-9_-]"), "_")
        return File(imageDir, "$name.${extensionOf(mimeType)}").apply { writeBytes(bytes) }
    }

    /**
     * Unknown or blank types fall back to jpg, in line with the JPEG default used for saving.
     */
    private fun extensionOf(mimeType: String): String = when (mimeType.lowercase()) {
        "image/png" -> "png"
        "image/webp" -> "webp"
        "image/gif" -> "gif"
        else -> "jpg"
    }

    private companion object {
        const val MAX_SIDE = 1280
        const val JPEG_QUALITY = 82
        const val MIME_JPEG = "image/jpeg"
    }
}
