/*
 * Maps index i to the content type of items[i]. An out-of-range index throws an exception.
 */
package cn.valrorio.discover.pages.discover.car_maintain_record.permission

class ItemContentTypeProvider15(private val contentType: (Any?) -> Any?, private val items: List<Any?>) :
    (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
