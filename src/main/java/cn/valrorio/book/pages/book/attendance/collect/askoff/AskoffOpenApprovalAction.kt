/*
 * Click handler that hands one record and the State holding the latest navigation callback to
 * openApproval.
 */
package cn.valrorio.book.pages.book.attendance.collect.askoff

import androidx.compose.runtime.State

internal class AskoffOpenApprovalAction(
    private val item: CollectAskoffRecord,
    private val latestOnNavigate: State<(String, Map<String, Any?>) -> Unit>,
) : (() -> Unit) {
    override operator fun invoke() = openApproval(latestOnNavigate, item)
}
