/*
 * Describes one image entry in an album add request; its size defaults to zero width and height.
 */
package cn.valrorio.book.services

data class BillAlbumAddImageItem(
    val sortIndex: Int = 0,
    val url: String = "",
    val type: Int = 0,
    val origin: String = "",
    val remarks: String = "",
    val info: BillAlbumImageSize = BillAlbumImageSize(width = 0, height = 0),
)
