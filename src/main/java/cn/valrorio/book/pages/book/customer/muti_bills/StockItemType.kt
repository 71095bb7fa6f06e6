package cn.valrorio.book.pages.book.customer.muti_bills

class StockItemType(
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Always null content type, so every row shares one reuse pool.
     */
    override fun invoke(p1: Int): Any? {
        // Only touches the item; no content type is given
        items[p1]
        return null
    }
}
