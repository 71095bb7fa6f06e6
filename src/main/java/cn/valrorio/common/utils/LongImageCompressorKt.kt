/*
 * Prepares display sources for tall images. The URL helpers add an OSS resize-and-JPEG query to
 * http(s) URLs that lack one. The display and thumbnail functions first get a local file through
 * obtainLongImageSourceFile, either downloaded into the cache directory or taken from a path. They
 * then read the file's bounds, decode a downsampled bitmap and scale it, and write a JPEG to a
 * cache file named by a SHA-256 key. Output goes to a uniquely named temp file that is then
 * renamed into place, and any failure falls back to a URL or to the original source.
 */
package cn.valrorio.common.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapRegionDecoder
import android.graphics.Rect
import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlin.math.min

private const val LONG_IMAGE_JPEG_QUALITY = 82
/**
 * The byte budget for a decoded bitmap at 4 bytes per pixel is 40 MiB, which is 10,485,760 pixels.
 */
private const val LONG_IMAGE_MAX_BITMAP_BYTES = 41943040L
/**
 * An image whose height-to-width ratio is at or above this value counts as long on the thumbnail
 * path.
 */
private const val LONG_IMAGE_RATIO = 3.0f

fun resizedImageDisplayUrl(
  source: String,
  maxWidth: Int,
  maxHeight: Int = 0,
): String {
  val cleanSource = source.trim()
  if ((!cleanSource.startsWith("http://") && !cleanSource.startsWith("https://")) ||
    cleanSource.contains("x-oss-process=video") ||
    cleanSource.contains("x-oss-process=")
  ) {
    return cleanSource
  }
  val urlWithoutProcess = cleanSource
    .substringBefore("?x-oss-process=")
    .substringBefore("&x-oss-process=")
  // Uses & when the URL already has a query string, so the existing parameters are kept.
  val separator = if (urlWithoutProcess.contains("?")) "&" else "?"
  val width = maxWidth.coerceAtLeast(1)
  // The height clause is added only when maxHeight is above zero, so the default of 0 limits the
  // width alone.
  val height = maxHeight.takeIf { it > 0 }?.let { ",h_${it.coerceAtLeast(1)}" }.orEmpty()
  val process = "image/resize,m_lfit,w_$width$height/quality,q_82/format,jpg"

  return "$urlWithoutProcess$separator" + "x-oss-process=$process"
}

fun longImageDisplayUrl(
  source: String,
  maxWidth: Int,
): String {
  return resizedImageDisplayUrl(source = source, maxWidth = maxWidth)
}

/**
 * Returns a file URI of a cached JPEG within the target width and the byte budget, or the source
 * file itself when it already fits. It returns the resized request URL when no file can be
 * obtained or decoded, or when anything throws.
 */
suspend fun prepareLongImageDisplaySource(
  context: Context,
  source: String,
  targetWidthPx: Int,
): String {
  // The width is clamped to 360..720, so 1080 becomes 720; the same value sizes the server-side
  // resize.
  val targetWidth = targetWidthPx.coerceIn(360, 720)
  val requestSource = longImageDisplayUrl(source = source, maxWidth = targetWidth)

  return runCatching {
    // The key hashes the resized URL, so each target width gets its own result file.
    val hash = requestSource.sha256()
    val resultFile = File(context.cacheDir, "long_image_display_$hash.jpg")
    if (resultFile.isFile && resultFile.length() > 0) {
      return@runCatching Uri.fromFile(resultFile).toString()
    }

    // Tries the resized URL first. If that gives no file and the original source differs, the
    // original is fetched under its own hash. If both fail, the whole function returns the resized
    // URL.
    val sourceFile = obtainLongImageSourceFile(
      context = context,
      source = requestSource,
      cacheKey = hash,
    ) ?: source
      .takeIf { it != requestSource }
      ?.let { fallbackSource -> obtainLongImageSourceFile(context, fallbackSource, fallbackSource.sha256()) }
      ?: return requestSource

    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(sourceFile.absolutePath, bounds)
    val sourceWidth = bounds.outWidth
    val sourceHeight = bounds.outHeight
    // The bounds-only decode allocates no pixels; non-positive sizes mean the file could not be
    // read as an image.
    if (sourceWidth <= 0 || sourceHeight <= 0) {
      return@runCatching requestSource
    }
    // Narrow enough and within budget, so the file is used as is; for example, 700x9000 needs
    // 25,200,000 bytes, which is within the 41,943,040 limit.
    if (sourceWidth <= targetWidth && sourceWidth.toLong() * sourceHeight * 4L <= LONG_IMAGE_MAX_BITMAP_BYTES) {
      return@runCatching Uri.fromFile(sourceFile).toString()
    }

    // Doubles the sample size until the sampled bitmap fits the budget and is at most twice the
    // target width. For 3000x30000 at 720, size 2 still needs 90,000,000 bytes, while size 4 gives
    // 750x7500 at 22,500,000 bytes.
    var sampleSize = 1
    while (
      sampledBitmapBytes(sourceWidth, sourceHeight, sampleSize) > LONG_IMAGE_MAX_BITMAP_BYTES ||
      sourceWidth / sampleSize > targetWidth * 2
    ) {
      sampleSize *= 2
    }

    val options = BitmapFactory.Options().apply {
      inSampleSize = sampleSize
      inPreferredConfig = Bitmap.Config.ARGB_8888
    }
    val decoded = BitmapFactory.decodeFile(sourceFile.absolutePath, options)
      ?: return@runCatching requestSource
    val scaleByWidth = targetWidth.toFloat() / decoded.width
    // Limit the pixel count so a 4-byte-per-pixel bitmap stays within the byte budget
    val scaleByBytes = kotlin.math.sqrt(
      (LONG_IMAGE_MAX_BITMAP_BYTES / 4L).toDouble() / (decoded.width.toLong() * decoded.height),
    ).toFloat()
    // Takes the smaller of the fit-to-width and fit-to-budget scales, capped at 1 so the image is
    // never enlarged. Continuing the example, 720/750 = 0.96 beats the budget scale of about 1.37,
    // which gives 720x7200.
    val finalScale = min(1f, min(scaleByWidth, scaleByBytes))
    // Scales only when shrinking by more than 0.1 percent; otherwise the decoded bitmap is written
    // directly.
    val resized = if (finalScale < 0.999f) {
      val targetResizedWidth = (decoded.width * finalScale).toInt().coerceAtLeast(1)
      val targetResizedHeight = (decoded.height * finalScale).toInt().coerceAtLeast(1)
      Bitmap.createScaledBitmap(decoded, targetResizedWidth, targetResizedHeight, true)
    } else {
      decoded
    }

    // Because the result path only appears after a rename, the cache check above never sees a
    // half-written JPEG.
    val tempFile = File(context.cacheDir, "long_image_display_${hash}_${System.nanoTime()}.tmp")
    FileOutputStream(tempFile).use { output ->
      check(resized.compress(Bitmap.CompressFormat.JPEG, LONG_IMAGE_JPEG_QUALITY, output))
    }
    if (!tempFile.renameTo(resultFile)) {
      tempFile.copyTo(resultFile, overwrite = true)
      tempFile.delete()
    }
    // Recycles resized only when it is a separate object, then recycles decoded.
    if (resized !== decoded) {
      resized.recycle()
    }
    decoded.recycle()

    Uri.fromFile(resultFile).toString()
  }.getOrElse { requestSource }
}

/**
 * Builds a top-cropped JPEG of exactly the clamped size for images at least three times taller
 * than wide, and sets isLongImage true only for that file. Blank or unobtainable sources,
 * undecodable files and errors return the original source with isLongImage false.
 */
fun prepareTopCroppedLongImageThumbnail(
  context: Context,
  source: String,
  targetWidthPx: Int,
  targetHeightPx: Int,
): LongImageThumbnailResult {
  val cleanSource = source.trim()
  if (cleanSource.isBlank()) {
    return LongImageThumbnailResult(displaySource = source, isLongImage = false)
  }

  // The clamped sizes, the source and a fixed marker form the cache key, so each size gets its own
  // thumbnail.
  val width = targetWidthPx.coerceIn(240, 1440)
  val height = targetHeightPx.coerceIn(180, 1440)
  val hash = "$cleanSource|top-crop-v1|$width|$height".sha256()
  val resultFile = File(context.cacheDir, "long_image_thumb_$hash.jpg")
  // A cached thumbnail is returned as long without looking at the source again.
  if (resultFile.isFile && resultFile.length() > 0) {
    return LongImageThumbnailResult(
      displaySource = Uri.fromFile(resultFile).toString(),
      isLongImage = true,
    )
  }

  return runCatching {
    val sourceFile = obtainLongImageSourceFile(context, cleanSource, cleanSource.sha256())
      ?: return@runCatching LongImageThumbnailResult(displaySource = source, isLongImage = false)
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(sourceFile.absolutePath, bounds)
    val sourceWidth = bounds.outWidth
    val sourceHeight = bounds.outHeight
    if (sourceWidth <= 0 || sourceHeight <= 0) {
      return@runCatching LongImageThumbnailResult(displaySource = source, isLongImage = false)
    }
    // Images less than three times taller than wide get no thumbnail: the source file is returned
    // with isLongImage false.
    if (sourceHeight.toFloat() / sourceWidth < LONG_IMAGE_RATIO) {
      return@runCatching LongImageThumbnailResult(
        displaySource = Uri.fromFile(sourceFile).toString(),
        isLongImage = false,
      )
    }

    // Rows from the top that match the target's aspect ratio at full source width, capped to the
    // image height; for a 1080-wide source and a 480x360 target, 1080*360/480 gives 810 rows.
    val regionHeight = (sourceWidth.toLong() * height / width)
      .coerceIn(1L, sourceHeight.toLong())
      .toInt()
    var sampleSize = 1
    // Doubles the sample size while either side exceeds twice the target; a 1080x810 region at
    // 480x360 stops at size 2, giving 540x405.
    while (sourceWidth / sampleSize > width * 2 || regionHeight / sampleSize > height * 2) {
      sampleSize *= 2
    }
    val decoder = BitmapRegionDecoder.newInstance(sourceFile.absolutePath, false)
    var cropped: Bitmap? = null
    var scaled: Bitmap? = null
    val tempFile = File(context.cacheDir, "long_image_thumb_${hash}_${System.nanoTime()}.tmp")
    try {
      val options = BitmapFactory.Options().apply {
        inSampleSize = sampleSize
        // RGB_565 uses half the memory of ARGB_8888, and the JPEG output has no alpha channel
        // anyway.
        inPreferredConfig = Bitmap.Config.RGB_565
      }
      cropped = decoder.decodeRegion(Rect(0, 0, sourceWidth, regionHeight), options)
        ?: return@runCatching LongImageThumbnailResult(displaySource = source, isLongImage = false)
      // Stretches the region to exactly width by height; the region already has that aspect ratio,
      // apart from rounding and sampling.
      scaled = Bitmap.createScaledBitmap(cropped, width, height, true)
      FileOutputStream(tempFile).use { output ->
        check(scaled.compress(Bitmap.CompressFormat.JPEG, LONG_IMAGE_JPEG_QUALITY, output))
      }
      if (!tempFile.renameTo(resultFile)) {
        tempFile.copyTo(resultFile, overwrite = true)
        tempFile.delete()
      }
      LongImageThumbnailResult(
        displaySource = Uri.fromFile(resultFile).toString(),
        isLongImage = true,
      )
    } finally {
      // Runs on success and on every early return, releasing the decoder and both bitmaps and
      // deleting any leftover temp file.
      decoder.recycle()
      // Skips scaled when it is the same object as cropped, so no bitmap is recycled twice.
      if (scaled != null && scaled !== cropped && !scaled.isRecycled) scaled.recycle()
      if (cropped != null && !cropped.isRecycled) cropped.recycle()
      if (tempFile.exists()) tempFile.delete()
    }
  }.getOrElse {
    LongImageThumbnailResult(displaySource = source, isLongImage = false)
  }
}

/**
 * Estimated ARGB_8888 size after sampling, with each side at least 1 pixel; 4000x20000 at size 2
 * gives 2000*10000*4, which is 80,000,000 bytes.
 */
private fun sampledBitmapBytes(width: Int, height: Int, sampleSize: Int): Long {
  val sampledWidth = (width / sampleSize).coerceAtLeast(1).toLong()
  val sampledHeight = (height / sampleSize).coerceAtLeast(1).toLong()
  return sampledWidth * sampledHeight * 4L
}

private fun obtainLongImageSourceFile(
  context: Context,
  source: String,
  cacheKey: String,
): File? {
  if (source.startsWith("file://")) {
    return Uri.parse(source).path?.let(::File)?.takeIf(File::isFile)
  }
  if (source.startsWith("/")) {
    return File(source.substringBefore('?')).takeIf(File::isFile)
  }
  if (!source.startsWith("http://") && !source.startsWith("https://")) return null

  val cacheFile = File(context.cacheDir, "long_image_source_$cacheKey")
  // A nonempty earlier download is reused without making a request.
  if (cacheFile.isFile && cacheFile.length() > 0) return cacheFile

  val tmpFile = File(context.cacheDir, "long_image_source_${cacheKey}_${System.nanoTime()}.tmp")
  val connection = (URL(source).openConnection() as HttpURLConnection)
  return try {
    connection.connectTimeout = 15_000
    connection.readTimeout = 30_000
    connection.instanceFollowRedirects = true
    val code = connection.responseCode
    // Any status outside 2xx, such as 404, returns null and leaves no cache file.
    if (code !in 200..299) {
      return null
    }
    FileOutputStream(tmpFile).use { output ->
      connection.inputStream.use { input -> input.copyTo(output) }
    }
    if (!tmpFile.renameTo(cacheFile)) {
      tmpFile.copyTo(cacheFile, overwrite = true)
      tmpFile.delete()
    }
    cacheFile
  } finally {
    // Runs on every exit, closing the connection and deleting the temp file if the rename or copy
    // left it behind.
    connection.disconnect()
    if (tmpFile.exists()) tmpFile.delete()
  }
}

/**
 * Produces a 64-character lowercase hex SHA-256 of the UTF-8 bytes, which is safe to use in cache
 * file names.
 */
private fun String.sha256(): String =
  MessageDigest.getInstance("SHA-256")
    .digest(toByteArray(Charsets.UTF_8))
    .joinToString("") { byte -> "%02x".format(byte.toInt() and 0xff) }
