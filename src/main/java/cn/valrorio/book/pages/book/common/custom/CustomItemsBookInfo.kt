/*
 * Holds a book id, a role stored as text, and two flags that default to false.
 */
package cn.valrorio.book.pages.book.common.custom

data class CustomItemsBookInfo(
    val bookId: Long = 0,
    val bookRole: String = "",
    val managerRole: Boolean = false,
    val customItem: Boolean = false
)
