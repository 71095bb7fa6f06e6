/*
 * Wraps a single video URL string, which is empty by default.
 */
package cn.valrorio.book.pages.book.car.album.album.components

data class AlbumVideoItem(
    val url: String = "",
)
