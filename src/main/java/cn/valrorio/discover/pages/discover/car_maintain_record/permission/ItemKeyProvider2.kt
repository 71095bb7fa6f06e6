/*
 * Looks up the item at an index and returns its key. Indexes outside items throw.
 */
package cn.valrorio.discover.pages.discover.car_maintain_record.permission

class ItemKeyProvider2(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
