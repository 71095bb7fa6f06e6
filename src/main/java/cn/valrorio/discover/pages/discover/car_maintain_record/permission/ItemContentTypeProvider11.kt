/*
 * Turns a list index into contentType(items[index]). An index outside items throws an exception.
 */
package cn.valrorio.discover.pages.discover.car_maintain_record.permission

class ItemContentTypeProvider11(private val contentType: (Any?) -> Any?, private val items: List<Any?>) :
    (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
