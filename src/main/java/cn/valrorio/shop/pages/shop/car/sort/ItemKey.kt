/*
 * Adapts a key function that takes an index and an item into one that takes only the index, by
 * looking up the item at that index.
 */
package cn.valrorio.shop.pages.shop.car.sort

class ItemKey(private val key: (Int, Any?) -> Any?, private val items: List<Any?>) :
    (Int) -> Any? {
        override fun invoke(index: Int): Any? = key(index, items[index])
    }
