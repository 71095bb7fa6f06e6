package cn.valrorio.book.pages.book.uncleared.setting

/**
 * Defaults give an item with id 0, an empty name and a zero balance.
 */
data class SettingCustomItem(
    val id: Long = 0L,
    val itemName: String = "",
    val balance: Double = 0.0
)
