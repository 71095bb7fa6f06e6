/*
 * Holds a book owner's user id and phone, which default to 0 and empty.
 */
package cn.valrorio.book.pages.book.contract.setting.setting

internal data class SettingBookOwner(
    val userId: Long = 0L,
    val phone: String = ""
)
