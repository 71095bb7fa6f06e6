/*
 * Immutable form values whose defaults give zero id and balance and empty strings.
 */
package cn.valrorio.book.pages.book.common.paytype_selector.add

internal data class PayTypeFormItem(
    val id: Long = 0,
    val itemName: String = "",
    val balance: Double = 0.0,
    val bank: String = "",
    val cardNum: String = "",
    val remarks: String = ""
)
