/*
 * Pairs a show flag with a text string, defaulting to false and empty.
 */
package cn.valrorio.msg.pages.msg.chat.components.chat_list.car

data class VinDisplay(
    val show: Boolean = false,
    val text: String = ""
)
