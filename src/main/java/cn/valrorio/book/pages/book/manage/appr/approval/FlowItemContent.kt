/*
 * Renders one lazy-list row of approval flow settings: invoke looks up the item at the given index
 * and passes it, with the shared type, color and rename and open callbacks, to FlowCard.
 */
package cn.valrorio.book.pages.book.manage.appr.approval

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal class FlowItemContent(
    private val items: List<ApprovalFlowSetting>,
    private val type: Int,
    private val redColor: Color,
    private val onRename: (ApprovalFlowSetting) -> Unit,
    private val onOpen: (Int, ApprovalFlowSetting) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        FlowCard(
            item,
            type,
            redColor,
            onRename,
            onOpen,
        )
    }
}
