/*
 * Groups image nodes under a key, title and tip, with source defaulting to "car" and max to zero.
 */
package cn.valrorio.book.pages.book.car.album.album.components

data class AlbumImageSection(
    val key: String = "",
    val title: String = "",
    val tip: String = "",
    val source: String = "car",
    val nodes: List<AlbumImageNode> = emptyList(),
    val max: Int = 0,
)
