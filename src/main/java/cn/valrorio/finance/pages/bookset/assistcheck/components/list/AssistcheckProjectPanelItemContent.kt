/*
 * Renders one project row of a lazy list. It takes the row at the given index, remembers a
 * modify-click action for it, and draws it with AssistcheckProjectRow.
 */
package cn.valrorio.finance.pages.bookset.assistcheck.components.list

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

private class AssistcheckProjectPanelItemContent(
    private val items: List<AssistcheckListItem>,
    private val itemObj: AssistcheckTypeItem,
    private val lastNum: String,
    private val onNavigate: (String, Map<String, Any?>) -> Unit
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // The row itself is one of the keys, so the action is rebuilt only when the row, type
        // item, lastNum or callback changes.
        val onClick = remember(itemObj, lastNum, onNavigate, item) {
            AssistcheckModifyAction(item, itemObj, lastNum, onNavigate)
        }
        AssistcheckProjectRow(
            item = item,
            onClick = onClick,
        )
    }
}
