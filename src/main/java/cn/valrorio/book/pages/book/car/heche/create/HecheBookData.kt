/*
 * Holds one book's state, with defaults for every field so it can be built without arguments;
 * contacts and raw stay loosely typed maps.
 */
package cn.valrorio.book.pages.book.car.heche.create

data class HecheBookData(
    val bookId: Long = 0L,
    val bookRole: String = "",
    val managerRole: Boolean = false,
    val bookDetails: Boolean = true,
    val contacts: List<Map<String, Any?>> = emptyList(),
    val raw: Map<String, Any?> = emptyMap()
)
