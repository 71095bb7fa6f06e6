/*
 * Book row data. As a data class it compares by value, which the row's remember key relies on.
 */
package cn.valrorio.book.pages.book.contract.setting.send

internal data class SettingSendBookItem(
    val bookId: Long = 0,
    val bookName: String = "",
    val bookType: String = "",
    val bookRole: String = "",
    val roleName: String = "",
    val managerRole: Boolean = false,
)
