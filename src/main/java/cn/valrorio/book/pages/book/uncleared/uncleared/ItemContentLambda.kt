/*
 * Draws one row of an uncleared-bill lazy list as a full-width column: a bill card, then an
 * indented thin divider unless the row is last. Colors, tab state, pressed-row key and click
 * handler are fixed at construction, so each call supplies only the index.
 */
package cn.valrorio.book.pages.book.uncleared.uncleared

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class ItemContentLambda(
    private val items: List<UnclearedListItem>,
    private val sectionBackground: Color,
    private val tabState: UnclearedTabState,
    private val textColor: Color,
    private val secondaryTextColor: Color,
    private val greenColor: Color,
    private val redColor: Color,
    private val navigationPressedKey: String,
    private val onItemClick: (UnclearedListItem) -> Unit,
    private val lineColor: Color,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Indexes items directly, so the index must lie inside that list.
        val item = items[index]
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(color = sectionBackground),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Tab type 0 colors the amount green and any other type red; the card shows as pressed
            // only when this item's key for the tab type equals navigationPressedKey.
            UnclearedBillCard(
                type = tabState.type,
                item = item,
                textColor = textColor,
                secondaryTextColor = secondaryTextColor,
                amountColor = if (tabState.type == 0) greenColor else redColor,
                isNavigationPressed = navigationPressedKey == item.navigationPressedKey(tabState.type),
                onItemClickAction = remember(onItemClick, item) {
                    { onItemClick(item) }
                },
            )
            // Compares against tabState.list: with three entries lastIndex is 2, so rows 0 and 1
            // get dividers and row 2 gets none.
            if (index < tabState.list.lastIndex) {
                HorizontalDivider(
                    modifier = Modifier.padding(start = 85.dp),
                    thickness = 0.5.dp,
                    color = lineColor
                )
            }
        }
    }
}
