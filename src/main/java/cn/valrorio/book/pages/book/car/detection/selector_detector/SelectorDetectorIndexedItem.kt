/*
 * Renders one lazy-list row by index, marking it selected when its userId equals currentId and
 * passing the item to onSelect on click.
 */
package cn.valrorio.book.pages.book.car.detection.selector_detector

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
internal fun LazyItemScope.SelectorDetectorIndexedItem(
    index: Int,
    items: List<DetectorItem>,
    currentId: Long,
    onSelect: (DetectorItem) -> Unit,
) {
    val item = items[index]
    val isSelected = item.userId == currentId
    // Keyed on onSelect and item, so the same click instance is kept across recompositions until
    // either changes.
    val onClick = remember(onSelect, item) { SelectorDetectorItemClick(onSelect, item) }
    SelectorDetectorRow(item = item, isSelected = isSelected, onClick = onClick)
}
