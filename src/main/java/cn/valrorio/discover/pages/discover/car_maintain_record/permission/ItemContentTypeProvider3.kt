/*
 * Looks up the item at an index and returns contentType for it. The index must lie within items.
 */
package cn.valrorio.discover.pages.discover.car_maintain_record.permission

class ItemContentTypeProvider3(private val contentType: (Any?) -> Any?, private val items: List<Any?>) :
    (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
