/*
 * Pairs a PayTypeFormItem with a separate balance held as a String.
 */
package cn.valrorio.book.pages.book.common.paytype_selector.add

internal data class PayTypeUnsavedSnapshot(
    val item: PayTypeFormItem,
    val balance: String,
)
