/*
 * Holds an album's book id, which defaults to 0, and its photo permission counts.
 */
package cn.valrorio.book.pages.book.car.album.album

internal data class AlbumBookState(
    val bookId: Long = 0,
    val permission: AlbumPermission = AlbumPermission()
)
