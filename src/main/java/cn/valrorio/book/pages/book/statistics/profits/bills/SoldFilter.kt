package cn.valrorio.book.pages.book.statistics.profits.bills

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import cn.valrorio.book.services.SoldCondition
import cn.valrorio.common.components.DatePickerBothConfig
import cn.valrorio.common.components.DatePickerBothDateTypeConfig
import cn.valrorio.common.components.LabelPickerOptions
import cn.valrorio.common.models.BrandFilterInfo
import cn.valrorio.common.models.PersonFilterRef
import cn.valrorio.common.models.SoldFilterParams
import cn.valrorio.common.utils.DateUtils
import cn.valrorio.core.utils.Logger
import java.util.Calendar

private const val START_DATE_FIELD = 0
private const val END_DATE_FIELD = 1
private const val SELECTED_PREVIEW_COUNT = 2
private const val SOLD_DATE_TYPE_SALE = "\u9500\u552e\u65e5\u671f"
private const val SOLD_DATE_TYPE_GET_CAR = "\u6536\u8f66\u65e5\u671f"
private const val SOLD_DATE_TYPE_IN_USE = "\u4e0a\u724c\u65e5\u671f"
private val logger = Logger("ProfitsBillsSoldFilter")
private val soldDateTypeOptions = listOf(
    SOLD_DATE_TYPE_SALE,
    SOLD_DATE_TYPE_GET_CAR,
    SOLD_DATE_TYPE_IN_USE
)
/**
 * Entries must use the same labels as soldDateTypeOptions. The third type is picked by year and
 * month only; the other two take a full date.
 */
private val soldDateTypeConfigList = listOf(
    DatePickerBothDateTypeConfig(SOLD_DATE_TYPE_SALE, "yyyy-MM-dd"),
    DatePickerBothDateTypeConfig(SOLD_DATE_TYPE_GET_CAR, "yyyy-MM-dd"),
    DatePickerBothDateTypeConfig(SOLD_DATE_TYPE_IN_USE, "yyyy-MM")
)

// Default date range runs from the first day of last month to the last day of this month.
fun createDefaultSoldParams(): SoldFilterParams {
    val start = Calendar.getInstance().apply {
        // Calendar.add clamps the day to the target month's length, so the 31st minus one month
        // lands on that month's last day. Setting day 1 afterwards always yields the first day of
        // last month.
        add(Calendar.MONTH, -1)
        set(Calendar.DAY_OF_MONTH, 1)
    }
    // getActualMaximum uses the current month's length, so on the 15th of a 30-day month the end
    // date becomes the 30th.
    val end = Calendar.getInstance().apply {
        set(Calendar.DAY_OF_MONTH, getActualMaximum(Calendar.DAY_OF_MONTH))
    }
    // The production range reuses the same start and end dates, reduced to year and month.
    return SoldFilterParams(
        soldState = 1,
        soldType = "\u5168\u90e8",
        soldTaxedState = "\u5168\u90e8",
        soldIsissue = emptyList(),
        soldTaxedType = "\u5168\u90e8",
        soldTax = emptyList(),
        soldPricingMethod = emptyList(),
        soldShiftCar = emptyList(),
        soldIntermediate = emptyList(),
        userStatus = "\u5168\u90e8",
        brandArray = BrandFilterInfo(),
        brokerRef = PersonFilterRef(),
        brokerships = emptyList(),
        personRef = PersonFilterRef(),
        personages = emptyList(),
        beginTimeList = emptyList(),
        registerTimeList = emptyList(),
        carAgeList = emptyList(),
        carSort = "\u9500\u552e\u65e5\u671f\u4ece\u8fd1\u5230\u8fdc",
        searchCondition = "\u5168\u90e8",
        costList = emptyList(),
        modelName = "",
        linDcarBookBills = emptyList(),
        linkBookRef = emptyList(),
        groupStockState = "",
        proxyRef = emptyList(),
        carBookBills = emptyList(),
        selectedSoldDateType = SOLD_DATE_TYPE_SALE,
        selectedSoldFrom = DateUtils.formatDate(start.time),
        selectedSoldTo = DateUtils.formatDate(end.time),
        selectedProductionFrom = DateUtils.getDateYearMonth(DateUtils.formatDate(start.time)),
        selectedProductionTo = DateUtils.getDateYearMonth(DateUtils.formatDate(end.time)),
        groupSoldState = "\u5168\u90e8"
    )
}

/**
 * The default arguments run on every call that omits them, so each such call builds fresh default
 * params.
 */
@Composable
fun SoldFilter(
    bookId: Long = 0L,
    carType: String = "\u79c1\u5bb6\u8f66",
    soldParams: SoldFilterParams = createDefaultSoldParams(),
    condition: SoldCondition = defaultSoldFilterCondition(),
    modifier: Modifier = Modifier,
    onParamsChange: (SoldFilterParams) -> Unit = {},
    onReloadNeeded: () -> Unit = {},
    onPersistDateSelection: (SoldFilterParams) -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> },
    onShowDatePickerBoth: (DatePickerBothConfig) -> Unit = {},
    onShowLabelPicker: (LabelPickerOptions) -> Unit = {}
) {
    LocalSoldFilter(
        bookId = bookId,
        carType = carType,
        soldParams = soldParams,
        condition = condition,
        modifier = modifier,
        onParamsChange = onParamsChange,
        onReloadNeeded = onReloadNeeded,
        onPersistDateSelection = onPersistDateSelection,
        onNavigate = onNavigate,
        onShowDatePickerBoth = onShowDatePickerBoth,
        onShowLabelPicker = onShowLabelPicker
    )
}
