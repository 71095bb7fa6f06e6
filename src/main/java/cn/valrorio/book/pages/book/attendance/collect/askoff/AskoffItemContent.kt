/*
 * Renders one ask-off record in a lazy list as a card whose click opens that record's approval.
 */
package cn.valrorio.book.pages.book.attendance.collect.askoff

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

@Composable
private fun LazyItemScope.AskoffItemContent(
    items: List<CollectAskoffRecord>,
    i: Int,
    latestOnNavigate: State<Function2<String, Map<String, Any?>, Unit>>,
) {
    val item = items[i]
    // Keyed on the State holder and the record, so the handler is rebuilt only when either
    // changes.
    val onClick: () -> Unit = remember(latestOnNavigate, item) {
        AskoffOpenApprovalAction(
            item,
            latestOnNavigate
        )
    }
    CollectAskoffCard(item, onClick)
}
