package cn.valrorio.discover.pages.discover.wholesale.published

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.Image
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import cn.valrorio.common.components.SearchInputBar
import cn.valrorio.discover.R

/**
 * Stateless filter header. It reads only param.location and param.search, and passes every user
 * action to the caller, so all filter state lives outside.
 */
@Composable
private fun PublishedFilterPanel(
    param: PublishedParam,
    selectedList: List<PublishedSelectedItem>,
    selectedScrollState: ScrollState,
    onLocationClick: () -> Unit,
    onBrandClick: () -> Unit,
    onPriceClick: () -> Unit,
    onEnvironmentalClick: () -> Unit,
    onFilterClick: () -> Unit,
    onSearchChange: (String) -> Unit,
    onSearchSubmit: (String) -> Unit,
    onSearchBlur: (String) -> Unit,
    onRemoveSelected: (String) -> Unit,
    onClearSelected: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(id = R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(40.dp)
                .background(colorResource(id = R.color.color_FFFFFF)),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A blank location, empty or whitespace only, is shown as "全国". param.location itself
            // is left as it is.
            FilterButton(
                text = param.location.ifBlank { "全国" },
                modifier = Modifier
                    .width(94.dp)
                    .fillMaxHeight(),
                onClick = onLocationClick
            )

            // weight(1f) gives the search bar whatever width the fixed 94dp location button
            // leaves, minus 15dp of end padding.
            SearchInputBar(
                modifier = Modifier
                    .weight(1f)
                    .padding(end = 15.dp)
                ,
                hint = "快速搜索车辆",
                value = param.search,
                cornerRadius = 32f,
                onValueChange = onSearchChange,
                onConfirm = onSearchSubmit,
                onBlurClick = onSearchBlur
            )
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(40.dp)
                .background(colorResource(id = R.color.color_FFFFFF)),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The four selectors have equal weight, so each gets a quarter of the row width.
            SelectorButton("车型", Modifier.weight(1f), onBrandClick)

            SelectorButton("价格", Modifier.weight(1f), onPriceClick)

            SelectorButton("排放标准", Modifier.weight(1f), onEnvironmentalClick)

            SelectorButton("筛选", Modifier.weight(1f), onFilterClick)
        }
        HorizontalDivider(
            thickness = 0.5.dp,
            color = colorResource(id = R.color.color_DCDCDC)
        )

        // 有已选筛选项时，展示已选筛选项
        if (selectedList.isNotEmpty()) {
            // The chip row is composed only when something is selected. Its scroll state comes
            // from the caller, so the scroll position is kept while the row is gone.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(30.dp)
                    .background(colorResource(id = R.color.color_F0F0F0)),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) keeps the 30dp clear box fixed at the end while only the chips
                // scroll.
                Row(
                    modifier = Modifier
                        .weight(1f)
                        .horizontalScroll(selectedScrollState),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    selectedList.forEach { selectedItem ->
                        val onItemRemove =
                            remember(selectedItem, onRemoveSelected) {
                                { onRemoveSelected(selectedItem.key) }
                            }
                        SelectedChip(
                            text = selectedItem.text,
                            onItemRemove = onItemRemove
                        )
                    }
                    // Leaves 40dp of empty space after the last chip inside the scrollable area.
                    Spacer(modifier = Modifier.width(40.dp))
                }
                // Keyed on onClearSelected, so the click handler is rebuilt only when that
                // callback changes.
                val onClearClick = remember(onClearSelected) {
                    {
                        onClearSelected()
                    }
                }
                Box(
                    modifier = Modifier
                        .size(30.dp)
                        .clickable(onClick = onClearClick),
                    contentAlignment = Alignment.Center
                ) {
                    Image(
                        painter = painterResource(id = R.drawable.delete_old),
                        contentDescription = null,
                        modifier = Modifier.size(14.dp)
                    )

                }
            }
        }
    }
}
