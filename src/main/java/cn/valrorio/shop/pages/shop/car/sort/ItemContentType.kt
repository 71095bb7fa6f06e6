/*
 * Gives every list index a null content type, after reading the item, which throws for an
 * out-of-range index.
 */
package cn.valrorio.shop.pages.shop.car.sort

class ItemContentType(private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
