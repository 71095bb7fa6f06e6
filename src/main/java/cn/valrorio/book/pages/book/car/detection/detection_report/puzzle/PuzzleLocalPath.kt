/*
 * Passes the path, plus whatever parseExt returns for it, to downloadToCache and returns that
 * string.
 */
package cn.valrorio.book.pages.book.car.detection.detection_report.puzzle

import android.content.Context

internal fun downloadLocalPath(context: Context, path: String): String {
    return downloadToCache(context, path, parseExt(path))
}
