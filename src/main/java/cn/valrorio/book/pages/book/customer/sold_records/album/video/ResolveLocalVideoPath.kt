/*
 * Passes the context and address to downloadVideoToCache and returns its nullable result
 * unchanged.
 */
package cn.valrorio.book.pages.book.customer.sold_records.album.video

import android.content.Context

internal fun resolveLocalVideoPath(context: Context, url: String): String? {
    return downloadVideoToCache(context, url)
}
