package cn.valrorio.msg.pages.msg.chat.components.chat_list

/**
 * 车辆第一张图片显示相关
 */
data class ChatListCarImageInfo(
    val first: String = "",
    val list: List<ChatListCarImageData> = emptyList()
)
