/*
 * Holds upload status and progress; nothing ties percentText to progress, though the defaults pair
 * 1f with "100%" and "ok".
 */
package cn.valrorio.book.pages.book.car.album.album.components

data class AlbumUploadState(
    val status: String = "ok",
    val progress: Float = 1f,
    val percentText: String = "100%",
)
