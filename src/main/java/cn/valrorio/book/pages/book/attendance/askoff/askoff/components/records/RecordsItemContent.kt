/*
 * Renders one record row of a lazy list: it looks up the item by index and shows it as a card
 * whose click opens that record's approval.
 */
package cn.valrorio.book.pages.book.attendance.askoff.askoff.components.records

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import cn.valrorio.core.utils.Logger

internal class RecordsItemContent(
    private val items: List<AskoffRecordItem>,
    private val onNavigate: (String, Map<String, Any?>) -> Unit,
    private val logger: Logger,
    private val groupId: MutableState<Long>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Rebuilt only when onNavigate, logger or item changes; groupId is not a key, so the
        // holder captured first stays in use.
        val onClick = remember(onNavigate, logger, item) {
            RecordsOpenApprovalAction(item, onNavigate, groupId, logger)
        }
        AskoffRecordCard(item = item, onClick = onClick)
    }
}
