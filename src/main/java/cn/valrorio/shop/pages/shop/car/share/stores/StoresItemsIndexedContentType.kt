/*
 * Content-type lookup for the lazy list that yields null for every valid index, whether the item
 * is null or not, so all items share one type.
 */
package cn.valrorio.shop.pages.shop.car.share.stores

class StoresItemsIndexedContentType(private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = items[index]?.let { null }
}
