/*
 * Describes one person picked as a filter and flattens it into route arguments.
 */
package cn.valrorio.finance.pages.bookset.stat.vouchers_book.components.items

data class PersonSelected(
    val userId: Long = 0L,
    val name: String = "",
    val portrait: String = "",
    val selected: Boolean = false
) {
    /**
     * Keys repeat the property names, and values keep their types: Long, String, String and
     * Boolean.
     */
    fun toRouteMap(): Map<String, Any> = mapOf(
        "userId" to userId,
        "name" to name,
        "portrait" to portrait,
        "selected" to selected
    )
}
