package cn.valrorio.book.pages.book.deposit.deposit

private class ItemsIndexedContentType(
    private val items: List<DepositOrderItem>,
) : (Int) -> Any? {
    /**
     * Every item gets the same null type; reading items[index] still throws on an out-of-range
     * index.
     */
    override fun invoke(index: Int): Any? {
        // No content type; the item is only looked up
        items[index]
        return null
    }
}
