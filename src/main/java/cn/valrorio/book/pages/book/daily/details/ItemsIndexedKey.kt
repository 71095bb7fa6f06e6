/*
 * Turns an index into a key by passing the index and its item to key.
 */
package cn.valrorio.book.pages.book.daily.details

/** itemsIndexed 的 key 计算：按下标取出条目，连同下标交给 key。 */
class ItemsIndexedKey(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key(index, items[index])
}
