package cn.valrorio.discover.pages.discover.wholesale.publish.bills

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cn.valrorio.common.R as CommonR
import cn.valrorio.common.components.PressPosition
import cn.valrorio.common.components.SearchInputBar
import cn.valrorio.discover.R

// Top bar of the stock list: the filter buttons, the search box and,
// when filters are selected, a scrollable row of selected filter chips.
@Composable
private fun StockTopBar(
    searchText: String,
    selectedFilters: List<SelectedFilterItem>,
    modifier: Modifier = Modifier,
    onSearchTextChange: (String) -> Unit,
    onSearchSubmit: (String) -> Unit,
    onGetcarPersonClick: () -> Unit,
    onSortClick: () -> Unit,
    onFilterClick: () -> Unit,
    onBrandClick: () -> Unit,
    onRemoveSelected: (SelectedFilterItem) -> Unit,
    onClearSelected: () -> Unit,
) {
    Column(
        modifier = modifier.background(colorResource(R.color.color_FFFFFF)),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(45.dp)
                .background(colorResource(R.color.color_FFFFFF)),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Only this first button takes PressPosition.Left and a 15dp start inset.
            StockTopBarButton(
                text = "收车人",
                position = PressPosition.Left,
                leftPadding = 15.dp,
                onClick = onGetcarPersonClick,
            )
            StockTopBarButton(
                text = "排序",
                onClick = onSortClick,
            )
            StockTopBarButton(
                text = "筛选",
                onClick = onFilterClick,
            )
            StockTopBarButton(
                text = "车型",
                onClick = onBrandClick,
            )
            // Both the search icon and keyboard submit go to onSearchSubmit. Each wrapper is
            // remembered on onSearchSubmit, so SearchInputBar gets the same lambda instances until
            // that callback changes. The bar's weight(1f) gives it whatever width the four buttons
            // leave.
            SearchInputBar(
                hint = "搜索库存",
                text = searchText,
                height = 32f,
                textSize = 14f,
                hintSize = 14f,
                fontWeight = FontWeight.Bold,
                iconColor = colorResource(R.color.color_C40000),
                onTextChange = onSearchTextChange,
                onSearchClick = remember(onSearchSubmit) {
                    { value: String -> onSearchSubmit(value) }
                },
                onSubmit = remember(onSearchSubmit) {
                    { value: String -> onSearchSubmit(value) }
                },
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 10.dp, end = 10.dp),
            )
        }
        // With an empty list this row is skipped entirely, so the bar is only the 45dp button row
        // tall.
        if(selectedFilters.isNotEmpty()){
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(30.dp)
                    .background(colorResource(R.color.color_F0F0F0))
                ,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the chips all width except the fixed 30dp clear box, and
                // horizontal scrolling keeps a long chip list from pushing that box off screen.
                Row(
                    modifier = Modifier
                        .weight(1f)
                        .horizontalScroll(rememberScrollState())
                    ,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Each chip's removal lambda is remembered per item and callback, so unchanged
                    // chips keep a stable onClick when the list recomposes.
                    selectedFilters.forEach { item ->
                        StockSelectedChip(
                            item = item,
                            onClick = remember(item, onRemoveSelected) {
                                { onRemoveSelected(item) }
                            },
                        )
                    }
                    // Leaves 30dp of blank space after the last chip once the row is scrolled to
                    // its end.
                    Spacer(Modifier.width(30.dp))
                }
                // Clears every selected filter in one tap; its 30dp square matches the chip row
                // height.
                Box(
                    modifier = Modifier
                        .width(30.dp)
                        .height(30.dp)
                        .background(colorResource(R.color.color_F0F0F0))
                        .clickable(onClick = onClearSelected),
                    contentAlignment = Alignment.Center,
                ){
                    // A null contentDescription leaves the icon unlabelled for accessibility
                    // services.
                    Image(
                        painter = painterResource(CommonR.drawable.delete_old),
                        contentDescription = null,
                        modifier = Modifier
                            .width(14.dp)
                            .height(14.dp)
                    )
                }
            }

        }
    }
}
