package cn.valrorio.finance.pages.bookset.stat.balance

class SelectedFilterBarItemContentType(
    private val items: List<SelectedItem>,
) : (Int) -> Any? {
    // All items share the same (null) content type; the lookup only checks the index.
    override fun invoke(index: Int): Any? {
        // Read only to throw on an out-of-range index.
        items[index]
        return null
    }
}
