/*
 * Renders one settings row by index. Ordinary items become a clickable SettingRow, while an item
 * with id -1 becomes a CustomSettingEditor. The editor reports typed text together with its index
 * through onCustomChange.
 */
package cn.valrorio.finance.pages.bookset.subjects.select

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

// 列表 Item
@Composable
fun LazyItemScope.SettingListItemContent(
    items: List<SelectSubItem>,
    onItemClick: (Int) -> Unit,
    tabType: Int,
    onCustomChange: (Int, String) -> Unit,
    index: Int
) {
    val sub = items[index]
    if (sub.id != -1L) {
        val onClick = remember(onItemClick, index) { { onItemClick(index) } }
        SettingRow(subItem = sub, onClick = onClick)
    } else {
        val title = sub.name
        val editorHint =
            "填写自定义" + if (tabType == 6) "摘要" else "备注"
        val onCustomValueChange =
            remember(onCustomChange, index) { { v: String -> onCustomChange(index, v) } }
        CustomSettingEditor(
            title = title,
            hint = editorHint,
            onValueChange = onCustomValueChange
        )
    }
}
