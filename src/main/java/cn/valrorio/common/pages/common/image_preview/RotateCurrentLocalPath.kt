/*
 * Caches the image at the rotated URL under the extension parsed from that URL, and returns
 * downloadToCache's result.
 */
package cn.valrorio.common.pages.common.image_preview

import android.content.Context

internal fun rotateCurrentLocalPath(
    context: Context,
    rotatedUrl: String,
): String {
    val rotatedExt = parseExt(rotatedUrl)
    return downloadToCache(context, rotatedUrl, rotatedExt)
}
