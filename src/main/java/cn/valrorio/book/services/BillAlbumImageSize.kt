/*
 * Holds an image's width and height as integers, both zero unless given.
 */
package cn.valrorio.book.services

data class BillAlbumImageSize(
    val width: Int = 0,
    val height: Int = 0,
)
