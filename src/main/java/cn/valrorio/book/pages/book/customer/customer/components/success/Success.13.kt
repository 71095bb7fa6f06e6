package cn.valrorio.book.pages.book.customer.customer.components.success

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R
import cn.valrorio.book.pages.book.customer.customer.components.components.FilterSearchRow
import cn.valrorio.book.pages.book.customer.customer.components.components.SelectedTagsBar

/**
 * A list item that shows the search row over a white full-width background.
 */
@Composable
internal fun LazyItemScope.SuccessHeaderSearchItem(
    param: SuccessParam,
    brandButtonText: String,
    arrowPainter: androidx.compose.ui.graphics.painter.Painter,
    searchPrefixPainter: androidx.compose.ui.graphics.painter.Painter,
    searchPerson: String,
    onSelectBrand: () -> Unit,
    onSearchPerson: () -> Unit,
    onSearch: (String) -> Unit,
    onSelectGoCarPerson: () -> Unit
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(id = R.color.color_FFFFFF)),
        contentAlignment = Alignment.TopStart
    ) {
        // No portrait is shown while every follow person is selected.
        val customerName = if (isAllFollowPerson(param.followPersonInfo)) {
            ""
        } else {
            // A null portrait becomes an empty string, so FilterSearchRow always gets a non-null
            // name.
            param.followPersonInfo.portrait ?: ""
        }
        // Both clearing and long-pressing the search field call onSelectGoCarPerson, so those two
        // gestures always lead to the same action.
        FilterSearchRow(
            brandButtonText = brandButtonText,
            shouldClearSelection = true,
            customerName = customerName,
            searchFieldWidth = 125,
            searchButtonIcon = 13,
            searchButtonColor = 30,
            arrowPainter = arrowPainter,
            searchPrefixPainter = searchPrefixPainter,
            searchButtonText = searchPerson,
            searchPadding = 15.dp,
            onInitCustomerName = onSelectBrand,
            onClickSearch = onSearchPerson,
            onSearch = onSearch,
            onClearSearch = onSelectGoCarPerson,
            onLongClickSearch = onSelectGoCarPerson
        )
    }
}

/**
 * A list item that shows the selected brand tags. Each tag can be removed alone, or all at once.
 */
@Composable
internal fun LazyItemScope.SuccessHeaderTagsItem(
    selectedTags: List<BrandModel>,
    onDelete: (BrandModel) -> Unit,
    onSwipeDelete: () -> Unit
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(id = R.color.color_FFFFFF)),
        contentAlignment = Alignment.TopStart
    ) {
        // Clearing every tag goes through onSwipeDelete, not through one onDelete call per tag.
        SelectedTagsBar(
            selectedTags = selectedTags,
            onDelete = onDelete,
            onClearAll = onSwipeDelete
        )
    }
}

@Composable
private fun SuccessSelectorRow(
    arrowPainter: androidx.compose.ui.graphics.painter.Painter,
    onShowBrandFilter: () -> Unit,
    onShowCustomerPersonDialog: () -> Unit,
    onShowSalePersonDialog: () -> Unit,
    onShowSortPopup: () -> Unit
) {
    // The four buttons take 4 × 86 = 344dp in all, and SpaceBetween splits what is left into three
    // gaps. On a 360dp-wide row each gap is about 5.3dp.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(38.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        SuccessSelectorButton(
            text = "车型",
            modifier = Modifier.width(86.dp),
            horizontalArrangement = Arrangement.Start,
            arrowPainter = arrowPainter,
            padding = 15.dp,
            onClick = onShowBrandFilter
        )
        SuccessSelectorButton(
            text = "收车人",
            modifier = Modifier.width(86.dp),
            horizontalArrangement = Arrangement.Center,
            arrowPainter = arrowPainter,
            onClick = onShowCustomerPersonDialog
        )
        SuccessSelectorButton(
            text = "销售人",
            modifier = Modifier.width(86.dp),
            horizontalArrangement = Arrangement.Center,
            arrowPainter = arrowPainter,
            onClick = onShowSalePersonDialog
        )
        // Width is applied before padding, so the 15dp end inset comes out of the 86dp and leaves
        // 71dp for the label and arrow.
        SuccessSelectorButton(
            text = "排序",
            modifier = Modifier
                .width(86.dp)
                .padding(end = 15.dp),
            horizontalArrangement = Arrangement.End,
            arrowPainter = arrowPainter,
            onClick = onShowSortPopup
        )
    }
}
