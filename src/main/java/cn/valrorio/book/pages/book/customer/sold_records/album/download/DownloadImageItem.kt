/*
 * Describes one downloadable image: its URL, two index values and whether it is selected, which
 * defaults to false.
 */
package cn.valrorio.book.pages.book.customer.sold_records.album.download

data class DownloadImageItem(
    val url: String,
    val sortIndex: Int,
    val orderIndex: Int,
    val selected: Boolean = false,
)
