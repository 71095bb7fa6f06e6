/*
 * Draws one row of a lazy list by index: it looks up the subject row, converts it to display data
 * and passes ItemSubject a click handler that reports that row back.
 */
package cn.valrorio.finance.pages.bookset.stat.assistcheck.components.subject

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import cn.valrorio.finance.pages.bookset.stat.assistcheck.components.itemsubject.ItemSubject

class ItemsIndexedContentLambda(
    private val items: List<SubjectRow>,
    private val screenWidthVp: Float,
    private val onRowClick: (SubjectRow) -> Unit
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, idx: Int) {
        val row = items[idx]
        val data = row.toItemSubjectData()
        // Remembered per callback and row, so recompositions reuse the same handler until either
        // one changes.
        val handler = remember(onRowClick, row) { { onRowClick(row) } }
        ItemSubject(data, screenWidthVp, onClick = handler)
    }
}
