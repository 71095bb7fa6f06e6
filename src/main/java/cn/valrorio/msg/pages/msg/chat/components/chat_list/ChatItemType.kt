/*
 * Returns null as the content type for every index, after reading that index's item.
 */
package cn.valrorio.msg.pages.msg.chat.components.chat_list

/** 列表项 contentType：不区分类型，恒为 null */
internal class ChatItemType(private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
