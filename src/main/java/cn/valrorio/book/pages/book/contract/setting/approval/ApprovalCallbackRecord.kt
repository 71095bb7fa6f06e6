/*
 * Immutable pair linking a callback key to its subscription id.
 */
package cn.valrorio.book.pages.book.contract.setting.approval

internal data class ApprovalCallbackRecord(
    val key: String,
    val subscriptionId: String
)
