/*
 * Draws one tab: its name above a short red indicator bar, in a 43 dp clickable column with a
 * press effect that passes the tab's index to onTabClick. The caller builds an instance with the
 * tab list, the active tab index and the pager's current page, then calls invoke for each index. A
 * tab counts as selected if it matches either of those two values. Selection sets the text colour,
 * size and weight and whether the bar is visible.
 */
package cn.valrorio.finance.pages.bookset.manage.subject.subject

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.common.components.PressPosition
import cn.valrorio.common.components.PressSide
import cn.valrorio.common.components.pressEffectClickable
import cn.valrorio.common.services.displayService
import cn.valrorio.finance.R

/**
 * Selection values are fixed at construction, so new activeTabIndex or pagerStatePage values need
 * a new instance.
 */
internal class SubjectTabsItemContent(
    private val items: List<SubjectTabItem>,
    private val activeTabIndex: Int,
    private val pagerStatePage: Int,
    private val onTabClick: (Int) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Index must lie in 0 until items.size, or this lookup throws.
        val tab = items[index]
        // Either match selects the tab: with activeTabIndex 1 and pagerStatePage 2, tabs 1 and 2
        // both render as selected.
        val isSelected = activeTabIndex == index || pagerStatePage == index
        // Index 0 gets the Left position, a right-side-only effect and a 15 dp radius; later tabs
        // get Normal, both sides and no radius.
        val position = if (index == 0) PressPosition.Left else PressPosition.Normal
        
        Column(
            modifier = Modifier
                .height(43.dp)
                .pressEffectClickable(
                    position = position,
                    sides = if (index == 0) setOf(PressSide.Right) else setOf(PressSide.Left, PressSide.Right),
                    radius = if (index == 0) 15.dp else 0.dp,
                    onClick = { onTabClick(index) }
                ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The row is 31.5 dp tall including its 6.5 dp top padding; with the 4 dp bar it fills
            // 35.5 dp of the 43 dp column.
            Row(
                modifier = Modifier.let {
                    it.height(31.5.dp).padding(top = 6.5.dp)
                },
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The 16 or 15 base value goes through displayService.getFontSize, and the result
                // is used as sp.
                Text(
                    text = tab.name,
                    color = colorResource(if (isSelected) R.color.color_000000 else R.color.color_606060),
                    fontSize = displayService.getFontSize(if (isSelected) 16f else 15f).sp,
                    fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
                    maxLines = 1
                )
            }
            // Selection indicator; fully transparent when the tab is not selected
            Box(
                modifier = Modifier.let {
                    // Size stays 32.5 by 4 dp either way, so changing selection changes only the
                    // bar's alpha, never the layout.
                    it.padding(end = 2.5.dp)
                        .width(32.5.dp)
                        .height(4.dp)
                        .clip(RoundedCornerShape(25.dp))
                        .background(if (isSelected) colorResource(R.color.color_C40000) else colorResource(R.color.color_C40000).copy(alpha = 0f))
                }
            )
        }
    }
}
