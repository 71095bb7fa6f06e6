/*
 * Turns an index into key(items[index]). An out-of-range index throws IndexOutOfBoundsException.
 */
package cn.valrorio.discover.pages.discover.car_maintain_record.permission

class ItemKeyProvider10(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
