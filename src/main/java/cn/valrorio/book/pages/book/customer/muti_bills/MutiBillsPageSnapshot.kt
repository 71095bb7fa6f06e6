/*
 * Page values kept by MutiBillsPageStateStore under a string key; equality compares all five
 * fields.
 */
package cn.valrorio.book.pages.book.customer.muti_bills

data class MutiBillsPageSnapshot(
    val targetType: String,
    val targetId: Long,
    val targetCarId: Long,
    val selectedIds: Set<Long>,
    val currentBookName: String
)
