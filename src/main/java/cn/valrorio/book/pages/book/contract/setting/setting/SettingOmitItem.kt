/*
 * Pairs a book id with an open flag, both with defaults.
 */
package cn.valrorio.book.pages.book.contract.setting.setting

data class SettingOmitItem(
    val bookId: Long = 0,
    val open: Boolean = false
)
