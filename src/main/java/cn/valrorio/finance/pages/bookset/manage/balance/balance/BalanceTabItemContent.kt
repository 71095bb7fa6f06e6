/*
 * Renders one tab of a lazy tab row, with the item's name above a rounded underline bar, both
 * styled by whether the index equals the pager's current page. A click passes the index to
 * onTabClick through a press effect whose shape depends on whether the tab is the first one.
 */
package cn.valrorio.finance.pages.bookset.manage.balance.balance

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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.PressPosition
import cn.valrorio.common.components.PressSide
import cn.valrorio.common.components.pressEffectClickable
import cn.valrorio.common.services.displayService
import cn.valrorio.finance.R

internal class BalanceTabItemContent(
  private val items: List<BalanceTabItem>,
  private val activeTabIndex: Int,
  private val pagerStatePage: Int,
  private val onTabClick: (Int) -> Unit
) {
  @Composable
  public operator fun invoke(scope: LazyItemScope, index: Int) {
    // Throws if the lazy list asks for an index beyond the end of items.
    val item = items[index]
    // A tab counts as selected if it matches the pager's current page,
    // so only one tab is highlighted at a time.
    val selected = pagerStatePage == index
    // The first tab gets a left-anchored press effect that spreads only to its right with a 15 dp
    // radius, and every other tab gets a normal effect spreading to both sides with radius 0.
    val isFirst = index == 0
    Column(
      modifier = Modifier.height(43.dp).pressEffectClickable(
      pressPosition = if (isFirst) PressPosition.Left else PressPosition.Normal,
      pressSides = if (isFirst) setOf(PressSide.Right) else setOf(PressSide.Left, PressSide.Right),
      effectRadius = if (isFirst) 15.dp else 0.dp,
      delayMillis = 0L,
      onClick = remember(onTabClick, index) { { onTabClick(index) } }
    ),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.CenterHorizontally
    ) {
      // The 31.5 dp text row plus the 4 dp bar take 35.5 dp of the 43 dp column, and top
      // arrangement leaves the remaining 7.5 dp below the bar.
      Row(
        modifier = Modifier.height(31.5.dp).padding(top = 6.5.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
      ) {
        // Selected text is black and bold from a base size of 16, and other tabs are grey and
        // normal from a base of 15; the base goes through displayService.getFontSize before it
        // becomes sp.
        Text(text = item.name, color = colorResource(
          if (selected) R.color.color_000000 else R.color.color_606060
        ), fontSize = displayService.getFontSize(if (selected) 16f else 15f).sp, fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal, maxLines = 1)
      }
      // Underline indicator, only coloured for the selected tab
      Box(
        modifier = Modifier.padding(end = 2.5.dp).width(32.5.dp).height(4.dp).clip(RoundedCornerShape(25.dp)).background(
          if (selected) colorResource(R.color.color_C40000)
          else Color.Transparent
        )
      )
    }
  }
}
