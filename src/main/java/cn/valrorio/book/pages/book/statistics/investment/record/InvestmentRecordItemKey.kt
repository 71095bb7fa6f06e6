/*
 * Wraps key into an index-only lookup that passes it the item at that index.
 */
package cn.valrorio.book.pages.book.statistics.investment.record

private fun InvestmentRecordItemKey(
    key: (Int, Any) -> Any,
    items: List<Any>,
) = { index: Int ->
    key(index, items[index])
}
