/*
 * Holds one tab's position, its label and its icon values for the normal, dark and selected looks.
 */
package cn.valrorio.user.pages.user.setting.tabbar

data class TabbarItem(
    val index: Int,
    val text: String,
    val icon: Int,
    val iconDark: Int,
    val selectedIcon: Int
)
