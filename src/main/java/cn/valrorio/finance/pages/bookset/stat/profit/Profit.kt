/*
 * Shows a profit statement for the current book set, by month or by quarter. StatProfitPage owns
 * all the state. It resolves the book set id, fetches the year-months that have vouchers, picks a
 * starting period, then posts a profit query and passes the rows to ProfitContent for rendering.
 * The type button and the LabelPicker each rebuild ProfitParam and launch loadList again, and a
 * query token lets only the newest request update the list and the loading flags. The helpers at
 * the end group year-month strings into picker options, format period labels and coerce loosely
 * typed JSON values into maps, lists, strings and numbers.
 */
package cn.valrorio.finance.pages.bookset.stat.profit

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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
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
import cn.valrorio.finance.pages.bookset.stat.components.BooksetStatEmptyState
import cn.valrorio.finance.pages.bookset.stat.profit.components.item.Item
import cn.valrorio.finance.pages.bookset.stat.profit.components.item.ProfitItemData
import java.util.Calendar
import kotlin.math.ceil
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

@Composable
fun StatProfitPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {}
) {
    // Year-month strings as returned by the date endpoint, blank entries removed. Both picker
    // option builders read this list, so it must be loaded before the picker or a quarterly switch
    // can offer real periods.
    var dates by remember { mutableStateOf<List<String>>(emptyList()) }
    var profitParam by remember { mutableStateOf(ProfitParam()) }
    var profits by remember { mutableStateOf<List<ProfitItemData>>(emptyList()) }
    // Bumped after every successful load and folded into the lazy list keys, so each new result
    // set gets fresh item identities.
    var listVersion by remember { mutableIntStateOf(0) }
    var isLoading by remember { mutableStateOf(false) }
    var isRefreshing by remember { mutableStateOf(false) }
    var bsId by remember { mutableLongStateOf(booksetManagerService.getCurrentBsId()) }
    // Monotonic counter. Each loadList call takes the next value, and a call whose value is no
    // longer the latest drops its response and leaves the loading flags alone.
    var latestQueryToken by remember { mutableIntStateOf(0) }
    val logger = remember { Logger("StatProfit") }
    val coroutineScope = rememberCoroutineScope()
    val pickerController = remember { LabelPickerController() }
    val uid = remember { userService.getRuntimeUserId() }
    val configuration = LocalConfiguration.current
    // Falls back to 375 when the configuration reports a width of zero or less, so the item layout
    // never receives a non-positive width.
    val screenWidthVp = configuration.screenWidthDp.toFloat().takeIf { it > 0f } ?: 375f

    // Prefers the id held by booksetManagerService and otherwise reads "lastBooksetId" from
    // storage. A storage read that throws yields 0. Either way the result is written back into
    // bsId, so later loadList calls can skip this lookup.
    suspend fun ensureContext(): Long {
        val fromStore = booksetManagerService.getCurrentBsId()
        if (fromStore > 0L) {
            bsId = fromStore
            return fromStore
        }
        val fromStorage = runCatching { StorageUtil.getInstance().getSync("lastBooksetId", 0L).asLong() }
            .getOrDefault(0L)
        bsId = fromStorage
        return fromStorage
    }

    // Monthly queries use the single date for both ends. Quarterly queries span the first and last
    // raw months kept for the quarter. With no months, both ends fall back to the current month.
    // Example: type 1 with months ["yyyy-04","yyyy-06"] gives sdate "yyyy-04" and edate "yyyy-06".
    fun currentDateRange(param: ProfitParam): ProfitDateRange {
        val current = currentYearMonth()
        val sdate = when {
            param.type == 0 -> param.date
            param.months.isNotEmpty() -> param.months.first()
            else -> current
        }
        val edate = when {
            param.type == 0 -> param.date
            param.months.isNotEmpty() -> param.months.last()
            else -> current
        }
        return ProfitDateRange(sdate = sdate, edate = edate)
    }

    suspend fun loadList(showLoading: Boolean) {
        // Uses the cached id when it is positive and only hits the service and storage when it is
        // not.
        val targetBsId = bsId.takeIf { it > 0L } ?: ensureContext()
        // With no user or book set, no request is sent. The list is cleared and both spinner flags
        // drop. The blocking overlay has not been shown yet, so it needs no hiding here.
        if (uid <= 0L || targetBsId <= 0L) {
            isLoading = false
            isRefreshing = false
            profits = emptyList()
            return
        }
        // 旧的列表请求完成时不能覆盖新日期或类型的查询结果，token 用来丢弃过期请求。
        val queryToken = latestQueryToken + 1
        latestQueryToken = queryToken
        if (showLoading) {
            Uni.showLoading()
        }
        isLoading = true
        // The range is taken from profitParam at call time, so callers must assign the new
        // ProfitParam before launching this.
        val range = currentDateRange(profitParam)
        try {
            val response = withContext(Dispatchers.IO) {
                httpManager.post<Map<String, Any?>>(
                    "finance/stat/profit/query",
                    mapOf(
                        "uid" to uid,
                        "bsId" to targetBsId,
                        "type" to profitParam.type,
                        "sdate" to range.sdate,
                        "edate" to range.edate
                    )
                )
            }
            // A newer query started while this one was in flight, so its result is discarded. The
            // finally block still runs but skips flag resets because the token check fails there
            // too.
            if (queryToken != latestQueryToken) return
            if (response.responseCode() == 200) {
                val data = response["data"].asMap()
                // Rows that are not maps or JSON-object strings are dropped rather than failing
                // the whole list.
                profits = data?.get("profits").asList()
                    .mapNotNull { it.asMap()?.toProfitItemData() }
                listVersion += 1
            } else {
                Uni.showToast(response["msg"].asString("加载失败"))
            }
        } catch (err: CancellationException) {
            // Cancellation is rethrown so the composition scope can stop the coroutine. It is not
            // reported as a network error.
            throw err
        } catch (err: Exception) {
            // Errors from superseded requests are swallowed so the user sees no toast for a query
            // they have already replaced.
            if (queryToken == latestQueryToken) {
                logger.error("[StatProfit] getList failed", err.message ?: err)
                Uni.showToast("网络异常，请稍后再试")
            }
        } finally {
            // Only the latest request clears the overlay and flags. Otherwise a slow stale
            // response would hide the spinner of a request still running.
            if (queryToken == latestQueryToken) {
                if (showLoading) {
                    Uni.hideLoading()
                }
                isLoading = false
                isRefreshing = false
            }
        }
    }

    // Always re-resolves the book set id, then fetches the available year-months. On success it
    // runs afterLoad before loadList, so the callback can set the starting period that the first
    // profit query will use.
    suspend fun loadDates(afterLoad: (() -> Unit)? = null) {
        val targetBsId = ensureContext()
        if (uid <= 0L || targetBsId <= 0L) return
        isLoading = true
        Uni.showLoading()
        try {
            val response = withContext(Dispatchers.IO) {
                httpManager.post<Map<String, Any?>>(
                    "finance/voucher/date/get",
                    mapOf(
                        "uid" to uid,
                        "bsId" to targetBsId
                    )
                )
            }
            // The dates overlay is hidden before loadList runs, and loadList is called without its
            // own overlay, so only one blocking loader shows at a time. isLoading stays true until
            // loadList clears it.
            Uni.hideLoading()
            // A non-200 reply leaves dates unchanged and loads no profits.
            if (response.responseCode() != 200) {
                isLoading = false
                return
            }

            val data = response["data"].asMap()
            dates = data?.get("dates").asStringList().filter { it.isNotBlank() }
            afterLoad?.invoke()
            loadList(showLoading = false)
        } catch (err: CancellationException) {
            Uni.hideLoading()
            throw err
        } catch (err: Exception) {
            logger.error("[StatProfit] getDate failed", err.message ?: err)
            Uni.hideLoading()
            isLoading = false
            Uni.showToast("网络异常，请稍后再试")
        }
    }

    // Runs again whenever params changes. It first resets to a monthly query on the current month,
    // then moves to the last entry of the loaded dates. It stays on the current month only when no
    // dates come back.
    LaunchedEffect(params) {
        profitParam = ProfitParam(type = 0, date = currentYearMonth(), months = emptyList())
        ensureContext()
        loadDates {
            val firstDate = dates.lastOrNull().orEmpty()
            if (firstDate.isNotBlank()) {
                profitParam = profitParam.copy(date = firstDate, months = emptyList())
            }
        }
    }

    fun switchType() {
        // Toggles between 0 (monthly) and 1 (quarterly). Switching to monthly always lands on the
        // current month and ignores the loaded dates.
        val targetType = if (profitParam.type == 1) 0 else 1
        val current = currentYearMonth()
        if (targetType == 0) {
            profitParam = profitParam.copy(type = 0, date = current, months = emptyList())
            coroutineScope.launch { loadList(showLoading = true) }
            return
        }

        val options = dates.toProfitDateOptions(targetType)
        // Looks for the quarter whose raw months include the current year-month. Failing that, it
        // takes the first quarter of the first year option, which is the last year seen in dates
        // because the options are reversed.
        val pair = options.firstNotNullOfOrNull { parent ->
            parent.children?.firstOrNull { child -> child.dates?.contains(current) == true }?.let { parent to it }
        } ?: options.firstOrNull()?.let { parent -> parent.children?.firstOrNull()?.let { parent to it } }
        // A found quarter sets date to "year-quarter", for example "yyyy-2", and copies its raw
        // months for the range. With no options at all, the date comes from toQuarterDate and
        // months stays empty, so currentDateRange queries only the current month.
        val nextDate = pair?.let { (parent, child) ->
            profitParam.copy(type = 1, date = "${parent.value}-${child.value}", months = child.dates.orEmpty())
        } ?: profitParam.copy(type = 1, date = current.toQuarterDate(), months = emptyList())
        profitParam = nextDate
        coroutineScope.launch { loadList(showLoading = true) }
    }

    fun openDatePicker() {
        Uni.hideKeyboard()
        val options = dates.toProfitDateOptions(profitParam.type)
        // With no loaded dates there is nothing to choose, so the picker does not open.
        if (options.isEmpty()) return
        val pickerOptions = options.map { it.toPickerItem() }
        // Preselects the column entries that match the current date, so the picker opens on the
        // active period.
        val indexes = profitParam.resolvePickerIndexes(options)
        pickerController.open(
            LabelPickerOptions(
                data = pickerOptions,
                value = indexes,
                onConfirm = { result ->
                    Uni.hideKeyboard()
                    val picked = result.toPickedDate(options) ?: return@LabelPickerOptions
                    val nextDate = "${picked.yearText}-${picked.monthNum.padMonth()}"
                    profitParam = profitParam.copy(
                        date = nextDate,
                        months = if (profitParam.type == 1) picked.months else emptyList()
                    )
                    coroutineScope.launch {
                        // The period label and profitParam are already updated when this runs, so
                        // the query uses the picked range.
                        loadList(showLoading = true)
                    }
                }
            )
        )
    }

    // Ignores pulls while a refresh is running. isRefreshing is cleared by loadList when its
    // request is the latest, or on its early return.
    fun refreshList() {
        if (isRefreshing) return
        isRefreshing = true
        coroutineScope.launch {
            loadList(showLoading = false)
        }
    }

    ProfitContent(
        profitParam = profitParam,
        profits = profits,
        listVersion = listVersion,
        isLoading = isLoading,
        isRefreshing = isRefreshing,
        screenWidthVp = screenWidthVp,
        onBack = onBack,
        onTypeClick = ::switchType,
        onDateClick = ::openDatePicker,
        onRefresh = ::refreshList
    )
    LabelPicker(controller = pickerController)
}

@Composable
private fun ProfitContent(
    profitParam: ProfitParam,
    profits: List<ProfitItemData>,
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
            .background(colorResource(R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        NavBar(title = "利润表", onBackClick = onBack)
        ProfitHeader(
            profitParam = profitParam,
            onTypeClick = onTypeClick,
            onDateClick = onDateClick
        )
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .background(colorResource(R.color.color_F0F0F0)),
            contentAlignment = Alignment.TopStart
        ) {
            // The empty state replaces the Refresher entirely, so pull-to-refresh is only
            // available once at least one row has loaded.
            if (profits.isEmpty()) {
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
                        // The index keeps keys unique when titles repeat. listVersion changes
                        // every key after each load, so rows are recreated instead of reused.
                        itemsIndexed(
                            profits,
                            key = { index, item -> "${item.title}_${index}_$listVersion" }
                        ) { index, _ ->
                            Item(profits[index], screenWidthVp = screenWidthVp)
                        }
                        item(content = `ComposableSingletons$ProfitKt`.loadMoreFooter)
                    }
                }
            }
        }
    }
}

@Composable
private fun ProfitHeader(
    profitParam: ProfitParam,
    onTypeClick: () -> Unit,
    onDateClick: () -> Unit
) {
    // The weights 49, 29 and 22 add up to 100, so the left controls and the two amount columns
    // take fixed shares of the row width.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(45.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // 左侧为报表类型和期间两个选择按钮，右侧为两列金额标题。
        Row(
            modifier = Modifier
                .weight(49f)
                .height(30.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The label reflects profitParam.type, so it flips as soon as switchType assigns the
            // new param, before the reload finishes.
            HeaderButton(
                text = if (profitParam.type == 0) "月报" else "季报",
                modifier = Modifier.width(60.dp),
                textFontSize = 13f,
                isLeftEdge = true,
                onClick = onTypeClick
            )
            HeaderButton(
                text = profitParam.toDateText(),
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 2.dp),
                textFontSize = profitParam.dateFontSize(),
                onClick = onDateClick
            )
        }
        HeaderAmountTitle(text = "本年累计金额", modifier = Modifier.weight(29f))
        HeaderAmountTitle(text = "本期金额", modifier = Modifier.weight(22f))
    }
}

// 带下拉箭头的表头按钮，isLeftEdge 决定按压效果的位置、分隔边和圆角。
@Composable
private fun HeaderButton(
    text: String,
    modifier: Modifier = Modifier,
    textFontSize: Float,
    isLeftEdge: Boolean = false,
    onClick: () -> Unit
) {
    Row(
        modifier = modifier
            .height(30.dp)
            .pressEffectClickable(
                position = if (isLeftEdge) PressPosition.Left else PressPosition.Normal,
                tightSides = if (isLeftEdge) setOf(PressSide.Right) else setOf(PressSide.Left, PressSide.Right),
                edgeContentInset = if (isLeftEdge) 10f.dp else 0.dp,
                onClick = onClick
            ),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight with fill = false lets the text shrink and ellipsize only when space runs short,
        // keeping the arrow right after the text.
        Text(
            text = text,
            modifier = Modifier.weight(1f, fill = false),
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
            contentScale = ContentScale.Fit
        )
    }
}

// 利润表右侧金额列标题，右对齐并保留 15dp 右边距。
@Composable
private fun HeaderAmountTitle(text: String, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier
            .height(22.5.dp)
            .padding(end = 15.dp),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = text,
            modifier = Modifier.fillMaxWidth(),
            color = colorResource(R.color.color_000000),
            fontSize = displayService.getFontSize(14f).sp,
            textAlign = TextAlign.End,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}

@Composable
private fun EmptyState(isLoading: Boolean) {
    BooksetStatEmptyState(isLoading = isLoading)
}

/**
 * Splits "year-period" and returns an empty label if either part is missing. Monthly keeps the
 * period text as stored, so "yyyy-05" gives "yyyy年第05期". Quarterly parses the period as a number,
 * so "yyyy-02" gives "yyyy年2季度".
 */
private fun ProfitParam.toDateText(): String {
    val parts = date.split("-")
    val year = parts.getOrNull(0) ?: ""
    val period = parts.getOrNull(1) ?: ""
    if (year.isBlank() || period.isBlank()) return ""
    if (type == 0) {
        return "${year}年第${period}期"
    }
    return "${year}年${period.toIntOrNull() ?: 0}季度"
}

/**
 * Drops the font one step for labels of ten or more characters. A four-digit-year monthly label
 * such as "yyyy年第05期" has nine and keeps 13.
 */
private fun ProfitParam.dateFontSize(): Float {
    if (toDateText().length >= 10) {
        return 12f
    }
    return 13f
}

// 根据当前日期找出选择器中年份与期间的初始下标。
private fun ProfitParam.resolvePickerIndexes(options: List<ProfitDateOption>): List<Int> {
    // The year and child loops do not stop early, so a later match overwrites an earlier one. If
    // nothing matches, both indexes stay 0, which is the first entry. The child index is only
    // updated inside a matching year.
    if (options.isEmpty()) return listOf(0, 0)
    val parts = date.split("-")
    val year = parts.getOrNull(0) ?: ""
    val period = parts.getOrNull(1) ?: ""
    var yearIndex = 0
    var childIndex = 0
    options.forEachIndexed { index, option ->
        if (option.value == year) {
            option.children.forEachIndexed { index2, child ->
                if (child.value.isSamePickerValue(period)) {
                    childIndex = index2
                }
            }
            yearIndex = index
        }
    }
    return listOf(yearIndex, childIndex)
}

/**
 * Type 0 gives one child per month. Any other type gives one child per quarter.
 */
private fun List<String>.toProfitDateOptions(type: Int): List<ProfitDateOption> {
    if (type == 0) {
        return toMonthDateOptions()
    }
    return toQuarterDateOptions()
}

// 按年份分组出月份期数，年份倒序展示。
private fun List<String>.toMonthDateOptions(): List<ProfitDateOption> {
    // LinkedHashMap keeps years in first-seen order and months in input order. Only the year order
    // is reversed at the end. Duplicate months are added once.
    val grouped = LinkedHashMap<String, MutableList<Int>>()
    for (date in this) {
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
        ProfitDateOption(
            "${year}年",
            year,
            children = months.map { month -> ProfitDateOption("${month}期", month.toString()) }
        )
    }.asReversed()
}

// 按年份和季度分组，每个季度保留所含的原始年月，年份倒序展示。
private fun List<String>.toQuarterDateOptions(): List<ProfitDateOption> {
    val grouped = LinkedHashMap<String, LinkedHashMap<String, MutableList<String>>>()
    for (date in this) {
        val parts = date.split("-")
        val year = parts.getOrNull(0) ?: ""
        val month = parts.getOrNull(1)?.toIntOrNull()
        if (year.isNotBlank() && month != null && month > 0) {
            // Months 1–3 map to quarter 1 and 4–6 to quarter 2, and so on. For example month 5
            // gives ceil(1.67) = 2.
            val quarter = ceil(month / 3.0).toInt().toString()
            // The raw date string is stored, not the parsed month, so currentDateRange later sends
            // the original text. Duplicate months are kept.
            grouped.getOrPut(year) { LinkedHashMap() }.getOrPut(quarter) { mutableListOf() }.add(date)
        }
    }
    return grouped.map { (year, quarters) ->
        ProfitDateOption(
            "${year}年",
            year,
            children = quarters.map { (quarter, months) -> ProfitDateOption("${quarter}季度", quarter, months) }
        )
    }.asReversed()
}

// 优先按选中下标取值，下标无效时再按选中的文本匹配。
private fun PickerResult.toPickedDate(options: List<ProfitDateOption>): ProfitPickedDate? {
    val yearIndex = index.getOrElse(0) { 0 }
    val childIndex = index.getOrElse(1) { 0 }
    val parent = options.getOrNull(yearIndex)
    val child = parent?.children?.getOrNull(childIndex)
    // The index path only succeeds when the child value parses to a positive number. Both month
    // and quarter children satisfy this because the option builders accept only positive months.
    if (parent != null && child != null) {
        val num = child.value.toIntOrNull()
        if (parent.value.isNotBlank() && num != null && num > 0) {
            return ProfitPickedDate(parent.value, num, child.dates)
        }
    }
    // The fallback looks up raw months by matching the first text against option values and the
    // second as a number. If no option matches, the months list comes back empty.
    val yearText = value.getOrNull(0) ?: ""
    val monthNum = value.getOrNull(1)?.toIntOrNull()
    if (yearText.isBlank() || monthNum == null || monthNum <= 0) return null
    val months = options.firstOrNull { it.value == yearText }
        ?.children
        ?.firstOrNull { it.value.toIntOrNull() == monthNum }
        ?.dates
    return ProfitPickedDate(yearText, monthNum, months ?: emptyList())
}

/**
 * Plain equality is checked first. Otherwise both sides are compared as integers, so the padded
 * "02" stored after a pick matches a child value of "2".
 */
private fun String.isSamePickerValue(text: String): Boolean {
    if (this == text) return true
    return toIntOrNull() == text.toIntOrNull()
}

/**
 * A missing or non-numeric month counts as 1, and the quarter is clamped to 1..4. Example:
 * "yyyy-05" gives "yyyy-2".
 */
private fun String.toQuarterDate(): String {
    val parts = split("-")
    val year = parts.getOrNull(0) ?: ""
    val month = parts.getOrNull(1)?.toIntOrNull() ?: 1
    return "$year-${ceil(month / 3.0).toInt().coerceIn(1, 4)}"
}

/**
 * Pads single digits to two characters, so 3 gives "03" and 12 stays "12".
 */
private fun Int.padMonth(): String {
    if (this < 10) {
        return "0$this"
    }
    return toString()
}

private fun currentYearMonth(): String {
    val calendar = Calendar.getInstance()
    // Calendar.MONTH is zero-based, so one is added before padding. The fifth month yields "-05".
    return "${calendar.get(Calendar.YEAR)}-${(calendar.get(Calendar.MONTH) + 1).padMonth()}"
}

/**
 * Fields are passed by position: title, level, total and amount. A missing or blank title becomes
 * an empty string.
 */
private fun Map<String, Any?>.toProfitItemData(): ProfitItemData {
    return ProfitItemData(
        this["title"].asString(),
        this["level"].asProfitValue(),
        this["total"].asProfitValue(),
        this["amount"].asProfitValue()
    )
}

/**
 * Reads "code" first and falls back to "status". If neither holds a number, boolean or numeric
 * string, the code is 0 and the response is treated as a failure.
 */
private fun Map<String, Any?>.responseCode(): Int {
    return this["code"].asInt(this["status"].asInt())
}

/**
 * Each value is converted recursively, so nested JSON objects and arrays come back as plain maps
 * and lists.
 */
private fun JSONObject.toMap(): Map<String, Any?> {
    val map = LinkedHashMap<String, Any?>()
    val iterator = keys()
    while (iterator.hasNext()) {
        val key = iterator.next()
        map[key] = opt(key).toJsonValue()
    }
    return map
}

private fun JSONArray.toListValue(): List<Any?> {
    return (0 until length()).map { opt(it).toJsonValue() }
}

/**
 * JSONObject.NULL is mapped to Kotlin null so that the as* helpers treat it like a missing value.
 */
private fun Any?.toJsonValue(): Any? {
    if (this == null || this == JSONObject.NULL) return null
    if (this is JSONObject) {
        return toMap()
    }
    return if (this is JSONArray) toListValue() else this
}

/**
 * Keys of generic maps are stringified and their values normalized. A string is parsed as a JSON
 * object, and a parse failure yields null instead of throwing.
 */
private fun Any?.asMap(): Map<String, Any?>? {
    return when (this) {
        is Map<*, *> -> entries.associate { (key, value) -> key.toString() to value.toJsonValue() }
        is JSONObject -> toMap()
        is String -> runCatching { JSONObject(this).toMap() }.getOrNull()
        else -> null
    }
}

/**
 * Anything that is not a list or JSON array, including null, becomes an empty list, so callers can
 * chain without null checks.
 */
private fun Any?.asList(): List<Any?> {
    return when (this) {
        is List<*> -> map { it.toJsonValue() }
        is JSONArray -> toListValue()
        else -> emptyList()
    }
}

/**
 * Blank strings and non-scalar values such as maps or lists return the default. Numbers and
 * booleans use their toString form.
 */
private fun Any?.asString(defaultValue: String = ""): String {
    if (this != null && this != JSONObject.NULL) {
        if (this is String) {
            return if (isNotBlank()) this else defaultValue
        }
        if (this is Number || this is Boolean) {
            return toString()
        }
    }
    return defaultValue
}

private fun Any?.asStringList(): List<String> {
    return asList().mapNotNull { it.asString().takeIf { text -> text.isNotBlank() } }
}

/**
 * Fractional numbers are truncated by toLong, so 3.9 gives 3. Booleans map to 1 or 0, and
 * unparsable strings return the default.
 */
private fun Any?.asLong(defaultValue: Long = 0L): Long {
    return when (this) {
        is Number -> toLong()
        is String -> toLongOrNull() ?: defaultValue
        is Boolean -> if (this) 1L else 0L
        else -> defaultValue
    }
}

/**
 * Same conversions as asLong but to Int. Out-of-range longs wrap per Kotlin's toInt.
 */
private fun Any?.asInt(defaultValue: Int = 0): Int {
    return when (this) {
        is Number -> toInt()
        is String -> toIntOrNull() ?: defaultValue
        is Boolean -> if (this) 1 else 0
        else -> defaultValue
    }
}

// 金额字段保留接口原始的数字、字符串或布尔值，其余情况显示为空串。
private fun Any?.asProfitValue(): Any {
    if (this == null || this == JSONObject.NULL) return ""
    return when (this) {
        is Number -> this
        is String -> this
        is Boolean -> this
        else -> ""
    }
}
