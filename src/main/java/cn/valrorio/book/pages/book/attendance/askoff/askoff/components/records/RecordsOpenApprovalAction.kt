/*
 * Binds one record and the navigation context into a no-argument click handler that calls
 * openApproval, so a card can take it directly as onClick.
 */
package cn.valrorio.book.pages.book.attendance.askoff.askoff.components.records

import androidx.compose.runtime.MutableState

import cn.valrorio.core.utils.Logger

internal class RecordsOpenApprovalAction(
    private val item: AskoffRecordItem,
    private val onNavigate: (String, Map<String, Any?>) -> Unit,
    private val groupId: MutableState<Long>,
    private val logger: Logger,
) : () -> Unit {
    override fun invoke() {
        openApproval(onNavigate, groupId, logger, item)
    }
}
