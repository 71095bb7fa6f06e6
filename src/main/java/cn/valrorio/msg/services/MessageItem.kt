package cn.valrorio.msg.services

/**
 * One conversation row of the message list as the server sends it; every field has a default, so
 * a row with missing fields still reads.
 */
data class MessageItem(
    val id: Long = 0L,
    val idText: String = "",
    val type: String = "",
    val title: String = "",
    val icon: String = "",
    val content: String = "",
    val date: String = "",
    val count: Int = 0
)
