/*
 * Describes one tab: its position, label, and icon strings for the normal and selected states.
 */
package cn.valrorio.common.models

data class TabItem(
    var index: Int = 0,
    var text: String = "",
    var icon: String = "",
    var selectedIcon: String = ""
)
