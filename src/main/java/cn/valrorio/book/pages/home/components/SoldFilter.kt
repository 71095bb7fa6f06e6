package cn.valrorio.book.pages.home.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import cn.valrorio.common.components.DatePickerBothConfig
import cn.valrorio.common.components.DatePickerBothDateTypeConfig
import cn.valrorio.common.components.LabelPickerOptions
import cn.valrorio.common.services.getBookManagerService

private const val START_DATE_FIELD = 0

private const val END_DATE_FIELD = 1

private const val SOLD_DATE_MAX_FONT_SIZE = 13f
private const val SOLD_DATE_MIN_FONT_SIZE = 9f

private const val SOLD_DATE_TYPE_SALE = "销售日期"
private const val SOLD_DATE_TYPE_GET_CAR = "收车日期"
private const val SOLD_DATE_TYPE_IN_USE = "上牌日期"

private val soldDateTypeOptions = listOf(
    SOLD_DATE_TYPE_SALE,
    SOLD_DATE_TYPE_GET_CAR,
    SOLD_DATE_TYPE_IN_USE,
)

/**
 * The plate-date type is picked to month precision ("yyyy-MM"); the sale and get-car dates use
 * full days.
 */
private val soldDateTypeConfigList = listOf(
    DatePickerBothDateTypeConfig("销售日期", "yyyy-MM-dd"),
    DatePickerBothDateTypeConfig("收车日期", "yyyy-MM-dd"),
    DatePickerBothDateTypeConfig("上牌日期", "yyyy-MM"),
)

@Composable
fun SoldFilter(
    carType: String = "私家车",
    refreshSignal: Long = 0L,
    modifier: Modifier = Modifier,
    onAllProfitModified: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> },
    onShowDatePickerBoth: (DatePickerBothConfig) -> Unit = {},
    onHideDatePickerBoth: () -> Unit = {},
    onShowLabelPicker: (LabelPickerOptions) -> Unit = {},
) {
    val scope = rememberCoroutineScope()
    var refreshToken by remember { mutableIntStateOf(0) }
    // Starts on the first entry of soldDateTypeOptions.
    val selectedDateType = remember { mutableStateOf("销售日期") }
    val startDate = remember { mutableStateOf("") }
    val endDate = remember { mutableStateOf("") }
    // Records which end of the range the picker is editing: START_DATE_FIELD (0) or END_DATE_FIELD
    // (1).
    val pickerField = remember { mutableIntStateOf(START_DATE_FIELD) }
    val soldParams = getBookManagerService().book.soldParams
    // Seeded once from the current search; later changes to soldParams.search do not reset it
    // unless this composable leaves and re-enters composition.
    var lastSubmittedSearch by remember { mutableStateOf(soldParams.search) }
    // Rebuilt whenever a local change bumps the token or the parent sends a new refresh signal.
    val selectedList = remember(refreshToken, refreshSignal, soldParams) { buildSelectedList(soldParams) }
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        SoldFilterTopRow(
            search = soldParams.search,
            onGetcarPersonClick = ::onGetcarPersonClick,
            onSalePersonClick = ::onSalePersonClick,
            onSortClick = ::onSortClick,
            onFilterClick = ::onFilterClick,
            onSearchTextChange = { value ->
                if (value.isEmpty()) refreshToken += 1
            },
            onSearchFocus = ::onSearchFocus,
            onSearchSubmit = ::onSearchSubmit,
            onSearchBlur = ::onSearchBlur
        )
        SoldFilterDateRow(
            dateType = resolveDateType(soldParams.dateType),
            startDate = getDisplayStartDate(soldParams),
            endDate = getDisplayEndDate(soldParams),
            onDateTypeClick = ::onDateTypeClick,
            onStartDateClick = { onDateFieldClick(START_DATE_FIELD) },
            onEndDateClick = { onDateFieldClick(END_DATE_FIELD) },
            onProfitClick = ::onProfitClick
        )
        // The selected row is left out entirely when nothing is selected, so the column takes no
        // space for it.
        if (selectedList.isNotEmpty()) {
            SoldFilterSelectedRow(
                selectedList = selectedList,
                loan = soldParams.loan,
                onRemoveClick = ::onRemoveSelectedClick,
                onClearClick = {
                    refreshToken += 1
                }
            )
        }
    }
}
