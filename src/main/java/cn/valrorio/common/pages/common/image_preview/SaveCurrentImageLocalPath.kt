/*
 * Parses the URL's extension and returns downloadToCache's result for that URL and extension.
 */
package cn.valrorio.common.pages.common.image_preview

import android.content.Context

internal fun saveCurrentImageLocalPath(
    context: Context,
    url: String,
): String {
    val ext = parseExt(url)
    return downloadToCache(context, url, ext)
}
