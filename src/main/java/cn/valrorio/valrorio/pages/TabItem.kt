/*
 * Holds a tab's title and its icons for normal, dark and active states.
 */
package cn.valrorio.valrorio.pages

data class TabItem(
    val title: String,
    val normalIcon: Int,
    val darkIcon: Int,
    val activeIcon: Int
)
