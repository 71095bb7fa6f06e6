package cn.valrorio.book.pages.book.statistics.statistics.components.sold.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import cn.valrorio.book.R

// Filter panel for sold statistics: date, price and quick-filter rows, plus the selected-tag bar
// when any tags are selected.
@Composable
fun SoldStatisticsFilterPanel(
    param: SoldFilterPanelParamView = SoldFilterPanelParamView(),
    isInuseDateType: Boolean = false,
    selectedList: List<SoldSelectedTagItem> = emptyList(),
    currentPriceTypeText: String = "\u8f66\u8f86\u6210\u672c",
    currentPriceTypeColor: Color? = null,
    currentPriceTypeWeight: FontWeight = FontWeight.Bold,
    showPriceTypeSuffix: Boolean = false,
    onDateTypeClick: () -> Unit = {},
    onStartInuseDateChange: () -> Unit = {},
    onEndInuseDateChange: () -> Unit = {},
    onStartDateChange: () -> Unit = {},
    onEndDateChange: () -> Unit = {},
    onSelectAllClick: () -> Unit = {},
    onPriceTypeClick: () -> Unit = {},
    onStartPricePicker: () -> Unit = {},
    onEndPricePicker: () -> Unit = {},
    onGetcarPersonPick: () -> Unit = {},
    onSalePersonPick: () -> Unit = {},
    onPayPersonPick: () -> Unit = {},
    onPayeePersonPick: () -> Unit = {},
    onFilterClick: () -> Unit = {},
    onRemoveSelectedClick: (Int) -> Unit = {},
    onClearSelectedClick: () -> Unit = {}
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
    ) {
        // Both the in-use and the regular date callbacks are always passed, and isInuseDateType is
        // handed to the row alongside them.
        SoldDateFilterRow(
            param = param,
            isInuseDateType = isInuseDateType,
            onDateTypeClick = onDateTypeClick,
            onStartInuseDateChange = onStartInuseDateChange,
            onEndInuseDateChange = onEndInuseDateChange,
            onStartDateChange = onStartDateChange,
            onEndDateChange = onEndDateChange,
            onSelectAllClick = onSelectAllClick
        )
        // Arguments are passed by position, so their order must match SoldPriceFilterRow's
        // parameters. A null currentPriceTypeColor falls back to the color_279F45 resource.
        SoldPriceFilterRow(
            param.startPrice,
            param.endPrice,
            currentPriceTypeText,
            currentPriceTypeColor ?: colorResource(R.color.color_279F45),
            currentPriceTypeWeight,
            showPriceTypeSuffix,
            onPriceTypeClick,
            onStartPricePicker,
            onEndPricePicker
        )
        // This row receives only callbacks and no filter state, so any shown selection reaches the
        // panel through selectedList.
        SoldQuickFilterRow(
            onGetcarPersonPick = onGetcarPersonPick,
            onSalePersonPick = onSalePersonPick,
            onPayPersonPick = onPayPersonPick,
            onPayeePersonPick = onPayeePersonPick,
            onFilterClick = onFilterClick
        )
        // With no selected tags the bar is not composed at all, so its clear and remove actions
        // are unreachable and the panel ends after the quick-filter row.
        if (selectedList.isNotEmpty()) {
            SoldSelectedTagBar(
                selectedList = selectedList,
                onRemoveSelectedClick = onRemoveSelectedClick,
                onClearSelectedClick = onClearSelectedClick
            )
        }
    }
}
