/*
 * Holds one page of message detail items; defaults describe an empty final page.
 */
package cn.valrorio.msg.pages.msg.message

import cn.valrorio.msg.pages.msg.message.item.MessageDetailData

internal data class MessageDetailsResult(
    val list: List<MessageDetailData> = emptyList(),
    val isLastPage: Boolean = true
)
