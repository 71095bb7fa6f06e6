/*
 * Two flags reporting how bill-creation initialization went; both default to false.
 */
package cn.valrorio.book.services

data class CreateBillInitializationResult(
    val applied: Boolean = false,
    val autoClipboardVinApplied: Boolean = false
)
