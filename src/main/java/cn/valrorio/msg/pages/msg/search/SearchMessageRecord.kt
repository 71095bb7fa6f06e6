/*
 * Holds one search result, with a default for every field; toMsgRecord copies all fields except
 * raw into a MsgRecord, so the shared message row can render it.
 */
package cn.valrorio.msg.pages.msg.search

import cn.valrorio.common.models.MsgRecord

internal data class SearchMessageRecord(
    val id: Long = 0,
    val type: String = "",
    val title: String = "",
    val icon: String = "",
    val content: String = "",
    val date: String = "",
    val count: Int = 0,
    val raw: Map<String, Any?> = emptyMap(),
) {
    fun toMsgRecord(): MsgRecord {
        return MsgRecord(
            id = id,
            type = type,
            title = title,
            icon = icon,
            content = content,
            date = date,
            count = count
        )
    }
}
