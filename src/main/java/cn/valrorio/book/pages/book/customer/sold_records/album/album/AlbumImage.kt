/*
 * Immutable value holding one album image's identifier, URL, sort position and selection flag.
 */
package cn.valrorio.book.pages.book.customer.sold_records.album.album

/**
 * Equality covers all four fields, including selection; new instances default to unselected.
 */
internal data class AlbumImage(
    val uid: String,
    val url: String,
    val sortIndex: Int,
    val selected: Boolean = false
)
