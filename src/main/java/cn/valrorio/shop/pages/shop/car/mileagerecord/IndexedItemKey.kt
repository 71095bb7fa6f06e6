/*
 * Wraps a key function that takes index and item into an index-only lookup.
 */
package cn.valrorio.shop.pages.shop.car.mileagerecord

class IndexedItemKey(
    private val key: (Int, String) -> Any,
    private val items: List<String>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
