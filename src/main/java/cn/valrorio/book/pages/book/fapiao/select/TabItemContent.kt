/*
 * Draws one clickable tab label that reports its index through onTab. The tab whose index equals
 * currentTabIndex gets activeColor, bold and larger text, and a red bar at the bottom. Selection
 * lives with the caller, so the look changes only after the caller passes back the new index.
 */
package cn.valrorio.book.pages.book.fapiao.select

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.common.services.displayService

/**
 * Sizes pass through displayService.getFontSize before becoming sp: selected text starts from 16
 * with line height 18, unselected from 15 with 17.
 */
@Composable
internal fun LazyItemScope.TabItemContent(
    index: Int,
    tab: SelectListFapiaoItem,
    currentTabIndex: Int,
    activeColor: Color,
    inactiveColor: Color,
    redColor: Color,
    onTab: (Int) -> Unit,
) {
        // Because widthIn and height come before padding, 70dp and 43dp are outer sizes that
        // include the 10dp side padding. Because clickable comes after padding, taps inside that
        // padding do not reach onTab.
        Box(
            modifier = Modifier
                .widthIn(min = 70.dp)
                .height(43.dp)
                .padding(start = 10.dp, end = 10.dp)
                .clickable { onTab(index) },
            contentAlignment = Alignment.Center,
        ) {
            // maxLines = 1 keeps long names on one line within the 43dp height.
            Text(
                text = tab.name,
                color = if (currentTabIndex == index) activeColor else inactiveColor,
                fontSize = displayService.getFontSize(if (currentTabIndex == index) 16f else 15f).sp,
                fontWeight = if (currentTabIndex == index) FontWeight.Bold else FontWeight.Normal,
                textAlign = TextAlign.Center,
                lineHeight = displayService.getFontSize(if (currentTabIndex == index) 18f else 17f).sp,
                maxLines = 1,
            )

            // Underline indicator for the selected tab
            if (currentTabIndex == index) {
                // The bar spans the width less 12dp on each side, is 4dp tall and sits 2dp above
                // the bottom. It overlays the centred text without pushing it.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 12.dp, end = 12.dp, bottom = 2.dp)
                        .height(4.dp)
                        .align(Alignment.BottomCenter)
                        .background(redColor, RoundedCornerShape(2.dp))
                )
            }
        }
}
