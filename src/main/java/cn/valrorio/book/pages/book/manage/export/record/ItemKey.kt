/*
 * Turns an item-based key function into an index-based one via items[index].
 */
package cn.valrorio.book.pages.book.manage.export.record

/**
 * 按下标取出条目并计算其 key。
 */
internal class ItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
