/*
 * Handles user actions on the stock statistics panel: date range picking, cost range input, row
 * selection and removal of filter tags. Each action edits the shared StockStatQueryParams state.
 * Most handlers write through editParams, reset pageIndex to 1, and launch
 * cashbookStatisticsStockPanelLoadFirstPage in the given scope with LoadMode.DIALOG, passing along
 * the same loading, paging, condition, summary, list and last-page states. Toggling a single row
 * only refreshes the summary. Price input comes from the custom keyboard or a fallback modal and
 * goes through one commit step that validates the value and orders the range. The rest turns
 * loosely typed maps, JSON values and strings into filter and summary models, using defaults for
 * missing fields, and wraps plain reads and writes of state holders.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.stock

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.book.pages.book.statistics.statistics.components.stock.components.StockComponentsStatStatisticsSummaryData
import cn.valrorio.book.services.StockStatCondition
import cn.valrorio.book.services.StockStatQueryParams
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.models.Bill
import cn.valrorio.common.models.BrandFilterInfo
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.compose.ui.graphics.Color
import cn.valrorio.common.components.DatePickerBothResult
import cn.valrorio.common.components.KeyboardCustomController
import cn.valrorio.common.components.KeyboardCustomInputType
import cn.valrorio.common.components.KeyboardCustomOptions
import cn.valrorio.common.components.KeyboardCustomPanelType
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import cn.valrorio.book.pages.book.statistics.statistics.components.stock.components.StockSelectedTagItem
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.book.pages.book.statistics.statistics.components.stock.components.StatisticsHecheItem
import cn.valrorio.common.models.LinkBookFilterRef
import cn.valrorio.common.models.PersonFilterRef
import org.json.JSONArray
import org.json.JSONObject

/**
 * The two date types the panel works with; wherever the code below compares against 上牌日期, it uses
 * the startInuseDate and endInuseDate fields instead of startDate and endDate.
 */
private val stockDateTypeOptions = listOf("收车日期", "上牌日期")

// Date-picker and price-input handlers of the stock statistics panel.
private val dateFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMdd")

/**
 * Resetting pageIndex to 1 makes the next load start from the first page under the new date type
 * instead of continuing from a page of the old result set.
 */
fun cashbookStatisticsStockPanelApplyDateType(s: String, it: StockStatQueryParams) {
    it.dateType = s
    it.pageIndex = 1
}

/**
 * Fills the picker's state from the current params and then shows it; the caller's confirm handler
 * reads these states back.
 */
internal fun cashbookStatisticsStockPanelOpenDatePickerBothByField(
    paramsState: MutableState<StockStatQueryParams>,
    dateTypeTextState: MutableState<String>,
    startDateState: MutableState<String>,
    endDateState: MutableState<String>,
    fieldIndexState: MutableIntState,
    showPickerState: MutableState<Boolean>,
    field: Int
) {
    val params = paramsState.value
    val resolvedDateType = params.resolvePickerDateType()
    val today = LocalDate.now()
    // For 上牌日期 the default range is the whole current month, from day 1 to lengthOfMonth (so day
    // 30 in a 30-day month); for any other type both defaults are today.
    val defaultStart = if (resolvedDateType == "上牌日期") today.withDayOfMonth(1).format(dateFormatter) else today.format(dateFormatter)
    val defaultEnd = if (resolvedDateType == "上牌日期") today.withDayOfMonth(today.lengthOfMonth()).format(dateFormatter) else today.format(dateFormatter)

    dateTypeTextState.value = resolvedDateType
    // The source field depends on the resolved type, so switching between types never mixes the
    // inuse range with the other date range; false marks the start value and true the end value
    // for resolveDateTextForPicker.
    val startSource = if (resolvedDateType == "上牌日期") paramsState.value.startInuseDate else paramsState.value.startDate
    startDateState.value = resolveDateTextForPicker(startSource, false, defaultStart)
    val endSource = if (resolvedDateType == "上牌日期") paramsState.value.endInuseDate else paramsState.value.endDate
    endDateState.value = resolveDateTextForPicker(endSource, true, defaultEnd)
    // Only 1 selects the end field; every other value of field, including out-of-range ones,
    // selects the start field (0).
    fieldIndexState.intValue = if (field == 1) 1 else 0
    // The keyboard is hidden before the picker is shown, so the two don't appear at the same time.
    Uni.hideKeyboard()
    showPickerState.value = true
}

/**
 * Applies a confirmed date range to the params and reloads the first page, unless nothing changed.
 */
fun cashbookStatisticsStockPanelOnDatePickerBothConfirm(
    scope: CoroutineScope,
    showPickerState: MutableState<Boolean>,
    dateTypeTextState: MutableState<String>,
    paramsState: MutableState<StockStatQueryParams>,
    smoothList: SmoothPagedListDataSource<Bill>,
    loadingState: MutableState<Boolean>,
    loadingMoreState: MutableState<Boolean>,
    refreshingState: MutableState<Boolean>,
    pageNumState: MutableIntState,
    conditionState: MutableState<StockStatCondition>,
    summaryDataState: MutableState<StockComponentsStatStatisticsSummaryData>,
    billListState: MutableState<List<Bill>>,
    lastPageState: MutableState<Boolean>,
    result: DatePickerBothResult
) {
    showPickerState.value = false
    // A blank dateType in the result falls back to the type the picker was opened with, stored in
    // dateTypeTextState by the open handler.
    val targetDateType = if (result.dateType.isBlank()) dateTypeTextState.value else result.dateType
    if (targetDateType == "上牌日期") {
        // For 上牌日期 the picked dates pass through toYearMonthText before they are compared and
        // stored, so the equality check below compares converted values.
        val start = result.startDate.toYearMonthText()
        val end = result.endDate.toYearMonthText()
        // If the type and both bounds already match the params, the function returns without
        // editing or reloading, which avoids a redundant request when the user confirms an
        // unchanged range.
        if (paramsState.value.dateType == targetDateType &&
            paramsState.value.startInuseDate == start &&
            paramsState.value.endInuseDate == end) return
        editParams(paramsState) {
            it.dateType = targetDateType
            it.startInuseDate = start
            it.endInuseDate = end
            it.pageIndex = 1
        }
    } else {
        if (paramsState.value.dateType == targetDateType &&
            paramsState.value.startDate == result.startDate &&
            paramsState.value.endDate == result.endDate) return
        editParams(paramsState) {
            it.dateType = targetDateType
            it.startDate = result.startDate
            it.endDate = result.endDate
            it.pageIndex = 1
        }
    }
    // The load runs only after the params are edited, so it queries with the new range and page 1.
    scope.launch {
        cashbookStatisticsStockPanelLoadFirstPage(smoothList, loadingState, loadingMoreState, refreshingState, pageNumState, paramsState, conditionState, summaryDataState, billListState, lastPageState, LoadMode.DIALOG)
    }
}

/**
 * Shared commit step for both price bounds: it validates the input, merges it with the other bound
 * already in the params, and reloads the first page.
 */
private fun cashbookStatisticsStockPanelCommitPrice(
    scope: CoroutineScope,
    paramsState: MutableState<StockStatQueryParams>,
    smoothList: SmoothPagedListDataSource<Bill>,
    loadingState: MutableState<Boolean>,
    loadingMoreState: MutableState<Boolean>,
    refreshingState: MutableState<Boolean>,
    pageNumState: MutableIntState,
    conditionState: MutableState<StockStatCondition>,
    summaryDataState: MutableState<StockComponentsStatStatisticsSummaryData>,
    billListState: MutableState<List<Bill>>,
    lastPageState: MutableState<Boolean>,
    isStartPrice: Boolean,
    priceInput: String
) {
    val normalizedInput = normalizePriceInput(priceInput)
    // Invalid input only shows a toast and returns, leaving params and the list untouched.
    if (!isValidPriceInput(normalizedInput)) {
        Uni.showToast("请输入正确金额")
        return
    }
    // Only the edited bound takes the new input; the other one is read from the current params.
    var startPriceInput = if (isStartPrice) normalizedInput else paramsState.value.startPrice
    var endPriceInput = if (isStartPrice) paramsState.value.endPrice else normalizedInput
    // Both bounds are parsed only for the ordering check below. Example: the stored endPrice is
    // "5000" and the user enters a start of "8000", so the params end up with start "5000" and end
    // "8000". If either bound fails to parse, for example when it is empty, the values are kept as
    // entered.
    val startPrice = startPriceInput.toDoubleOrNull()
    val endPrice = endPriceInput.toDoubleOrNull()
    // Keep the range ordered when the minimum exceeds the maximum.
    if (startPrice != null && endPrice != null && startPrice > endPrice) {
        val temp = startPriceInput
        startPriceInput = endPriceInput
        endPriceInput = temp
    }
    editParams(paramsState) {
        it.startPrice = startPriceInput
        it.endPrice = endPriceInput
        it.pageIndex = 1
    }
    scope.launch {
        cashbookStatisticsStockPanelLoadFirstPage(smoothList, loadingState, loadingMoreState, refreshingState, pageNumState, paramsState, conditionState, summaryDataState, billListState, lastPageState, LoadMode.DIALOG)
    }
}

/**
 * Opens an input for one price bound. The custom keyboard is used when a controller is given;
 * otherwise an editable modal is shown. Both routes end in cashbookStatisticsStockPanelCommitPrice
 * through the two handlers below.
 */
internal fun cashbookStatisticsStockPanelOpenPriceKeyboard(
    controller: KeyboardCustomController?,
    paramsState: MutableState<StockStatQueryParams>,
    scope: CoroutineScope,
    smoothList: SmoothPagedListDataSource<Bill>,
    loadingState: MutableState<Boolean>,
    loadingMoreState: MutableState<Boolean>,
    refreshingState: MutableState<Boolean>,
    pageNumState: MutableIntState,
    conditionState: MutableState<StockStatCondition>,
    summaryDataState: MutableState<StockComponentsStatStatisticsSummaryData>,
    billListState: MutableState<List<Bill>>,
    lastPageState: MutableState<Boolean>,
    isStartPrice: Boolean
) {
    val title = if (isStartPrice) "车辆成本最小值" else "车辆成本最大值"
    // The current bound from the params pre-fills the input, so reopening it shows the value
    // already in effect.
    val initial = if (isStartPrice) paramsState.value.startPrice else paramsState.value.endPrice
    if (controller != null) {
        controller.open(
            KeyboardCustomOptions(
                type = KeyboardCustomPanelType.NUMX,
                inputType = KeyboardCustomInputType.DIGIT,
                title = title,
                defaultValue = initial,
                placeholder = "请输入金额",
                maxlength = 10,
                sureText = title,
                valueColor = Color(0xFFC40000),
                unit = "元",
                onConfirm = { value ->
                    cashbookStatisticsStockPanelOnPriceKeyboardConfirm(isStartPrice, scope, paramsState, smoothList, loadingState, loadingMoreState, refreshingState, pageNumState, conditionState, summaryDataState, billListState, lastPageState, value)
                }
            )
        )
        // Returning here ensures the modal fallback is never shown in addition to the custom
        // keyboard.
        return
    }
    Uni.showModal(
        title = title,
        content = initial,
        editable = true,
        placeholderText = "请输入金额",
        maxLength = 10,
        success = { modal ->
            cashbookStatisticsStockPanelOnPriceModalResult(isStartPrice, scope, paramsState, smoothList, loadingState, loadingMoreState, refreshingState, pageNumState, conditionState, summaryDataState, billListState, lastPageState, modal)
        }
    )
}

/**
 * Keyboard confirm callback; isChurus is forwarded as the isStartPrice argument and value as the
 * price input, with the state arguments passed in the commit step's order.
 */
@Suppress("UNUSED_VARIABLE", "UNUSED_PARAMETER", "UNUSED_VALUE", "ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE", "UNUSED_ANONYMOUS_PARAMETER", "LocalVariableName")
internal fun cashbookStatisticsStockPanelOnPriceKeyboardConfirm(
  isChurus: Boolean,
  coroutineScope: CoroutineScope,
  queryParams: MutableState<StockStatQueryParams>,
  dataSource: SmoothPagedListDataSource<Bill>,
  loading: MutableState<Boolean>,
  isLoadAll: MutableState<Boolean>,
  isLoadBackground: MutableState<Boolean>,
  pageIndex: MutableIntState,
  filterCondition: MutableState<StockStatCondition>,
  summaryData: MutableState<StockComponentsStatStatisticsSummaryData>,
  billList: MutableState<List<Bill>>,
  isRowSelectType: MutableState<Boolean>,
  value: String
): Unit {
  cashbookStatisticsStockPanelCommitPrice(coroutineScope, queryParams, dataSource, loading, isLoadAll, isLoadBackground, pageIndex, filterCondition, summaryData, billList, isRowSelectType, isChurus, value)
  return Unit
}

/**
 * Modal callback; it commits only when result.confirm is true, so cancelling leaves the params and
 * the list unchanged.
 */
@Suppress("UNUSED_VARIABLE", "UNUSED_PARAMETER", "UNUSED_VALUE", "ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE", "UNUSED_ANONYMOUS_PARAMETER", "LocalVariableName")
internal fun cashbookStatisticsStockPanelOnPriceModalResult(
  isChurus: Boolean,
  coroutineScope: CoroutineScope,
  queryParams: MutableState<StockStatQueryParams>,
  dataSource: SmoothPagedListDataSource<Bill>,
  loading: MutableState<Boolean>,
  isLoadAll: MutableState<Boolean>,
  isLoadBackground: MutableState<Boolean>,
  pageIndex: MutableIntState,
  filterCondition: MutableState<StockStatCondition>,
  summaryData: MutableState<StockComponentsStatStatisticsSummaryData>,
  billList: MutableState<List<Bill>>,
  isRowSelectType: MutableState<Boolean>,
  result: UniShowModalResult
): Unit {
  if (result.confirm) {
    cashbookStatisticsStockPanelCommitPrice(coroutineScope, queryParams, dataSource, loading, isLoadAll, isLoadBackground, pageIndex, filterCondition, summaryData, billList, isRowSelectType, isChurus, result.content)
  }
  return Unit
}

/** 切换全选状态，重建排除列表并重新加载第一页 */
@Suppress("UNUSED_VARIABLE", "UNUSED_PARAMETER", "UNUSED_VALUE", "ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE", "UNUSED_ANONYMOUS_PARAMETER", "LocalVariableName")
internal fun cashbookStatisticsStockPanelOnSelectAllClick(
  coroutineScope: CoroutineScope,
  queryParams: MutableState<StockStatQueryParams>,
  billList: MutableState<List<Bill>>,
  pageLoader: SmoothPagedListDataSource<Bill>,
  total: MutableState<Boolean>,
  loading: MutableState<Boolean>,
  isLoadBackground: MutableState<Boolean>,
  pageIndex: MutableIntState,
  filterCondition: MutableState<StockStatCondition>,
  summaryData: MutableState<StockComponentsStatStatisticsSummaryData>,
  isRowSelectType: MutableState<Boolean>
): Unit {
  // The new selectAll is the inverse of the stored one; every row's click is then set to that same
  // new value.
  val old = queryParams.value.selectAll
  val selectAll = !old
  val ignore = mutableListOf<Long>()
  // Ignore means exclusions under select-all and explicit picks otherwise. Turning select-all on
  // checks every row and turning it off clears every row, so the list stays empty.
  billList.value.map { item ->
    item.click = !old
    if (!old) {
      if (!(item.click)) {
        ignore.add(item.billId)
      }
    } else {
      if (item.click) ignore.add(item.billId)
    }
    // map returns the same Bill objects it just mutated, placed in a new list; that new list
    // instance is what gets stored in billList.
    item
  }.also { marked ->
    billList.value = marked
  }
  // The full reload after the toggle uses page 1, with the ignore list rebuilt above and selectAll
  // flipped.
  editParams(queryParams) { it.selectAll = selectAll; it.ignore = ignore; it.pageIndex = 1 }
  coroutineScope.launch { cashbookStatisticsStockPanelLoadFirstPage(pageLoader, total, loading, isLoadBackground, pageIndex, queryParams, filterCondition, summaryData, billList, isRowSelectType, LoadMode.DIALOG) }
}

/** 切换单条勾选，更新排除列表并刷新汇总 */
@Suppress("UNUSED_VARIABLE", "UNUSED_PARAMETER", "UNUSED_VALUE", "ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE", "UNUSED_ANONYMOUS_PARAMETER", "LocalVariableName")
internal fun cashbookStatisticsStockPanelOnBillSelectClick(
  coroutineScope: CoroutineScope,
  billList: MutableState<List<Bill>>,
  queryParams: MutableState<StockStatQueryParams>,
  summaryData: MutableState<StockComponentsStatStatisticsSummaryData>,
  it: Bill
): Unit {
  // The Bill is mutated in place, and the list is then copied so that billList holds a new list
  // instance.
  it.click = !(it.click)
  billList.value = billList.value.toList()
  // The meaning of ignore depends on selectAll: with select-all on, it holds unchecked rows
  // (exclusions); with select-all off, it holds checked rows (picks). Example with select-all on:
  // unchecking bill 7 adds 7, and checking it again removes it.
  val temp = queryParams.value.ignore.toMutableList()
  val currentId = it.billId
  // The exists check keeps an id from being added to ignore twice when it is already present.
  val exists = temp.contains(currentId)
  if (queryParams.value.selectAll) {
    if (!(it.click) && !exists) {
      temp.add(currentId)
    } else if (it.click) {
      temp.remove(currentId)
    }
  } else {
    if (it.click && !exists) {
      temp.add(currentId)
    } else if (!(it.click)) {
      temp.remove(currentId)
    }
  }
  editParams(queryParams) { params -> params.ignore = temp }
  // Only the summary is refreshed; the list is not reloaded and pageIndex is not changed for a
  // single-row toggle.
  coroutineScope.launch { refreshSummaryOnly(summaryData) }
}

/** 选中项移除 */
@Suppress("UNUSED_VARIABLE", "UNUSED_PARAMETER", "UNUSED_VALUE", "ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE", "UNUSED_ANONYMOUS_PARAMETER", "LocalVariableName")
internal fun cashbookStatisticsStockPanelOnRemoveSelectedClick(
  selectedStockItem: List<StockSelectedTagItem>,
  coroutineScope: CoroutineScope,
  queryParams: MutableState<StockStatQueryParams>,
  pageLoader: SmoothPagedListDataSource<Bill>,
  total: MutableState<Boolean>,
  loading: MutableState<Boolean>,
  isLoadBackground: MutableState<Boolean>,
  pageIndex: MutableIntState,
  filterCondition: MutableState<StockStatCondition>,
  summaryData: MutableState<StockComponentsStatStatisticsSummaryData>,
  billList: MutableState<List<Bill>>,
  isRowSelectType: MutableState<Boolean>,
  index: Int
): Unit {
  // getOrNull makes an out-of-range index a no-op. A type string that matches no branch clears no
  // filter, but it still resets pageIndex and triggers the reload.
  val key = selectedStockItem.getOrNull(index)?.type
  if (key != null) {
    editParams(queryParams) { next ->
      when (key) {
        "筛选" -> {
          next.filters = listOf()
        }
        "车辆标签" -> {
          next.carLabels = listOf()
        }
        "销售方式" -> {
          // Clearing the sales-method tag resets both saletype and the loan list together.
          next.saletype = ""; next.loan = listOf()
        }
        "车辆品牌" -> {
          // The brand tag is cleared by replacing brandInfo with a default BrandFilterInfo rather
          // than by emptying a list.
          next.brandInfo = BrandFilterInfo()
        }
        "车库位置" -> {
          next.carports = listOf()
        }
        "检测报告" -> {
          next.reports = listOf()
        }
        "开票过户" -> {
          next.kaipiaos = listOf()
        }
        "出入库申请" -> {
          next.churus = listOf()
        }
        "收支项目" -> {
          next.items = listOf()
        }
        "付款人" -> {
          next.payPersons = listOf()
        }
        "收款人" -> {
          next.payeePersons = listOf()
        }
        "收车人" -> {
          next.getcarPersons = listOf()
        }
        "合车人" -> {
          next.hechePersons = listOf()
        }
        "收车渠道" -> {
          next.getcarChannels = listOf()
        }
        "收支账户" -> {
          next.payAccounts = listOf()
        }
        "总览关联账本" -> {
          next.links = listOf()
        }
      }
      // This runs after whichever branch matched, so every removal restarts paging at page 1
      // before the reload.
      next.pageIndex = 1
    }
    coroutineScope.launch { cashbookStatisticsStockPanelLoadFirstPage(pageLoader, total, loading, isLoadBackground, pageIndex, queryParams, filterCondition, summaryData, billList, isRowSelectType, LoadMode.DIALOG) }
  }
}

// Converts loosely typed values (maps, JSON arrays and objects, strings) into typed models and
// lists, and holds the small state setters and getters used by the stock panel.
internal fun Any?.toStatisticsHecheItemOrNull(): StatisticsHecheItem? {
    // An existing model is returned unchanged. Anything else must convert to a map, or the result
    // is null. Missing keys fall back to defaults: "" for text, 0 for userId and false for flags.
    // Example: {"userId":"12","showProfit":1} gives userId 12 and showProfit true.
    if (this is StatisticsHecheItem) return this
    val map = this.asMap() ?: return null
    return StatisticsHecheItem(
        portrait = map["portrait"].asString(),
        nickname = map["nickname"].asString(),
        userId = map["userId"].asLong(),
        count = map["count"].asString(),
        stockPerDay = map["stockPerDay"].asString(),
        allMoney = map["allMoney"].asString(),
        showAllProfit = map["showAllProfit"].asBoolean(),
        allProfitName = map["allProfitName"].asString(),
        allProfit = map["allProfit"].asString(),
        showProfit = map["showProfit"].asBoolean(),
        profitName = map["profitName"].asString(),
        profit = map["profit"].asString(),
    )
}

internal fun Any?.asMap(): Map<String, Any?>? {
    // A Map is cast without checking its keys. A JSONObject is converted recursively. A String is
    // parsed as a JSON object, and a parse failure yields null instead of throwing.
    return when (this) {
        is Map<*, *> -> @Suppress("UNCHECKED_CAST") (this as Map<String, Any?>)
        is JSONObject -> this.toMapValue()
        is String -> runCatching { JSONObject(this).toMapValue() }.getOrNull()
        else -> null
    }
}

internal fun Any?.asString(defaultValue: String = ""): String {
    // null gives the default; other non-string values use toString, so 12.5 becomes "12.5".
    return when (this) {
        is String -> this
        null -> defaultValue
        else -> this.toString()
    }
}

internal fun Any?.asLong(defaultValue: Long = 0L): Long {
    // Numbers are truncated by toLong, so 3.9 gives 3. A string goes through toLongOrNull, so
    // "3.9" or "abc" gives the default.
    return when (this) {
        is Number -> this.toLong()
        is String -> this.toLongOrNull() ?: defaultValue
        else -> defaultValue
    }
}

private fun Any?.asBoolean(defaultValue: Boolean = false): Boolean {
    // Any nonzero number counts as true. Strings are trimmed and lower-cased before matching, so "
    // TRUE " is true; a string like "yes" gives the default.
    return when (this) {
        is Boolean -> this
        is Number -> this.toInt() != 0
        is String -> {
            when (this.trim().lowercase()) {
                "1", "true" -> true
                "0", "false" -> false
                else -> defaultValue
            }
        }
        else -> defaultValue
    }
}

internal fun Any?.asStringList(): List<String> {
    // Null and blank elements are dropped, and other elements use toString. A single non-blank
    // string becomes a one-element list; any other input gives an empty list.
    return when (this) {
        is List<*> -> this.mapNotNull { it?.toString()?.takeIf(String::isNotBlank) }
        is JSONArray -> buildList {
            for (index in 0 until this@asStringList.length()) {
                val value = this@asStringList.opt(index)
                value
                    ?.toString()
                    ?.takeIf { it.isNotBlank() }
                    ?.let(::add)
            }
        }
        is String -> if (this.isBlank()) emptyList() else listOf(this)
        else -> emptyList()
    }
}

/**
 * Entries that don't convert to a PersonFilterRef are skipped. Input that is neither a List nor a
 * JSONArray, even a single map, gives an empty list.
 */
internal fun Any?.toPersonFilterRefList(): List<PersonFilterRef> {
    return when (this) {
        is List<*> -> mapNotNull { it.toPersonFilterRefOrNull() }
        is JSONArray -> buildList {
            for (index in 0 until this@toPersonFilterRefList.length()) {
                this@toPersonFilterRefList.opt(index)
                    .toPersonFilterRefOrNull()
                    ?.let(::add)
            }
        }
        else -> emptyList()
    }
}

private fun Any?.toPersonFilterRefOrNull(): PersonFilterRef? {
    // A map whose name is blank or missing is dropped; a missing or non-numeric userId becomes 0.
    if (this is PersonFilterRef) return this
    val map = this.asMap() ?: return null
    val name = map["name"].asString()
    if (name.isBlank()) return null
    return PersonFilterRef(
        name = name,
        userId = map["userId"].asLong(),
    )
}

/**
 * Same conversion as the person list, for linked book references; unconvertible entries are
 * skipped.
 */
internal fun Any?.toLinkBookFilterRefList(): List<LinkBookFilterRef> {
    return when (this) {
        is List<*> -> mapNotNull { it.toLinkBookFilterRefOrNull() }
        is JSONArray -> buildList {
            for (index in 0 until this@toLinkBookFilterRefList.length()) {
                this@toLinkBookFilterRefList.opt(index)
                    .toLinkBookFilterRefOrNull()
                    ?.let(::add)
            }
        }
        else -> emptyList()
    }
}

private fun Any?.toLinkBookFilterRefOrNull(): LinkBookFilterRef? {
    // Entries with a blank name are rejected; a missing bookId becomes 0.
    if (this is LinkBookFilterRef) return this
    val map = this.asMap() ?: return null
    val name = map["name"].asString()
    if (name.isBlank()) return null
    return LinkBookFilterRef(
        bookId = map["bookId"].asLong(),
        name = name,
    )
}

internal fun Any?.toBrandFilterInfo(): BrandFilterInfo? {
    // Returns null when the input is not a model or map-like; missing fields become "".
    if (this is BrandFilterInfo) return this
    val map = this.asMap() ?: return null
    return BrandFilterInfo(
        brand = map["brand"].asString(),
        carBrandId = map["carBrandId"].asString(),
        series = map["series"].asString(),
        carSeriesId = map["carSeriesId"].asString(),
    )
}

private fun JSONObject.toMapValue(): Map<String, Any?> {
    // A LinkedHashMap keeps the order returned by keys(). JSONObject.NULL becomes a Kotlin null,
    // and nested objects and arrays are converted recursively into maps and lists.
    val result = linkedMapOf<String, Any?>()
    val iterator = keys()
    while (iterator.hasNext()) {
        val key = iterator.next()
        result[key] = when (val value = opt(key)) {
            JSONObject.NULL -> null
            is JSONObject -> value.toMapValue()
            is JSONArray -> value.toListValue()
            else -> value
        }
    }
    return result
}

private fun JSONArray.toListValue(): List<Any?> {
    // The array's length is passed as the initial capacity. Element handling matches toMapValue,
    // so nested JSON is converted all the way down.
    return buildList(this.length()) {
        for (index in 0 until this@toListValue.length()) {
            add(
                when (val value = opt(index)) {
                    JSONObject.NULL -> null
                    is JSONObject -> value.toMapValue()
                    is JSONArray -> value.toListValue()
                    else -> value
                },
            )
        }
    }
}

/**
 * Reads the State's current value at call time, so the returned callback is whichever one is
 * stored then.
 */
private fun currentOnOpenDetail(onOpenDetail: State<((String, Map<String, Any?>) -> Unit)>): (String, Map<String, Any?>) -> Unit = onOpenDetail.value

private fun isShowResourcePicker(showResourcePicker: State<Boolean>): Boolean = showResourcePicker.value

/**
 * The setters from here on write straight to the state holder they are given; any reader of that
 * state sees the new value.
 */
private fun setStockList(stockList: MutableState<List<Bill>>, value: List<Bill>) {
    stockList.value = value
}

private fun setStatSummary(statSummary: MutableState<StockComponentsStatStatisticsSummaryData?>, value: StockComponentsStatStatisticsSummaryData?) {
    statSummary.value = value
}

private fun setEditCondition(editCondition: MutableState<StockStatCondition?>, value: StockStatCondition?) {
    editCondition.value = value
}

private fun setEditOrderParams(editOrderParams: MutableState<StockStatQueryParams?>, value: StockStatQueryParams?) {
    editOrderParams.value = value
}

/**
 * Unlike the neighbouring setters, this one is public, so code outside this file can set the
 * scroll index.
 */
fun setScopeScrollIndex(scopeScrollIndex: MutableState<String?>, value: String?) {
    scopeScrollIndex.value = value
}

private fun setScopeScrollOffset(scopeScrollOffset: MutableIntState, value: Int) {
    scopeScrollOffset.intValue = value
}

private fun setReportDetailBackScopeScrollIndex(reportDetailBackScopeScrollIndex: MutableState<String?>, value: String?) {
    reportDetailBackScopeScrollIndex.value = value
}

private fun setReportDetailBackPendingScopeScrollIndex(reportDetailBackPendingScopeScrollIndex: MutableState<String?>, value: String?) {
    reportDetailBackPendingScopeScrollIndex.value = value
}

private fun setReportDetailBackPendingScrollKey(reportDetailBackPendingScrollKey: MutableState<String?>, value: String?) {
    reportDetailBackPendingScrollKey.value = value
}

private fun setReportDetailBackPendingScrollOffset(reportDetailBackPendingScrollOffset: MutableIntState, value: Int) {
    reportDetailBackPendingScrollOffset.intValue = value
}

/**
 * Returns the flag's value at the moment of the call.
 */
private fun isConfirmingDelete(confirmingDelete: State<Boolean>): Boolean = confirmingDelete.value
