/*
 * Adapts a key function over index and item into an index-only lookup, reading the item from
 * items.
 */
package cn.valrorio.msg.pages.msg.message

import cn.valrorio.msg.pages.msg.message.item.MessageDetailData

private class MessageItemKey(
    private val key: (Int, MessageDetailData) -> Any,
    private val items: List<MessageDetailData>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
