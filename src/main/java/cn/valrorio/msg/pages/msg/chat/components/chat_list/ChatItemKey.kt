/*
 * Turns an index into a list key by passing that index and its item to key.
 */
package cn.valrorio.msg.pages.msg.chat.components.chat_list

/** 列表项 key：由下标和对应元素生成 */
internal class ChatItemKey(
    private val key: (Int, Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(index, items[index])
}
