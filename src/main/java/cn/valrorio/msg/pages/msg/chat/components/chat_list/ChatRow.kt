/*
 * One chat list entry; type "system" selects the notice renderer in chatListItemContent.
 */
package cn.valrorio.msg.pages.msg.chat.components.chat_list

data class ChatRow(
    val id: Long = 0,
    val type: String = "",
    val msg: ChatMessageBody = ChatMessageBody(),
    val mid: Long = 0
)
