/*
 * Holds one chat message's payload; every field has a default (empty, zero, or a new
 * ChatListCarData), so callers set only what they use.
 */
package cn.valrorio.msg.pages.msg.chat.components.chat_list

data class ChatContent(
	val text: String = "",
	val url: String = "",
	val img: String = "",
	val length: Double = 0.0,
	val car: ChatListCarData = ChatListCarData()
)
