package cn.valrorio.msg.pages.msg.chat.components.chat_list

/**
 * 车辆图片
 */
data class ChatListCarImageData(
    val url: String = "",
)
