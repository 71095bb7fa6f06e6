package cn.valrorio.book.pages.book.uncleared.setting

/**
 * Defaults give an item with id 0, an empty name, a zero balance and not checked.
 */
data class SettingCustomItem(
    val id: Long = 0L,
    val itemName: String = "",
    val balance: Double = 0.0,
    val checked: Boolean = false
)
