/*
 * Turns an item-based contentType function into an index-based one by reading items[index] first.
 */
package cn.valrorio.book.pages.book.manage.export.record

/**
 * 按下标取出条目并计算其 contentType。
 */
internal class ItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
