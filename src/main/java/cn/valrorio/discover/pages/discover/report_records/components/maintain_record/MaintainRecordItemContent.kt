/*
 * Renders the record at the given index as a MaintainRecordCard and marks it pressed when
 * navigationPressedKey holds that item's stableKey.
 */
package cn.valrorio.discover.pages.discover.report_records.components.maintain_record

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun LazyItemScope.MaintainRecordItemContent(
    items: List<MaintainRecordItem>,
    index: Int,
    bookId: Long,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    navigationPressedKey: MutableState<String>,
    navigationTransitionRequestId: MutableLongState,
) {
    val item = items[index]
    // The click lambda is remembered with onNavigate and item as keys, so recomposing with the
    // same pair reuses one instance. The state holders are not keys, so a new holder object would
    // not replace the captured one.
    MaintainRecordCard(
        item,
        bookId,
        navigationPressedKey.value == item.stableKey,
        remember(onNavigate, item) {
            { onItemClick(onNavigate, navigationPressedKey, navigationTransitionRequestId, item) }
        },
    )
}
