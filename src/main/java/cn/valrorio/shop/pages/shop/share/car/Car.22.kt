package cn.valrorio.shop.pages.shop.share.car

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.pressEffectClickable
import cn.valrorio.common.components.PressPosition
import cn.valrorio.common.components.PressSide
import cn.valrorio.common.services.displayService
import cn.valrorio.shop.R

@Composable
private fun ShareCarTabBar(
    tabs: List<ShareCarTab>,
    selectedIndex: Int,
    activeColor: Color,
    inactiveColor: Color,
    onTabClick: (Int) -> Unit,
) {
    // Tabs wider than the screen scroll sideways instead of being squeezed.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(44.dp)
            .horizontalScroll(rememberScrollState())
            .background(colorResource(id = R.color.color_FFFFFF)),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        tabs.forEachIndexed { index, tab ->
            val isFirst = index == 0
            // The first tab gets a left press position, only its right side active and 15.dp
            // instead of 0.dp; the other tabs have both sides active.
            Column(
                modifier = Modifier
                    .height(44.dp)
                    .pressEffectClickable(
                        position = if (isFirst) PressPosition.Left else PressPosition.Normal,
                        activeSides = if (isFirst) setOf(PressSide.Right) else setOf(PressSide.Left, PressSide.Right),
                        if (isFirst) 15.dp else 0.dp,
                        debounceInterval = 120L,
                    ) {
                        // Reports the position in tabs, not the tab itself.
                        onTabClick(index)
                    },
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Spacer(modifier = Modifier.height(9.dp))
                // A selectedIndex outside 0 until tabs.size leaves every tab unhighlighted.
                val isSelected = index == selectedIndex
                // Kept to one line with an ellipsis so a long title cannot push the bar below the
                // 44.dp row.
                Text(
                    text = tab.title,
                    color = if (isSelected) activeColor else inactiveColor,
                    fontSize = displayService.getFontSize(15f).sp,
                    fontWeight = if (isSelected) androidx.compose.ui.text.font.FontWeight.Bold else androidx.compose.ui.text.font.FontWeight.Normal,
                    overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                    softWrap = false,
                    maxLines = 1
                )
            // The bar is drawn for every tab and is only transparent when unselected, so switching
            // tabs never changes a tab's height or shifts its text.
            Box(
                modifier = Modifier
                    .padding(top = 3.dp)
                    .width(48.dp)
                    .height(3.dp)
                    .clip(RoundedCornerShape(3.dp))
                    .background(
                        if (isSelected) colorResource(id = R.color.color_C40000) else Color.Transparent
                    )
            )
            }
        }
    }
}
