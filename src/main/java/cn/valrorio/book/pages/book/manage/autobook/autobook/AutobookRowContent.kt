/*
 * Renderer for a lazy-list row. For each position it looks up the AutobookItem and draws it as an
 * AutobookRow, passing the shared colours and a click action that opens that item.
 */
package cn.valrorio.book.pages.book.manage.autobook.autobook

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color

internal class AutobookRowContent(
    private val items: List<AutobookItem>,
    private val redColor: Color,
    private val greenColor: Color,
    private val cardBg: Color,
    private val dividerColor: Color,
    private val onNavigate: (String, Map<String, Any?>) -> Unit,
    private val dataDelegate: MutableState<AutobookPageData>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index comes from the list and must fall inside items; otherwise this lookup throws.
        val item = items[index]
        // remember is keyed on onNavigate and item, so recomposition keeps the same
        // AutobookOpenAction until either one changes. A different item at this index builds a new
        // action.
        AutobookRow(
            item = item,
            redColor = redColor,
            greenColor = greenColor,
            cardBg = cardBg,
            dividerColor = dividerColor,
            onClick = remember(onNavigate, item) { AutobookOpenAction(item, onNavigate, dataDelegate) }
        )
    }
}
