package cn.valrorio.book.pages.book.statistics.statistics.components.sold.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

// Entry point of the sold statistics filter panel: supplies default values for the
// panel's parameters and passes everything on to the inner sold statistics panel.
@Composable
fun CashbookStatisticsSoldFilterPanel(
    view: SoldFilterPanelParamView = SoldFilterPanelParamView(),
    isInuseDateType: Boolean = false,
    selectedList: List<SoldSelectedTagItem> = emptyList(),
    currentPriceTypeText: String = "车辆成本",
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
    // Every parameter is forwarded by name and unchanged, with no state or logic added here.
    // Because all of them are passed explicitly, any defaults declared on
    // SoldStatisticsFilterPanel never apply when it is called through this entry point. A default
    // must therefore be changed in this signature to take effect. A new parameter on the inner
    // panel also has to be added and forwarded here, or callers of this function cannot set it.
    SoldStatisticsFilterPanel(
        view = view,
        isInuseDateType = isInuseDateType,
        selectedList = selectedList,
        currentPriceTypeText = currentPriceTypeText,
        currentPriceTypeColor = currentPriceTypeColor,
        currentPriceTypeWeight = currentPriceTypeWeight,
        showPriceTypeSuffix = showPriceTypeSuffix,
        onDateTypeClick = onDateTypeClick,
        onStartInuseDateChange = onStartInuseDateChange,
        onEndInuseDateChange = onEndInuseDateChange,
        onStartDateChange = onStartDateChange,
        onEndDateChange = onEndDateChange,
        onSelectAllClick = onSelectAllClick,
        onPriceTypeClick = onPriceTypeClick,
        onStartPricePicker = onStartPricePicker,
        onEndPricePicker = onEndPricePicker,
        onGetcarPersonPick = onGetcarPersonPick,
        onSalePersonPick = onSalePersonPick,
        onPayPersonPick = onPayPersonPick,
        onPayeePersonPick = onPayeePersonPick,
        onFilterClick = onFilterClick,
        onRemoveSelectedClick = onRemoveSelectedClick,
        onClearSelectedClick = onClearSelectedClick
    )
}
