/*
 * Holds the selected book's id, its role string and two permission flags, each with a default.
 */
package cn.valrorio.book.pages.book.contract.setting.default_

data class SelectBookContext(
    val bookId: Long = 0,
    val bookRole: String = "",
    val managerRole: Boolean = false,
    val manageContract: Boolean = false
)
