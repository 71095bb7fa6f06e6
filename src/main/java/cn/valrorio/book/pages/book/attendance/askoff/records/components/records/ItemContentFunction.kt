/*
 * Renders one lazy-list row by looking up the record at the given index and showing it as a card
 * whose click opens the approval for that record.
 */
package cn.valrorio.book.pages.book.attendance.askoff.records.components.records

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import cn.valrorio.core.utils.Logger

/** LazyColumn 的 item 内容 lambda */
internal class ItemContentFunction(
    private val items: List<AskoffRecordItem>,
    private val onNavigate: (String, Map<String, Any?>?) -> Unit,
    private val logger: Logger,
    private val groupId: MutableState<Long?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, idx: Int) {
        with(scope) {
            // Throws if idx is outside items; the item is captured here, so the click always acts
            // on this row's record.
            val item = items[idx]
            AskoffRecordCard(
                item = item,
                onClick = { openApproval(onNavigate, groupId, logger, item) },
            )
        }
    }
}
