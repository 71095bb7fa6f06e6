/*
 * Forwards a local path to saveVideoToAlbum and returns its success flag unchanged.
 */
package cn.valrorio.book.pages.book.customer.sold_records.album.video

import android.content.Context

internal fun saveVideoLocally(context: Context, localPath: String): Boolean {
    return saveVideoToAlbum(context, localPath)
}
