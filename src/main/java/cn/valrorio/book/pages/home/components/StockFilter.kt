package cn.valrorio.book.pages.home.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import cn.valrorio.common.components.DatePickerBothConfig
import cn.valrorio.common.components.DatePickerBothDateTypeConfig
import cn.valrorio.common.components.LabelPickerOptions
import cn.valrorio.common.services.getBookManagerService

@Composable
fun StockFilter(
    carType: String = "私家车",
    refreshSignal: Long = 0,
    modifier: Modifier = Modifier,
    onNavigate: (String, Map<String, Any?>?) -> Unit = { _, _ -> },
    onShowDatePickerBoth: (DatePickerBothConfig) -> Unit = {},
    onHideDatePickerBoth: () -> Unit = {},
    onShowLabelPicker: (LabelPickerOptions) -> Unit = {}
) {
    val scope = rememberCoroutineScope()
    // Counter that the handlers bump to force the selected list to rebuild and the rows to redraw.
    val refreshToken = remember { mutableIntStateOf(0) }
    val dateType = remember { mutableStateOf(STOCK_DATE_TYPE_GET_CAR) }
    val startDate = remember { mutableStateOf("") }
    val endDate = remember { mutableStateOf("") }
    val dateFieldIndex = remember { mutableIntStateOf(START_DATE_FIELD) }
    // Read again on every recomposition, not remembered.
    val params = getBookManagerService().book.stockParams
    // Seeded with the stored search text rather than an empty string.
    val lastSubmittedSearch = remember { mutableStateOf(params.search) }

    // Rebuilt only when a key changes. Params is compared as a key, so an edit inside it that
    // leaves it equal to the previous value is not picked up until refreshToken or refreshSignal
    // changes.
    val selectedList = remember(refreshToken.intValue, refreshSignal, params) {
        buildSelectedList(params)
    }

    Column(modifier = modifier.fillMaxWidth()) {
        StockFilterTopRow(
            search = params.search,
            onGetcarPersonClick = { onGetcarPersonClick(scope, params, refreshToken, onNavigate) },
            onSortClick = { onSortClick(params, refreshToken, onNavigate) },
            onFilterClick = { onFilterClick(scope, params, carType, refreshToken, onNavigate) },
            onSearchChange = { text -> onSearchChange(refreshToken, text) },
            onSearchFocus = { onSearchFocus(onHideDatePickerBoth, lastSubmittedSearch) },
            onSearchSubmit = { text -> onSearchSubmit(refreshToken, lastSubmittedSearch, text) },
            onSearchBlur = { text -> onSearchBlur(lastSubmittedSearch, refreshToken, text) }
        )
        // Shown values come from params; the local date states are only handed to the pickers.
        StockFilterDateRow(
            dateType = resolveDateType(params.dateType),
            startDate = getDisplayStartDate(params),
            endDate = getDisplayEndDate(params),
            onDateTypeClick = { onDateTypeClick(params, onShowLabelPicker, refreshToken) },
            onStartDateClick = {
                openStartDatePicker(params, onShowDatePickerBoth, dateType, startDate, endDate, dateFieldIndex, refreshToken)
            },
            onEndDateClick = {
                openEndDatePicker(params, onShowDatePickerBoth, dateType, startDate, endDate, dateFieldIndex, refreshToken)
            }
        )
        // The selected row is left out entirely when nothing is selected.
        if (selectedList.isNotEmpty()) {
            StockFilterSelectedRow(
                selectedList = selectedList,
                loan = params.loan,
                onRemoveSelected = { index -> onRemoveSelectedClick(selectedList, refreshToken, index) },
                onClear = { bumpRefreshToken(refreshToken) }
            )
        }
    }
}

/**
 * Tells which picker field is being edited; the picker opens on the start field by default.
 */
private const val START_DATE_FIELD = 0
private const val END_DATE_FIELD = 1
private const val STOCK_DATE_TYPE_GET_CAR = "收车日期"
private const val STOCK_DATE_TYPE_IN_USE = "上牌日期"

private val stockDateTypeOptions = listOf(STOCK_DATE_TYPE_GET_CAR, STOCK_DATE_TYPE_IN_USE)

/**
 * Pick-up dates use a full day, while registration dates use only year and month.
 */
private val stockDateTypeConfigList = listOf(
    DatePickerBothDateTypeConfig(text = STOCK_DATE_TYPE_GET_CAR, format = "yyyy-MM-dd"),
    DatePickerBothDateTypeConfig(text = STOCK_DATE_TYPE_IN_USE, format = "yyyy-MM")
)
