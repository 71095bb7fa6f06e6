/*
 * Holds one book entry's fields, each with a default, and derives the name to display.
 */
package cn.valrorio.book.services

data class BookCustomItem(
    val id: Long = 0L,
    val itemName: String = "",
    val name: String = "",
    val remarks: String = "",
    val bank: String = "",
    val cardNum: String = "",
    val sort: Int = 0,
    val balance: Double = 0.0
) {
    /**
     * Uses name when itemName is empty or only whitespace; for example, itemName " " returns name.
     */
    val displayName: String
        get() = itemName.ifBlank { name }
}
