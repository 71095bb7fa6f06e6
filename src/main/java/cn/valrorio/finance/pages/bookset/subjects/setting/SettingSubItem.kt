/*
 * Immutable record of one subject setting entry; every field defaults, so SettingSubItem() builds
 * an empty one.
 */
package cn.valrorio.finance.pages.bookset.subjects.setting

data class SettingSubItem(
    val id: Long = 0,
    val code: String = "",
    val parent: String = "",
    val type: Int = 0,
    val name: String = "",
    val key: String = "",
    val status: Boolean = false,
    val fullName: String = "",
    val selected: Boolean = false
)
