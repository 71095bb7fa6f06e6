/*
 * Returns the key that key computes from an index and the item at that index.
 */
package cn.valrorio.shop.pages.shop.car.share.stock

class ShareStockCarKey(private val key: (Int, Any?) -> Any, private val items: List<Any?>) :
    (Int) -> Any {
    override fun invoke(index: Int): Any = key.invoke(index, items.get(index))
}
