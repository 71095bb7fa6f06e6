/*
 * The other party of a chat, passed to the avatar click action and to user rows.
 */
package cn.valrorio.msg.pages.msg.chat.components.chat_list

data class ChatTarget(
    val userId: Long = 0,
    val phone: String = "",
    val nickname: String = "",
    val portraitUrl: String = ""
)
