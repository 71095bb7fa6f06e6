/*
 * Turns an (index, item) key function into a lookup by index alone.
 */
package cn.valrorio.msg.pages.msg.choose_car

class IndexedItemKey(private val key: (Int, Any) -> Any, private val items: List<Any>) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}
