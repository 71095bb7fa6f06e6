/*
 * Holds one loaded page of selectable bills and whether it is the final page.
 */
package cn.valrorio.book.pages.book.customer.bind_bills

data class BindBillPageResult(
    val list: List<SelectableBill> = emptyList(),
    val lastPage: Boolean = true
)
