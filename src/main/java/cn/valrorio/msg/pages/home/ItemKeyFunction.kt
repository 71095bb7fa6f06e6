/*
 * Wraps a key lambda so each list index maps to key(index, items[index]).
 */
package cn.valrorio.msg.pages.home

private class ItemKeyFunction(
    val key: (Int, MessageViewRecord) -> Any,
    val items: List<MessageViewRecord>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
