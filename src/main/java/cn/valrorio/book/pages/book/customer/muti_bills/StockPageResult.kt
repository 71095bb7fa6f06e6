/*
 * One page of selectable bills; the defaults describe an empty last page with zero total.
 */
package cn.valrorio.book.pages.book.customer.muti_bills

data class StockPageResult(
    val list: List<SelectableBill> = emptyList(),
    val lastPage: Boolean = true,
    val totalCount: Int = 0
)
