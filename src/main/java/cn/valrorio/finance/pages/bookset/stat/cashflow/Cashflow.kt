/*
 * Shows a cash flow statement for the current bookset and lets the user switch between monthly and
 * quarterly periods and pick a period. On launch it resolves the bookset id, fetches the dates
 * that exist for the bookset, selects the latest one, then posts a query for that period's rows.
 * The rows land in Compose state, which CashflowContent renders as a pull-to-refresh list. Period
 * choices are built by grouping the fetched dates by year and then by month or quarter, and the
 * picker's indexes map back into those groups. The helpers at the end convert loosely typed JSON
 * or map responses into Kotlin values with defaults.
 */
package cn.valrorio.finance.pages.bookset.stat.cashflow

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.common.components.LabelPicker
import cn.valrorio.common.components.LabelPickerController
import cn.valrorio.common.components.LabelPickerOptions
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.PickerResult
import cn.valrorio.common.components.PressPosition
import cn.valrorio.common.components.PressSide
import cn.valrorio.common.components.Refresher
import cn.valrorio.common.components.pressEffectClickable
import cn.valrorio.common.services.booksetManagerService
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import cn.valrorio.finance.R
import cn.valrorio.finance.pages.bookset.stat.cashflow.components.item.CashflowItemData
import cn.valrorio.finance.pages.bookset.stat.cashflow.components.item.Item
import cn.valrorio.finance.pages.bookset.stat.components.BooksetStatEmptyState

import java.util.Calendar

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import kotlin.math.ceil

import org.json.JSONArray
import org.json.JSONObject

/**
 * Owns all page state and the loaders. The nested suspend functions read and write the remembered
 * states directly. The click lambdas launch loads in the composition's scope, so those loads are
 * cancelled when the page leaves composition.
 */
@Composable
fun StatCashflowPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = { }
) {
    val logger = remember { Logger("StatCashflow") }
    val scope = rememberCoroutineScope()
    val pickerController = remember { LabelPickerController() }
    // Read once and kept for the page's lifetime; a non-positive value makes both loaders return
    // early.
    val userId = remember { userService.runtimeUserId }
    // Falls back to 375 when the configuration reports a zero or negative width; the value is
    // passed down to each Item.
    val screenWidthVp = (LocalConfiguration.current.screenWidthDp.toFloat()).takeIf { it > 0f } ?: 375f

    val dates = remember { mutableStateOf(listOf<String>()) }
    val cashflowParam = remember { mutableStateOf(CashflowParam()) }
    val cashflows = remember { mutableStateOf(listOf<CashflowItemData>()) }
    // Bumped on every successful load and included in each row key.
    val listVersion = remember { mutableIntStateOf(0) }
    val isLoading = remember { mutableStateOf(false) }
    val isRefreshing = remember { mutableStateOf(false) }
    // Cached bookset id; loadList reuses it while it is positive and calls ensureContext only
    // otherwise.
    val bsId = remember { mutableLongStateOf(booksetManagerService.currentBsId) }
    // Counter of list queries; only the query holding the latest value may write results or clear
    // the loading flags.
    val latestQueryToken = remember { mutableIntStateOf(0) }

    // Takes the bookset id from the manager first, then from the stored "lastBooksetId", and
    // caches the result in bsId. A failed read or conversion yields 0, which callers treat as no
    // bookset.
    suspend fun ensureContext(): Long {
        val currentBsId = booksetManagerService.currentBsId
        if (currentBsId > 0L) {
            bsId.longValue = currentBsId
            return currentBsId
        }
        val lastBooksetId = runCatching { asLong(StorageUtil.getInstance().getSync("lastBooksetId", 0L)) }.getOrDefault(0L)
        bsId.longValue = lastBooksetId
        return lastBooksetId
    }

    // Turns the selected period into start and end months for the query. Monthly mode uses date
    // for both ends. Quarterly mode uses the first and last of the quarter's months, so months
    // ["yyyy-04","yyyy-05"] gives sdate yyyy-04 and edate yyyy-05. A quarter with no months falls
    // back to the current month for both ends.
    fun resolveDateRange(): CashflowDateRange {
        var sdate = currentYearMonth()
        var edate = currentYearMonth()
        val current = cashflowParam.value
        if (current.type == 0) {
            sdate = current.date
            edate = current.date
        } else if (current.months.isNotEmpty()) {
            sdate = current.months.first()
            edate = current.months.last()
        }
        return CashflowDateRange(sdate, edate)
    }

    suspend fun loadList(showLoading: Boolean) {
        // Called only from finally when this query is still the latest, so a newer query's spinner
        // and flags are left alone.
        fun finishLoading() {
            if (showLoading) {
                Uni.hideLoading()
            }
            isLoading.value = false
            isRefreshing.value = false
        }
        val targetBsId = bsId.longValue.takeIf { it > 0L } ?: ensureContext()
        // With nothing to query, the list is cleared and the flags are reset without taking a
        // token, so a query already in flight can still deliver its rows.
        if (userId <= 0L || targetBsId <= 0L) {
            isLoading.value = false
            isRefreshing.value = false
            cashflows.value = emptyList()
            return
        }
        // Each query takes a new token so that results of outdated queries are dropped.
        val token = latestQueryToken.intValue + 1
        latestQueryToken.intValue = token
        if (showLoading) {
            Uni.showLoading()
        }
        isLoading.value = true
        // Range and type are read from state at call time, so callers must update cashflowParam
        // before launching a load.
        val range = resolveDateRange()
        try {
            val response = withContext(Dispatchers.IO) {
                httpManager.post<Map<String, Any?>>(
                    "finance/stat/cashflow/query",
                    mapOf(
                        "uid" to userId,
                        "bsId" to targetBsId,
                        "type" to cashflowParam.value.type,
                        "sdate" to range.sdate,
                        "edate" to range.edate,
                    )
                )
            }
            // A newer query started while this one was waiting; this result is discarded, and
            // finally skips the flag reset.
            if (token != latestQueryToken.intValue) return
            if (responseCode(response) == 200) {
                // Rows come from data.cashflows; entries that are not maps are dropped.
                cashflows.value = asList((asMap(response["data"]))?.get("cashflows"))
                    .mapNotNull { row -> asMap(row)?.let { toCashflowItemData(it) } }
                listVersion.intValue += 1
            } else {
                // A blank or missing msg shows the fallback text, because asString treats a blank
                // string as absent.
                Uni.showToast(asString(response["msg"], "加载失败"))
            }
        } catch (e: CancellationException) {
            // Rethrown so the coroutine ends; finally still clears the flags if this was the
            // latest query.
            throw e
        } catch (e: Exception) {
            if (token != latestQueryToken.intValue) return
            logger.error("[StatCashflow] getList failed", e.message ?: e)
            Uni.showToast("网络异常，请稍后再试")
        } finally {
            if (token == latestQueryToken.intValue) {
                finishLoading()
            }
        }
    }

    // Fetches the bookset's dates and stores them, then runs then so the caller can choose a
    // period from the fresh dates. It then loads the list without a second loading overlay. A
    // non-200 reply stops here and no list is loaded.
    suspend fun loadDates(then: (() -> Unit)? = null) {
        val targetBsId = ensureContext()
        if (userId <= 0L || targetBsId <= 0L) return
        isLoading.value = true
        Uni.showLoading()
        try {
            val response = withContext(Dispatchers.IO) {
                httpManager.post<Map<String, Any?>>(
                    "finance/voucher/date/get",
                    mapOf(
                        "uid" to userId,
                        "bsId" to targetBsId
                    )
                )
            }
            // The overlay is hidden before parsing, so the loadList(false) that follows runs
            // without one.
            Uni.hideLoading()
            if (responseCode(response) != 200) {
                isLoading.value = false
                return
            }
            val data = asMap(response["data"])
            // Blank entries are removed both inside asStringList and here.
            dates.value = asStringList(data?.get("dates")).filter { it.isNotBlank() }
            then?.invoke()
            loadList(false)
        } catch (e: CancellationException) {
            Uni.hideLoading()
            throw e
        } catch (e: Exception) {
            logger.error("[StatCashflow] getDate failed", e.message ?: e)
            Uni.hideLoading()
            isLoading.value = false
            Uni.showToast("网络异常，请稍后再试")
        }
    }

    // Starts in monthly mode on the current month. Once the dates arrive, it switches to the last
    // date in the list if one exists, so the first query targets that month.
    suspend fun initialize() {
        cashflowParam.value = CashflowParam(0, currentYearMonth(), emptyList())
        ensureContext()
        loadDates {
            val lastDate = dates.value.lastOrNull().orEmpty()
            if (lastDate.isNotBlank()) {
                cashflowParam.value = cashflowParam.value.copy(date = lastDate, months = emptyList())
            }
        }
    }

    // Keyed on params, so the whole initialization reruns when a new params map is passed.
    LaunchedEffect(params) {
        initialize()
    }

    // Toggles between monthly (0) and quarterly (1). Switching to monthly always resets to the
    // current month. Switching to quarterly picks the quarter containing the current month, or
    // else the first quarter of the first year option; the date becomes, for example, "yyyy-2" and
    // the quarter's months feed the date range. With no dates at all, the quarter is computed from
    // the current month and months stays empty.
    val onTypeClick: () -> Unit = {
        val nextType = if (cashflowParam.value.type == 1) 0 else 1
        val nowDate = currentYearMonth()
        if (nextType == 0) {
            cashflowParam.value = cashflowParam.value.copy(type = 0, date = nowDate, months = emptyList())
            scope.launch { loadList(true) }
        } else {
            val options = toCashflowDateOptions(dates.value, nextType)
            // Prefer the quarter containing the current month, otherwise the first available quarter.
            val matched = options.firstNotNullOfOrNull { option ->
                option.children.find { it.dates.contains(nowDate) }?.let { option to it }
            } ?: options.firstOrNull()?.let { option ->
                option.children.firstOrNull()?.let { option to it }
            }
            val quarterDate = toQuarterDate(nowDate)
            cashflowParam.value = if (matched != null) {
                val (option, quarter) = matched
                cashflowParam.value.copy(type = 1, date = "${option.value}-${quarter.value}", months = quarter.dates)
            } else {
                cashflowParam.value.copy(type = 1, date = quarterDate, months = emptyList())
            }
            scope.launch { loadList(true) }
        }
    }

    // Opens the two-column picker (year, then month or quarter), preselected at the current
    // choice. Nothing opens when no dates exist for the current mode.
    val onDateClick: () -> Unit = {
        Uni.hideKeyboard()
        val options = toCashflowDateOptions(dates.value, cashflowParam.value.type)
        if (options.isNotEmpty()) {
            val pickerItems = options.map { it.toPickerItem() }
            val initialIndex = resolvePickerIndexes(cashflowParam.value, options)
            pickerController.open(
                LabelPickerOptions(
                    data = pickerItems,
                    value = initialIndex,
                    onConfirm = { result ->
                        Uni.hideKeyboard()
                        val picked = toPickedDate(result, options)
                        if (picked != null) {
                            // The period is zero-padded in both modes, so quarter 2 becomes
                            // "yyyy-02". toDateText and resolvePickerIndexes parse the period back
                            // numerically, so this still reads as quarter 2.
                            val dateText = "${picked.yearText}-${padMonth(picked.monthNum)}"
                            cashflowParam.value = cashflowParam.value.copy(
                                date = dateText,
                                months = if (cashflowParam.value.type == 1) picked.months else emptyList()
                            )
                            scope.launch { loadList(true) }
                        }
                    }
                )
            )
        }
    }

    // Ignored while a refresh is already running. isRefreshing is cleared by loadList when its
    // query finishes or when there is nothing to load.
    val onRefresh: () -> Unit = {
        if (!isRefreshing.value) {
            isRefreshing.value = true
            scope.launch { loadList(false) }
        }
    }

    CashflowContent(
        param = cashflowParam.value,
        list = cashflows.value,
        listVersion = listVersion.intValue,
        isLoading = isLoading.value,
        isRefreshing = isRefreshing.value,
        screenWidthVp = screenWidthVp,
        onBack = onBack,
        onTypeClick = onTypeClick,
        onDateClick = onDateClick,
        onRefresh = onRefresh
    )

    LabelPicker(controller = pickerController)
}

/**
 * Lays out the nav bar and the period header, then either the empty state or a pull-to-refresh
 * list of rows.
 */
@Composable
private fun CashflowContent(
    param: CashflowParam,
    list: List<CashflowItemData>,
    listVersion: Int,
    isLoading: Boolean,
    isRefreshing: Boolean,
    screenWidthVp: Float,
    onBack: () -> Unit,
    onTypeClick: () -> Unit,
    onDateClick: () -> Unit,
    onRefresh: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_FFFFFF))
    ) {
        NavBar(
            title = "现金流量表",
            onBackClick = onBack
        )
        CashflowHeader(param, onTypeClick, onDateClick)
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .background(colorResource(R.color.color_F0F0F0))
        ) {
            if (list.isEmpty()) {
                // The empty state also covers the loading phase before the first rows arrive.
                EmptyState(isLoading = isLoading)
            } else {
                Refresher(
                    refreshing = isRefreshing,
                    onRefresh = onRefresh,
                    modifier = Modifier.fillMaxSize()
                ) {
                    LazyColumn(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(colorResource(R.color.color_F0F0F0))
                    ) {
                        // Keys combine name, position and listVersion. The index keeps duplicate
                        // names unique, and listVersion changes every key after each successful
                        // load, so all rows are recreated rather than reused.
                        itemsIndexed(list, key = { index, item -> "${item.name}_${index}_$listVersion" }) { index, item ->
                            Item(item, screenWidthVp = screenWidthVp)
                        }
                        item(content = ComposableSingletonsCashflowKt.loadMoreFooter)
                    }
                }
            }
        }
    }
}

@Composable
private fun CashflowHeader(
    param: CashflowParam,
    onTypeClick: () -> Unit,
    onDateClick: () -> Unit
) {
    // The row's width is split by weight 52:25:23 between the period buttons and two right-aligned
    // amount titles.
    Row(
        modifier = Modifier.fillMaxWidth().height(45.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(
            modifier = Modifier.weight(52f).height(30.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The label is "月报" in monthly mode and "季报" in quarterly mode.
            HeaderButton(
                text = if (param.type == 0) "月报" else "季报",
                modifier = Modifier.width(60.dp),
                textFontSize = 13f,
                isLeftEdge = true,
                onClick = onTypeClick
            )
            HeaderButton(
                text = toDateText(param),
                modifier = Modifier.weight(1f).padding(start = 2.dp),
                textFontSize = dateFontSize(param),
                onClick = onDateClick
            )
        }
        HeaderAmountTitle("本年累计金额", modifier = Modifier.weight(25f))
        HeaderAmountTitle("本期金额", modifier = Modifier.weight(23f))
    }
}

/**
 * Builds a period selector button: a single-line label that ellipsizes when too long, followed by
 * a down arrow. The left-edge variant passes PressPosition.Left, tightens only the right side and
 * adds a 10dp edge inset; other buttons tighten both sides.
 */
@Composable
private fun HeaderButton(
    text: String,
    modifier: Modifier = Modifier,
    textFontSize: Float,
    isLeftEdge: Boolean = false,
    onClick: () -> Unit
) {
    Row(
        modifier = modifier.height(30.dp).pressEffectClickable(
            position = if (isLeftEdge) PressPosition.Left else PressPosition.Normal,
            tightSides = if (isLeftEdge) setOf(PressSide.Right) else setOf(PressSide.Left, PressSide.Right),
            edgeContentInset = if (isLeftEdge) 10.dp else 0.dp,
            onClick = onClick
        ),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = text,
            modifier = Modifier.weight(1f, false),
            color = colorResource(R.color.color_000000),
            fontSize = displayService.getFontSize(textFontSize).sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        Image(
            painter = painterResource(R.drawable.book_down),
            contentDescription = null,
            modifier = Modifier
                .padding(start = 2.5.dp)
                .size(width = 9.dp, height = 7.5.dp),
            contentScale = ContentScale.Fit,
        )
    }
}

@Composable
private fun HeaderAmountTitle(text: String, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier.height(22.5.dp).padding(end = 5.dp),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = text,
            modifier = Modifier.fillMaxWidth(),
            color = colorResource(R.color.color_000000),
            fontSize = displayService.getFontSize(if (text.length >= 6) 12.5f else 14f).sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            textAlign = TextAlign.End
        )
    }
}

@Composable
private fun EmptyState(isLoading: Boolean) {
    BooksetStatEmptyState(isLoading = isLoading)
}

/**
 * Formats date as the header label. In monthly mode "yyyy-03" keeps the period as written, giving
 * 第03期. In quarterly mode "yyyy-02" parses the period to an int, giving 2季度, and an unparsable
 * quarter shows 0. A date without both parts yields "".
 */
private fun toDateText(param: CashflowParam): String {
    val parts = param.date.split("-")
    if (parts.isEmpty()) {
        return ""
    }
    val year = parts.getOrNull(0) ?: ""
    val period = parts.getOrNull(1) ?: ""
    if (year.isNotBlank() && period.isNotBlank()) {
        if (param.type == 0) {
            return "${year}年第${period}期"
        }
        return "${year}年${period.toIntOrNull() ?: 0}季度"
    }
    return ""
}

/**
 * Shrinks the font once the label reaches ten characters.
 */
private fun dateFontSize(param: CashflowParam): Float {
    if (toDateText(param).length >= 10) {
        return 12f
    }
    return 13f
}

/**
 * Maps the current date onto picker column indexes. The year must equal an option's value exactly,
 * but the period is matched numerically, so "03" finds child "3". An unknown year gives [0, 0]; a
 * known year with an unknown period keeps period index 0.
 */
private fun resolvePickerIndexes(param: CashflowParam, options: List<CashflowDateOption>): List<Int> {
    if (options.isEmpty()) {
        return listOf(0, 0)
    }
    val parts = param.date.split("-")
    val year = parts.getOrNull(0) ?: ""
    val period = parts.getOrNull(1) ?: ""
    var yearIndex = 0
    var periodIndex = 0
    options.forEachIndexed { index, option ->
        if (option.value == year) {
            option.children.forEachIndexed { childIndex, child ->
                if (isSamePickerValue(child.value, period)) {
                    periodIndex = childIndex
                }
            }
            yearIndex = index
        }
    }
    return listOf(yearIndex, periodIndex)
}

/**
 * Type 0 builds month options; any other type builds quarter options.
 */
private fun toCashflowDateOptions(dates: List<String>, type: Int): List<CashflowDateOption> {
    if (type == 0) {
        return toMonthDateOptions(dates)
    }
    return toQuarterDateOptions(dates)
}

/**
 * Groups "year-month" strings by year in first-seen order. It skips duplicates and entries without
 * a positive numeric month. Each year option's value is the bare year, and its children's values
 * are unpadded months, so "yyyy-03" gives child value "3". The year list is reversed, so years
 * come out in reverse order of first appearance.
 */
private fun toMonthDateOptions(dates: List<String>): List<CashflowDateOption> {
    val grouped = LinkedHashMap<String, MutableList<Int>>()
    for (date in dates) {
        val parts = date.split("-")
        val year = parts.getOrNull(0) ?: ""
        val month = parts.getOrNull(1)?.toIntOrNull()
        if (year.isNotBlank() && month != null && month > 0) {
            val months = grouped.getOrPut(year) { mutableListOf() }
            if (!months.contains(month)) {
                months.add(month)
            }
        }
    }
    return grouped.map { (year, months) ->
        CashflowDateOption(
            "${year}年",
            year,
            children = months.map { month -> CashflowDateOption("${month}期", month.toString()) }
        )
    }.asReversed()
}

/**
 * Uses the same grouping, but the children are quarters. Each quarter keeps the original date
 * strings of its months as dates, and these later become the query range.
 */
private fun toQuarterDateOptions(dates: List<String>): List<CashflowDateOption> {
    val grouped = LinkedHashMap<String, LinkedHashMap<String, MutableList<String>>>()
    for (date in dates) {
        val parts = date.split("-")
        val year = parts.getOrNull(0) ?: ""
        val month = parts.getOrNull(1)?.toIntOrNull()
        if (year.isNotBlank() && month != null && month > 0) {
            // Months 1-3 fall into quarter 1, 4-6 into quarter 2, and so on.
            val quarter = ceil(month / 3.0).toInt().toString()
            grouped.getOrPut(year) { LinkedHashMap() }.getOrPut(quarter) { mutableListOf() }.add(date)
        }
    }
    return grouped.map { (year, quarters) ->
        CashflowDateOption(
            "${year}年",
            year,
            children = quarters.map { (quarter, months) -> CashflowDateOption("${quarter}季度", quarter, dates = months) }
        )
    }.asReversed()
}

/**
 * Resolves the picker result into year, period number and the quarter's months. The indexes are
 * tried first, and a period that is not a positive int rejects that path. The fallback reads the
 * picked texts and looks up months by year value and numeric period, using an empty list when none
 * match. The result is null when neither path yields a positive period.
 */
private fun toPickedDate(result: PickerResult, options: List<CashflowDateOption>): CashflowPickedDate? {
    val yearIndex = result.index.getOrElse(0) { 0 }
    val periodIndex = result.index.getOrElse(1) { 0 }
    val yearOption = options.getOrNull(yearIndex)
    val periodOption = yearOption?.children?.getOrNull(periodIndex)
    if (yearOption != null && periodOption != null) {
        val period = periodOption.value.toIntOrNull()
        if (yearOption.value.isNotBlank() && period != null && period > 0) {
            return CashflowPickedDate(yearOption.value, period, periodOption.dates)
        }
    }
    // Fall back to the picked texts when the indexes don't resolve to an option.
    val yearText = result.value.getOrNull(0) ?: ""
    val period = result.value.getOrNull(1)?.toIntOrNull()
    if (yearText.isNotBlank() && period != null && period > 0) {
        val months = options.find { it.value == yearText }
            ?.children
            ?.find { it.value.toIntOrNull() == period }
            ?.dates
        return CashflowPickedDate(yearText, period, months ?: emptyList())
    }
    return null
}

/**
 * Treats equal numbers as equal, so "3" and "03" match.
 */
private fun isSamePickerValue(value: String, text: String): Boolean {
    if (value == text) {
        return true
    }
    return value.toIntOrNull() == text.toIntOrNull()
}

/**
 * Converts "yyyy-MM" to "yyyy-Q"; for example, month 11 gives ceil(3.67) = 4. A missing or
 * unparsable month counts as 1, and the quarter is clamped to 1 through 4.
 */
private fun toQuarterDate(date: String): String {
    val parts = date.split("-")
    val year = parts.getOrNull(0) ?: ""
    val month = parts.getOrNull(1)?.toIntOrNull() ?: 1
    return "$year-${ceil(month / 3.0).toInt().coerceIn(1, 4)}"
}

/**
 * Pads single digits, so 3 gives "03" while 12 stays "12".
 */
private fun padMonth(month: Int): String {
    if (month < 10) {
        return "0$month"
    }
    return month.toString()
}

/**
 * Calendar.MONTH is zero-based, hence the +1. The result is "yyyy-MM" in the default time zone.
 */
private fun currentYearMonth(): String {
    val calendar = Calendar.getInstance()
    return "${calendar.get(Calendar.YEAR)}-${padMonth(calendar.get(Calendar.MONTH) + 1)}"
}

/**
 * Converts one response row. A missing name becomes "", while level, total and amount keep their
 * raw numeric, string or boolean value.
 */
private fun toCashflowItemData(map: Map<String, Any?>): CashflowItemData {
    return CashflowItemData(
        asString(map["name"]),
        asCashflowValue(map["level"]),
        asCashflowValue(map["total"]),
        asCashflowValue(map["amount"])
    )
}

/**
 * Reads code, then falls back to status and then to 0, so a reply with neither field never counts
 * as 200.
 */
private fun responseCode(map: Map<String, Any?>): Int {
    return asInt(map["code"], asInt(map["status"]))
}

/**
 * Recursively converts an org.json object into a LinkedHashMap, keeping the order returned by
 * keys().
 */
private fun toMap(json: JSONObject): Map<String, Any?> {
    val map = LinkedHashMap<String, Any?>()
    val keys = json.keys()
    while (keys.hasNext()) {
        val key = keys.next()
        map[key] = toJsonValue(json.opt(key))
    }
    return map
}

private fun toListValue(array: JSONArray): List<Any?> {
    return (0 until array.length()).map { toJsonValue(array.opt(it)) }
}

/**
 * Shared by the converters: maps JSONObject.NULL to null and unwraps nested JSONObject and
 * JSONArray values into maps and lists. Any other value passes through unchanged.
 */
private fun toJsonValue(value: Any?): Any? {
    if (value == null || value == JSONObject.NULL) {
        return null
    }
    return when (value) {
        is JSONObject -> toMap(value)
        is JSONArray -> toListValue(value)
        else -> value
    }
}

/**
 * Accepts a Map with its keys turned into strings, a JSONObject, or a JSON string. An unparsable
 * string or any other type gives null.
 */
private fun asMap(value: Any?): Map<String, Any?>? {
    return when (value) {
        is Map<*, *> -> value.entries.associate { it.key.toString() to toJsonValue(it.value) }
        is JSONObject -> toMap(value)
        is String -> runCatching { toMap(JSONObject(value)) }.getOrNull()
        else -> null
    }
}

/**
 * Non-list input gives an empty list, so a missing cashflows field yields no rows.
 */
private fun asList(value: Any?): List<Any?> {
    return when (value) {
        is List<*> -> value.map { toJsonValue(it) }
        is JSONArray -> toListValue(value)
        else -> emptyList()
    }
}

/**
 * Only strings, numbers and booleans are converted; blank strings, null and other types return
 * defaultValue.
 */
private fun asString(value: Any?, defaultValue: String = ""): String {
    if (value != null && value != JSONObject.NULL) {
        if (value is String) {
            return value.ifBlank { defaultValue }
        }
        if (value is Number || value is Boolean) {
            return value.toString()
        }
    }
    return defaultValue
}

private fun asStringList(value: Any?): List<String> {
    return asList(value).mapNotNull { item -> asString(item).takeIf { it.isNotBlank() } }
}

/**
 * Numbers are truncated, numeric strings are parsed and booleans become 1 or 0; anything else
 * returns defaultValue.
 */
private fun asLong(value: Any?, defaultValue: Long = 0L): Long {
    return when (value) {
        is Number -> value.toLong()
        is String -> value.toLongOrNull() ?: defaultValue
        is Boolean -> if (value) 1L else 0L
        else -> defaultValue
    }
}

/**
 * Does the same conversion as asLong but to Int, so Long and Double values are narrowed by toInt.
 */
private fun asInt(value: Any?, defaultValue: Int = 0): Int {
    return when (value) {
        is Number -> value.toInt()
        is String -> value.toIntOrNull() ?: defaultValue
        is Boolean -> if (value) 1 else 0
        else -> defaultValue
    }
}

/**
 * Null and unsupported types become "", so every field passed to CashflowItemData is non-null.
 */
private fun asCashflowValue(value: Any?): Any {
    if (value == null || value == JSONObject.NULL) {
        return ""
    }
    return when (value) {
        is Number -> value
        is String -> value
        is Boolean -> value
        else -> ""
    }
}
