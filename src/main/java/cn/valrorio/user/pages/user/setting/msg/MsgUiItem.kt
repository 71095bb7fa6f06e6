/*
 * Holds a named toggle item whose checked state defaults to true.
 */
package cn.valrorio.user.pages.user.setting.msg

data class MsgUiItem(
    val name: String,
    val checked: Boolean = true
)
