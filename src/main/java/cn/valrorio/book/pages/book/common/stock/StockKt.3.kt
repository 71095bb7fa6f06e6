package cn.valrorio.book.pages.book.common.stock

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R
import cn.valrorio.common.components.SearchInputBar

// Top bar of the stock page: the filter buttons, the search field, and, when filters are selected,
// a scrollable row of selected-filter chips with a control that clears them.
@Composable
private fun StockTopBar(
    searchText: String,
    selectedFilters: List<StockSelectedFilterItem>,
    sharePageFilterStyle: Boolean,
    modifier: Modifier = Modifier,
    onSearchTextChange: (String) -> Unit,
    onSearchSubmit: (String) -> Unit,
    onGetcarPersonClick: () -> Unit,
    onSortClick: () -> Unit,
    onFilterClick: () -> Unit,
    onBrandClick: () -> Unit,
    onRemoveSelected: (StockSelectedFilterItem) -> Unit,
    onClearSelected: () -> Unit,
) {
    val topBarButtonHeight = 45.dp
    // In the share-page style the buttons drop their spacing and use padded, rounded backgrounds.
    val buttonModifier = { normalModifier: Modifier -> if (sharePageFilterStyle) Modifier else normalModifier }
    // Padding applies only in the share-page style. Otherwise it is zero, so the plain buttons sit
    // flush and rely on the outer start padding from buttonModifier. For example, 10.dp becomes
    // 0.dp when the style is off.
    val buttonHorizontalPadding = { sharedPadding: Dp -> if (sharePageFilterStyle) sharedPadding else 0.dp }
    val buttonVerticalPadding = { sharedPadding: Dp -> if (sharePageFilterStyle) sharedPadding else 0.dp }
    // Outside the share-page style the shape collapses to zero-radius corners, so the passed shape
    // matters only when backgrounds are drawn. The first button rounds only its end corners; the
    // others round all four.
    val buttonShape = { sharedShape: RoundedCornerShape -> if (sharePageFilterStyle) sharedShape else RoundedCornerShape(0.dp) }
    Column(
        modifier = modifier
            .background(colorResource(R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(topBarButtonHeight)
                .background(colorResource(R.color.color_FFFFFF)),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The start padding here is 11.dp against 8.dp for the others because this button
            // opens the row.
            StockTopBarButton(label = "收车人", modifier = buttonModifier(Modifier.padding(start = 11.dp)), horizontalPadding = buttonHorizontalPadding(10.dp), verticalPadding = buttonVerticalPadding(5.dp), shape = buttonShape(RoundedCornerShape(topEnd = 3.dp, bottomEnd = 3.dp)), sharePageFilterStyle = sharePageFilterStyle, onClick = onGetcarPersonClick)
            StockTopBarButton(label = "排序", modifier = buttonModifier(Modifier.padding(start = 8.dp)), horizontalPadding = buttonHorizontalPadding(5.dp), verticalPadding = buttonVerticalPadding(5.dp), shape = buttonShape(RoundedCornerShape(3.dp)), sharePageFilterStyle = sharePageFilterStyle, onClick = onSortClick)
            // Only this button carries end padding, which sets it apart from its neighbours.
            StockTopBarButton(label = "筛选", modifier = buttonModifier(Modifier.padding(start = 8.dp, end = 5.dp)), horizontalPadding = buttonHorizontalPadding(5.dp), verticalPadding = buttonVerticalPadding(5.dp), shape = buttonShape(RoundedCornerShape(3.dp)), sharePageFilterStyle = sharePageFilterStyle, onClick = onFilterClick)
            StockTopBarButton(label = "车型", modifier = buttonModifier(Modifier.padding(start = 8.dp)), horizontalPadding = buttonHorizontalPadding(5.dp), verticalPadding = buttonVerticalPadding(5.dp), shape = buttonShape(RoundedCornerShape(3.dp)), sharePageFilterStyle = sharePageFilterStyle, onClick = onBrandClick)
            // The search field takes the remaining width after the four buttons. Both the search
            // action and the hyperlink action submit the current text the same way.
            SearchInputBar(
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 10.dp, end = 10.dp),
                placeholder = "搜索库存",
                inputValue = searchText,
                height = 32f,
                inputFontSize = 14f,
                inputPlaceHoldFontSize = 14f,
                inputPlaceHoldFontWeight = FontWeight.Bold,
                inputPlaceHoldColor = colorResource(R.color.color_C40000),
                onValueChange = onSearchTextChange,
                onSearchClick = { onSearchSubmit(it) },
                onHyperLinkClick = { onSearchSubmit(it) }
            )
        }
        // The chip strip is composed only for a non-empty list, so an empty selection adds no
        // height below the 45.dp button row.
        if (selectedFilters.isNotEmpty()) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(30.dp)
                    .background(colorResource(R.color.color_F0F0F0)),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(
                    modifier = Modifier
                        .weight(1f)
                        .horizontalScroll(
                            state = rememberScrollState(0),
                            enabled = true,
                            flingBehavior = null,
                            reverseScrolling = false
                        ),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Chips appear in list order. Each removal callback captures its own item, so
                    // it reports that exact entry even if items are equal or duplicated.
                    selectedFilters.forEach { item ->
                        StockSelectedChip(
                            item = item,
                            onRemove = { onRemoveSelected(item) }
                        )
                    }
                    // This trailing gap keeps the last chip from ending flush against the clear
                    // control once the row is scrolled to its end.
                    Spacer(modifier = Modifier.width(30.dp))
                }
                // The clear control sits outside the scrolling row, so it stays pinned at the
                // right while the chips scroll beneath. The 1f weight on the chip row gives it all
                // the width left after this fixed 30.dp box.
                Box(
                    modifier = Modifier
                        .width(30.dp)
                        .height(30.dp)
                        .background(colorResource(R.color.color_F0F0F0))
                        .clickable(onClick = onClearSelected),
                    contentAlignment = Alignment.Center
                ) {
                    Image(
                        painter = painterResource(R.drawable.delete_old),
                        contentDescription = null,
                        modifier = Modifier.size(14.dp)
                    )
                }
            }
        }
    }
}
