/*
 * Groups a date's year, month and day as plain integers; internal, so only code in the same module
 * can use it.
 */
package cn.valrorio.msg.pages.msg.chat.components.chat_list

internal data class ChatDateParts(
	val year: Int,
	val month: Int,
	val day: Int,
)
