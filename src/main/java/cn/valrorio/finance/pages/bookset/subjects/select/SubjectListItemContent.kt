/*
 * Renders the row at an index: it reads the item, asks the predicate whether the row is linked,
 * and hands remembered toggle and click callbacks to SubjectRow.
 */
package cn.valrorio.finance.pages.bookset.subjects.select

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class SubjectListItemContent(
    private val items: List<SelectSubItem>,
    private val linkedByDefault: (SelectSubItem) -> Boolean,
    private val jie: String,
    private val onToggle: (SelectSubItem) -> Unit,
    private val onItemClick: (SelectSubItem, Int) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val sub = items[index]
        val isLinked = linkedByDefault(sub)
        // Remembered per sub and onToggle, so recomposition reuses the same lambda while both stay
        // equal.
        val onToggleCallback = remember(sub, onToggle) { { onToggle(sub) } }
        // Index is also a key, so a row that moves reports its new position.
        val onClickCallback = remember(onItemClick, sub, index) { { onItemClick(sub, index) } }
        SubjectRow(sub, isLinked, jie, onToggleCallback, onClickCallback)
    }
}
