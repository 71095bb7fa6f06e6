package cn.valrorio.book.pages.book.car.price_records

// All items share the same (null) content type.
class PriceRecordContentType(private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Reads the item only for the bounds check; an out-of-range index still throws.
        items[index]
        return null
    }
}
