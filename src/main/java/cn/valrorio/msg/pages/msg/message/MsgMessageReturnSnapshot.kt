/*
 * An immutable copy of the page's identity, loaded details and paging fields, plus the list's
 * scroll index and offset, leaving out the loading flags and navigation keys.
 */
package cn.valrorio.msg.pages.msg.message

import cn.valrorio.msg.pages.msg.message.item.MessageDetailData

internal data class MsgMessageReturnSnapshot(
    val title: String,
    val msgType: String,
    val msgId: Long,
    val msgIdText: String,
    val details: List<MessageDetailData>,
    val isLastPage: Boolean,
    val pageIndex: Int,
    val initializedRouteKey: String,
    val listIndex: Int,
    val listOffset: Int
)
