/*
 * Turns a content-type function that works on items into a lookup by index over items.
 */
package cn.valrorio.book.pages.book.car.share.share

class ItemsContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        // An index outside items throws from List.get.
        return contentType(items[i])
    }
}
