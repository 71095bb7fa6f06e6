/*
 * Adapts a per-item contentType lambda to take an index: the argument is cast to Number, converted
 * to Int and used to look up the item.
 */
package cn.valrorio.book.pages.book.car.carport

/** 返回当前列表项的内容类型。 */
private class ItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>
) : (Any?) -> Any?{
    override fun invoke(p1: Any?): Any? {
        // A non-Number argument or an index outside items throws here.
        return contentType.invoke(items[(p1 as Number).toInt()])
    }
}
