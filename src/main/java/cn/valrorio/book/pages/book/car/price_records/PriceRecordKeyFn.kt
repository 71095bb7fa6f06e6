/*
 * Turns an index into a key by passing it and items[index] to key.
 */
package cn.valrorio.book.pages.book.car.price_records

class PriceRecordKeyFn(
    private val key: (Int, Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(index, items[index])
}
