/*
 * Renders the entry at an index: ordinary entries become a SettingRow whose click reports the
 * index, and the id -1 entry becomes a CustomSettingEditor that reports the index and the new
 * text.
 */
package cn.valrorio.finance.pages.bookset.subjects.setting

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class SettingListItemContent(
    private val items: List<SettingSubItem>,
    private val onItemClick: (Int) -> Unit,
    private val tabType: Int,
    private val onCustomChange: (Int, String) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // An id of -1 marks the entry whose text the user fills in directly.
        if (item.id != -1L) {
            val index = index
            val onItemClick = onItemClick
            SettingRow(item, onClick = { onItemClick(index) })
        } else {
            // The entry's name is the editor's current value.
            val value = item.name
            // Tab type 6 gets the 摘要 suffix; any other tabType gets 备注.
            val label = "填写自定义" + (if (tabType == 6) "摘要" else "备注")
            val index = index
            val onCustomChange = onCustomChange
            CustomSettingEditor(value, label, { onCustomChange(index, it) })
        }
    }
}
