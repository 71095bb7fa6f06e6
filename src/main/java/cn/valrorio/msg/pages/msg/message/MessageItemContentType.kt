package cn.valrorio.msg.pages.msg.message

import cn.valrorio.msg.pages.msg.message.item.MessageDetailData

private class MessageItemContentType(
    private val items: List<MessageDetailData>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Items have no content type; the lookup still checks the index.
        items[index]
        // Null puts every row in one shared content type.
        return null
    }
}
