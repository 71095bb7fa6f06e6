/*
 * Draws one recycle-bin row: a card for items[index] with restore and delete bound to that item,
 * then maybe a divider.
 */
package cn.valrorio.book.pages.book.recycle

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * 回收站列表条目：卡片，非最后一项时在下方加分隔条
 */
class RecycleItemContent(
    private val items: List<RecycleItemData>,
    private val onRestore: (RecycleItemData) -> Unit,
    private val onDelete: (RecycleItemData) -> Unit,
    private val recycles: List<RecycleItemData>,
    private val pageBg: Color
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Keyed on callback and item, so the bound lambda is rebuilt only when either changes.
        val onRestoreClick = remember(onRestore, item) { { onRestore(item) } }
        val onDeleteClick = remember(onDelete, item) { { onDelete(item) } }
        RecycleItemCard(item = item, onRestore = onRestoreClick, onDelete = onDeleteClick)
        // Checked against recycles: with three recycles, lastIndex is 2, so indices 0 and 1 get
        // the 5dp spacer.
        if (index < recycles.lastIndex) {
            Spacer(Modifier.fillMaxWidth().height(5.dp).background(pageBg))
        }
    }
}
