/*
 * Renders one lazy-list entry of the subject tree. It takes the display row at the given index and
 * draws a SubjectTreeRow with that row's node and level. A click on the row sends the row's node
 * to onSubjectClick.
 */
package cn.valrorio.finance.pages.bookset.manage.subject.subject

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import cn.valrorio.finance.pages.bookset.manage.subject.subject.components.tree.SubjectTreeDisplayRow
import cn.valrorio.finance.pages.bookset.manage.subject.subject.components.tree.SubjectTreeNode
import cn.valrorio.finance.pages.bookset.manage.subject.subject.components.tree.SubjectTreeRow

class SubjectTabItemContent(
    private val items: List<SubjectTreeDisplayRow>,
    private val onSubjectClick: (SubjectTreeNode) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // items[index] throws if the index falls outside items, so the list must be sized to match
        // items.
        val row = items[index]
        val node = row.node
        val level = row.level
        SubjectTreeRow(
            node = node,
            level = level,
            onClick = {
                onSubjectClick(row.node)
            },
        )
    }
}
