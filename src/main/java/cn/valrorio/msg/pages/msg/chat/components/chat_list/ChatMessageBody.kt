/*
 * Message body with type, content, sender, status and time, each defaulting to empty.
 */
package cn.valrorio.msg.pages.msg.chat.components.chat_list

data class ChatMessageBody(
    val type: String = "",
    val content: ChatContent = ChatContent(),
    val userinfo: ChatUserInfo = ChatUserInfo(),
    val status: String = "",
    val time: String = ""
)
