package cn.valrorio.finance.pages.bookset.stat.cashflow

internal class CashflowItemsContentType(
    private val items: List<Any>
) : (Int) -> Any? {
    // All rows share the same (unspecified) content type
    override fun invoke(index: Int): Any? {
        // The item is read only for its bounds check, so an invalid index still throws.
        items[index]
        return null
    }
}
