/*
 * Groups a book's id, role, two permission flags and owner, all with defaults.
 */
package cn.valrorio.book.pages.book.contract.setting.setting

internal data class SettingBookContext(
    val bookId: Long = 0L,
    val bookRole: String = "",
    val managerRole: Boolean = false,
    val manageContract: Boolean = false,
    val owner: SettingBookOwner = SettingBookOwner()
)
