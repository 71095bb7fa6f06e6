/*
 * Reads image size and type by decoding bounds only; check throws IllegalStateException when no
 * positive size was found.
 */
package cn.valrorio.common.utils

import android.graphics.BitmapFactory

internal suspend fun readImageInfo(source: String): UniGetImageInfoResult {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    // A null stream skips decoding, so check fails.
    Uni.openSourceInputStream(source)?.use { BitmapFactory.decodeStream(it, null, bounds) }
    check(bounds.outWidth > 0 && bounds.outHeight > 0) { "invalid image" }
    return UniGetImageInfoResult(bounds.outWidth, bounds.outHeight, source, Uni.imageTypeFromMimeOrPath(bounds.outMimeType.orEmpty(), source), "up")
}
