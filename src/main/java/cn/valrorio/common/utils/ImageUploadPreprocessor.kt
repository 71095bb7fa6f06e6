/*
 * Turns a picked image source into a local file ready for upload, working on the IO dispatcher.
 * prepare resolves the source to a file, reads only its header for size and type, and then either
 * returns that file, or decodes a downsampled bitmap, scales it, rotates it by its EXIF
 * orientation and writes a new PNG or JPEG. Files created by a call are listed in the result's
 * cleanupFiles, and on failure they are deleted before the exception is rethrown.
 */
package cn.valrorio.common.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import java.io.File
import java.util.Locale
import java.util.UUID
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val IMAGE_UPLOAD_MAX_DIMENSION = 4096
private const val IMAGE_UPLOAD_LONG_MAX_PIXELS = 24_000_000L
private const val IMAGE_UPLOAD_LONG_RATIO = 3.0
private const val IMAGE_UPLOAD_MAX_PIXELS = 12_000_000L
private const val IMAGE_UPLOAD_MAX_SOURCE_BYTES = 20L * 1024L * 1024L
private const val IMAGE_UPLOAD_COPY_BUFFER_SIZE = 128 * 1024
private const val IMAGE_UPLOAD_STALE_FILE_MS = 24L * 60L * 60L * 1000L
private const val IMAGE_UPLOAD_JPEG_QUALITY = 92

/**
 * Gets a picked image ready for upload: a JPEG, PNG, WebP or GIF within the size limits and
 * upright is sent as it is; anything else is decoded, turned upright, scaled down and re-encoded.
 * An image that cannot be decoded is sent as it is (originalFallback).
 */
object ImageUploadPreprocessor {
    suspend fun prepare(
        context: Context,
        source: String,
        maxUploadBytes: Long = IMAGE_UPLOAD_MAX_SOURCE_BYTES
    ): PreparedUploadImage = withContext(Dispatchers.IO) {
        val trimmed = source.trim()
        require(trimmed.isNotEmpty()) { "图片地址为空" }
        val cacheDir = File(context.cacheDir, "image_upload").apply { mkdirs() }
        // Files of earlier calls are kept for a day, since pickers hand out their paths.
        cacheDir.listFiles()?.forEach { file ->
            if (System.currentTimeMillis() - file.lastModified() > IMAGE_UPLOAD_STALE_FILE_MS) runCatching { file.delete() }
        }

        // Collects the files this call creates: on success the caller receives them as
        // cleanupFiles, and on failure the catch block deletes them.
        val temporaryFiles = mutableListOf<File>()
        try {
            // A content URI is copied into a cache file so that BitmapFactory and ExifInterface
            // can read it by path; a null stream from the resolver fails the call.
            val original = if (trimmed.startsWith("content://")) {
                val target = File(cacheDir, "source_${UUID.randomUUID()}")
                val input = context.contentResolver.openInputStream(Uri.parse(trimmed))
                    ?: throw IllegalStateException("无法读取所选图片")
                input.use { stream -> target.outputStream().use { stream.copyTo(it, IMAGE_UPLOAD_COPY_BUFFER_SIZE) } }
                temporaryFiles += target
                target
            } else {
                File(if (trimmed.startsWith("file://")) Uri.parse(trimmed).path.orEmpty() else trimmed).also { file ->
                    require(file.exists() && file.isFile && file.canRead()) { "图片文件不存在或无法读取" }
                }
            }
            val originalSize = original.length()
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // With inJustDecodeBounds only the header is read, which fills outWidth, outHeight and
            // outMimeType without allocating pixels.
            BitmapFactory.decodeFile(original.absolutePath, bounds)
            val mimeType = bounds.outMimeType.orEmpty().lowercase(Locale.ROOT)
            val width = bounds.outWidth
            val height = bounds.outHeight

            // Non-positive sizes mean the header could not be decoded; the file is then sent
            // unchanged if it is small enough, with its extension taken from the source text, e.g.
            // "a/b.PNG?x=1" gives png, and jpg when nothing matches.
            if (width <= 0 || height <= 0) {
                require(originalSize <= maxUploadBytes) { "图片过大" }
                val extension = trimmed.substringBefore('?').substringAfterLast('.', "").lowercase(Locale.ROOT)
                    .takeIf { it.matches(Regex("[a-z0-9]{1,10}")) } ?: "jpg"
                return@withContext PreparedUploadImage(
                    original, mimeType.ifBlank { "image/$extension" }, extension, originalSize, originalSize,
                    0, 0, sourceKind(trimmed), normalized = false, originalFallback = true, cleanupFiles = temporaryFiles
                )
            }

            // Unreadable EXIF counts as normal orientation, and flipped or transposed orientations
            // also map to no rotation.
            val orientation = runCatching {
                ExifInterface(original.absolutePath).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)
            val rotation = when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                else -> 0f
            }
            // A long image (one side at least 3 times the other) may be bigger, and keeps its long side.
            val long = maxOf(width, height).toDouble() / minOf(width, height) >= IMAGE_UPLOAD_LONG_RATIO
            val pixels = width.toLong() * height
            // Scale is the smallest of 1, the side cap and the pixel cap: 6000x4000 gives min(1,
            // 0.683, 0.707) = 0.683 and a 4096x2730 target, while a 1000x5000 long image keeps
            // scale 1.
            val scale = minOf(
                1.0,
                if (long) 1.0 else IMAGE_UPLOAD_MAX_DIMENSION.toDouble() / maxOf(width, height),
                sqrt((if (long) IMAGE_UPLOAD_LONG_MAX_PIXELS else IMAGE_UPLOAD_MAX_PIXELS).toDouble() / pixels)
            )
            val extension = when (mimeType) {
                "image/jpeg" -> "jpg"
                "image/png" -> "png"
                "image/webp" -> "webp"
                "image/gif" -> "gif"
                else -> ""
            }
            // The original is reused only when it is one of the four listed types, needs no
            // rotation or downscaling and fits maxUploadBytes; every other case is re-encoded.
            if (extension.isNotEmpty() && rotation == 0f && scale >= 1.0 && originalSize <= maxUploadBytes) {
                return@withContext PreparedUploadImage(
                    original, mimeType, extension, originalSize, originalSize, width, height,
                    sourceKind(trimmed), normalized = false, originalFallback = false, cleanupFiles = temporaryFiles
                )
            }

            val targetWidth = (width * scale).toInt().coerceAtLeast(1)
            val targetHeight = (height * scale).toInt().coerceAtLeast(1)
            var sampleSize = 1
            // Picks the largest power-of-two sample that keeps both sides at or above the target:
            // 8000x6000 with a 4000x3000 target gives 2, so the decode already has the target
            // size.
            while (width / (sampleSize * 2) >= targetWidth && height / (sampleSize * 2) >= targetHeight) sampleSize *= 2
            val decoded = BitmapFactory.decodeFile(original.absolutePath, BitmapFactory.Options().apply { inSampleSize = sampleSize })
                ?: throw IllegalStateException("图片解码失败")
            // Scaling comes before rotation, so the target sizes refer to the unrotated image;
            // after a 90 or 270 degree turn the result's width and height are swapped.
            val matrix = Matrix().apply {
                postScale(targetWidth.toFloat() / decoded.width, targetHeight.toFloat() / decoded.height)
                postRotate(rotation)
            }
            val bitmap = Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true)
            // A transparent image stays PNG, so its background does not turn black.
            val png = bitmap.hasAlpha()
            val output = File(cacheDir, "upload_${UUID.randomUUID()}.${if (png) "png" else "jpg"}")
            output.outputStream().use {
                bitmap.compress(if (png) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG, IMAGE_UPLOAD_JPEG_QUALITY, it)
            }
            temporaryFiles += output
            // A re-encoded file that is empty or still over the limit throws here, and the catch
            // deletes it together with any copied source.
            require(output.length() in 1..maxUploadBytes) { "图片过大" }
            PreparedUploadImage(
                output, if (png) "image/png" else "image/jpeg", if (png) "png" else "jpg", originalSize, output.length(),
                bitmap.width, bitmap.height, sourceKind(trimmed), normalized = true, originalFallback = false,
                cleanupFiles = temporaryFiles
            ).also {
                // createBitmap can return the source bitmap itself, so the result is recycled
                // separately only when it is a different object.
                if (bitmap !== decoded) bitmap.recycle()
                decoded.recycle()
            }
        } catch (error: Exception) {
            temporaryFiles.forEach { file -> runCatching { file.delete() } }
            throw error
        }
    }

    /** Where a source comes from, for the upload log. */
    fun sourceKind(source: String): String {
        // Classified by prefix alone after trimming, with anything unrecognized counted as a path.
        val trimmed = source.trim()
        return when {
            trimmed.startsWith("content://") -> "content"
            trimmed.startsWith("file://") -> "file"
            trimmed.startsWith("http://") || trimmed.startsWith("https://") -> "remote"
            else -> "path"
        }
    }
}
