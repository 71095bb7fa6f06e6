/*
 * Sender info carried inside a message body; all fields default to zero or empty.
 */
package cn.valrorio.msg.pages.msg.chat.components.chat_list

data class ChatUserInfo(
    val uid: Long = 0,
    val username: String = "",
    val portrait: String = ""
)
