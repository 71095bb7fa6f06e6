/*
 * Draws one list row by taking the item at index and passing it, with a click action built from
 * it, to ErrorRecordItem.
 */
package cn.valrorio.discover.pages.discover.vin_records.components.error

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/** 条目 Composable */
@Composable
internal fun LazyItemScope.ErrorItemContent(
    items: List<VinErrorItem>,
    index: Int,
    onNavigate: (String, Map<String, Any?>) -> Unit,
) {
    val item = items[index]
    // The same action is reused across recompositions until item or onNavigate changes.
    val onItemClick = remember(item, onNavigate) { NavigateToVinErrorAction(item, onNavigate) }
    ErrorRecordItem(item, onItemClick)
}
