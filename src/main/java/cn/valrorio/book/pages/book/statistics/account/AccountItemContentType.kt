package cn.valrorio.book.pages.book.statistics.account

private class AccountItemContentType(
    private val items: List<AccountRecord>,
) : (Int) -> Any? {
    // Items share no content type; the item is still read for the index check.
    override fun invoke(index: Int): Any? {
        // Reading the item makes an out-of-range index fail here too.
        items[index]
        return null
    }
}
