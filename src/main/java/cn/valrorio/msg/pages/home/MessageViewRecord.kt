/*
 * Holds one message row's display fields, each with an empty or zero default, and converts them to
 * a MsgRecord.
 */
package cn.valrorio.msg.pages.home

import cn.valrorio.common.models.MsgRecord

data class MessageViewRecord(
    val id: Long = 0L,
    val idText: String = "",
    val type: String = "",
    val title: String = "",
    val icon: String = "",
    val content: String = "",
    val date: String = "",
    val count: Int = 0
) {
    /**
     * Copies every field except idText.
     */
    fun toMsgRecord(): MsgRecord = MsgRecord(
        id = id,
        type = type,
        title = title,
        icon = icon,
        content = content,
        date = date,
        count = count
    )
}
