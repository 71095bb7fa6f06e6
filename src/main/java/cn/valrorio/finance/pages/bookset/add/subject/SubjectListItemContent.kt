/*
 * Composable lazy-list item renderer that draws a SubjectRow for the item at each index, with a
 * click handler bound to that item.
 */
package cn.valrorio.finance.pages.bookset.add.subject

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class SubjectListItemContent(
    private val items: List<SubjectItem>,
    private val onSubjectClick: (SubjectItem) -> Unit
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val item = items[index]
        // Keying remember on both the callback and the item keeps one handler across
        // recompositions, so SubjectRow gets a stable onClick until either changes.
        val onClick = remember(onSubjectClick, item) { SubjectClickAction(onSubjectClick, item) }
        SubjectRow(item = item, onClick = onClick)
    }
}
