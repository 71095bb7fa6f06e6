/*
 * Holds the arguments for the car album video page, with defaults for every field so callers can
 * set only what they need.
 */
package cn.valrorio.book.pages.book.car.album.video

internal data class AlbumVideoParams(
    val pageVideoUrl: String = "",
    val sourceVideoUrl: String = "",
    val videoTitle: String = "车辆",
    val canModify: Boolean = true,
    val callbackId: String = "",
    val billId: Long = 0,
    val videoType: Int = 0,
)
