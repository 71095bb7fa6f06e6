/*
 * Draws one tab of a selectable tab strip as a lazy-list item. The tab at index shows its name
 * above a small indicator bar, and tapping it reports index through onTabClick. Selection comes
 * only from comparing currentTabIndex with index. The caller therefore owns which tab is active
 * and must recompose with a new currentTabIndex after a click. Text colour and the bar's fill both
 * follow that flag.
 */
package cn.valrorio.finance.pages.bookset.subjects.select

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.common.services.getDisplayService
import cn.valrorio.finance.R

// 内容 Item
@Composable
fun LazyItemScope.SelectTabsItemContent(
    items: List<SelectTabItem>,
    currentTabIndex: Int,
    onTabClick: (Int) -> Unit,
    index : Int
) {
    // index must lie within items; an out-of-range index throws from the list lookup.
    val item = items[index]
    // A currentTabIndex matching no index, such as -1, leaves every tab unselected.
    val selected = currentTabIndex == index
    // 按钮盒子高度
    val itemHeight = 43.dp
    // Tab 项横向内边距
    val itemPadH = 2.5.dp
    // Box 横向间距 = 5dp
    PressableBox(
        modifier = Modifier
            .height(itemHeight)
            .padding(
                horizontal = itemPadH
            ), onClick = remember(onTabClick, index) { { onTabClick(index) } }) {
        // The inner 7.5dp padding plus the outer 2.5dp gives 10dp per side. The 4dp bar is always
        // laid out and only turns transparent when unselected, so tabs keep the same size either
        // way. The click lambda is remembered per onTabClick and index, so PressableBox gets the
        // same instance across recompositions.
        Column(
            modifier = Modifier
                .fillMaxHeight()
                .padding(horizontal = 7.5.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // 文字
            Text(
                text = item.name,
                color = colorResource(if (selected) R.color.color_000000 else R.color.color_606060),
                fontSize = getDisplayService().getFontSize(15f).sp,
                maxLines = 1,
                softWrap = false,
                overflow = TextOverflow.Ellipsis
            )

            // 下方小指示条（固定占位，避免选中/未选中跳动）
            Box(
                modifier = Modifier
                    .padding(
                        top = 4.dp  //文字下方间距
                    )
                    .width(32.5.dp)   //总长度
                    .height(4.dp)
                    .background(
                        color = if (selected)
                            colorResource(R.color.color_C40000)
                        else Color.Transparent,
                        shape = RoundedCornerShape(999.dp)
                    )
            )
        }
    }
}
