/*
 * Turns an (index, item) key function into the index-only key lookup by passing items[index] along
 * with the index.
 */
package cn.valrorio.shop.pages.shop.car.share.stores

class StoresItemsIndexedKey(private val key: (index: Int, item: Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
