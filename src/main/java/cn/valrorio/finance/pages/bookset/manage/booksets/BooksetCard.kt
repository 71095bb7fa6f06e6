/*
 * Holds one book set's ids, name, member count, linked books and selected flag, and flattens them
 * into a string-keyed map with each book nested as its own map.
 */
package cn.valrorio.finance.pages.bookset.manage.booksets

internal data class BooksetCard(
    val uid: Long = 0L,
    val bsId: Long = 0L,
    val name: String = "",
    val members: Int = 0,
    val books: List<BookLinkInfo> = emptyList(),
    val selected: Boolean = false
) {
    fun toEventData(): Map<String, Any> = mapOf(
        "uid" to uid,
        "bsId" to bsId,
        "name" to name,
        "members" to members,
        "books" to books.map { it.toEventData() },
        "selected" to selected
    )
}
