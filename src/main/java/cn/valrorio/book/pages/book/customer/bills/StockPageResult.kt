/*
 * One page of selectable bills; the empty default counts as the last page.
 */
package cn.valrorio.book.pages.book.customer.bills

private data class StockPageResult(
    val list: List<SelectableBill> = emptyList(),
    val lastPage: Boolean = true,
)
