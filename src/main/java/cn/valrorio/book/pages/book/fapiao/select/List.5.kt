package cn.valrorio.book.pages.book.fapiao.select

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R

// One page of the horizontal pager: the content of the tab shown on that page.
@Composable
private fun PagerScope.FapiaoSelectListPage(
    list: List<SelectListFapiaoItem>,
    backgroundColor: Color,
    currentIndex: Int,
    compact: Boolean,
    page: Int
) {
    // The pager can ask for a page the list no longer has, for example after the list shrinks, so
    // such a page renders nothing instead of throwing.
    val item = list.getOrNull(page) ?: return
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(backgroundColor)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Pages beside the current one, composed during a swipe, get selected = false.
        FapiaoSelectTabContent(item = item, selected = page == currentIndex)
        Spacer(modifier = Modifier.height(if (compact) 10.dp else 24.dp))
    }
}

@Composable
private fun FapiaoSelectTabs(tabs: List<SelectListFapiaoItem>, currentTabIndex: Int, dividerColor: Color, onTab: (Int) -> Unit) {
    val selectedTextColor = colorResource(R.color.color_000000)
    val normalColor = colorResource(R.color.color_606060)
    val selectedColor = colorResource(R.color.color_C40000)
    val listState = rememberLazyListState()
    // Height 43 is the 42.5 tab row plus the 0.5 divider below it.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(43.dp)
            .background(colorResource(R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        LazyRow(
            modifier = Modifier
                .fillMaxWidth()
                .height(42.5.dp),
            state = listState,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Each key joins type, id and name, so two tabs sharing all three would give a
            // duplicate key, which the lazy list rejects at runtime.
            itemsIndexed(
                items = tabs,
                key = { _, item -> "${item.type}-${item.id}-${item.name}" }
            ) { index, item ->
                val isSelected: Boolean = index == currentTabIndex
                Column(
                    modifier = Modifier
                        .fillMaxHeight()
                        .clickable { onTab(index) }
                        .padding(horizontal = 12.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = item.name,
                        color = if (isSelected) selectedTextColor else normalColor,
                        fontSize = 14.sp
                    )
                    // Underline marking the selected tab
                    Spacer(
                        modifier = Modifier
                            .padding(top = 4.dp)
                            .width(20.dp)
                            .height(2.dp)
                            .background(if (isSelected) selectedColor else Color.Transparent)
                    )
                }
            }
        }
        // Keep the current tab scrolled into view
        LaunchedEffect(currentTabIndex, tabs.size) {
            // The index is checked because an empty list or a stale index has no item to scroll
            // to; the effect reruns when either key changes.
            if (currentTabIndex in tabs.indices) {
                listState.animateScrollToItem(currentTabIndex)
            }
        }
        HorizontalDivider(thickness = 0.5.dp, color = dividerColor)
    }
}
