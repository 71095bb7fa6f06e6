/*
 * Draws the selected tag at a lazy-list index and wires its click to remove that tag by type.
 */
package cn.valrorio.discover.pages.discover.citywide.citywide.components.cars

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class CitywideSelectedTagItem(
    private val items: List<CitywideSelectedItem>,
    private val onRemove: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // This is keyed on onRemove and item, so the action is rebuilt only when one of them
        // changes, and the tag gets an equal onClick across recompositions.
        val remove = remember(onRemove, item) { CitywideSelectedRemoveAction(onRemove, item) }
        CitywideSelectedTag(item = item, onClick = remove)
    }
}
