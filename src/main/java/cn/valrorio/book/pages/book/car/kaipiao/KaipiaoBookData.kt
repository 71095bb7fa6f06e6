/*
 * Value holder for a book's id, role text and two flags.
 */
package cn.valrorio.book.pages.book.car.kaipiao

internal data class KaipiaoBookData(
    val bookId: Long = 0,
    val bookRole: String = "",
    val managerRole: Boolean = false,
    val customItem: Boolean = false
)
