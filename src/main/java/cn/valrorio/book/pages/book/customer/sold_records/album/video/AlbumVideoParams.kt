/*
 * Bundles an album video's event name, type, address and edit flag, which is editable by default.
 */
package cn.valrorio.book.pages.book.customer.sold_records.album.video

internal data class AlbumVideoParams(
    val eventName: String = "",
    val videoType: String = "车辆",
    val videoUrl: String = "",
    val canModify: Boolean = true
)
