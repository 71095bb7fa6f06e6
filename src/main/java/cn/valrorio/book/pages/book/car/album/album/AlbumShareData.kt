/*
 * Holds the share link, title, summary and image URL, each defaulting to an empty string.
 */
package cn.valrorio.book.pages.book.car.album.album

private data class AlbumShareData(
    val href: String = "",
    val title: String = "",
    val summary: String = "",
    val imageUrl: String = ""
)
