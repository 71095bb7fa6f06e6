/*
 * Turns a per-item content-type function into one that takes a list index.
 */
package cn.valrorio.discover.pages.discover.car_maintain.permission

class ItemContentTypeByIndex3(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<*>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // An index outside 0 until items.size makes the list lookup throw before contentType is
        // called.
        return contentType(items[index])
    }
}
