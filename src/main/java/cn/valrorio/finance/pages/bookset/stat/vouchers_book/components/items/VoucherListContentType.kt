package cn.valrorio.finance.pages.bookset.stat.vouchers_book.components.items

// All list items share the same (null) content type.
private class VoucherListContentType(private val items: List<Any>) : (Int) -> Any? {
    /**
     * Indexing items still throws for an out-of-range index even though the result is discarded.
     */
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
