/*
 * Maps index i to key(items[i]). The index must lie within the bounds of items.
 */
package cn.valrorio.discover.pages.discover.car_maintain_record.permission

class ItemKeyProvider14(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
