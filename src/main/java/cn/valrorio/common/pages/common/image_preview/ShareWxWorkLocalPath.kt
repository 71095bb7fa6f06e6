/*
 * Parses the extension from the URL and hands both to downloadToCache, returning its result.
 */
package cn.valrorio.common.pages.common.image_preview

import android.content.Context

internal fun shareWxWorkLocalPath(
    context: Context,
    url: String,
): String {
    val ext = parseExt(url)
    return downloadToCache(context, url, ext)
}
