/*
 * Wraps a per-item content-type function as an index lookup: it reads the item at the given index
 * and passes it to contentType.
 */
package cn.valrorio.book.pages.book.car.create.components

// 为列表项分配类型键
class PageSalesListContentTypeItems(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
