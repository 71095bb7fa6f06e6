/*
 * Renders a statistics screen for the current bookset: a header with a selectable period and two
 * amount column titles, then five item sections in one scrolling list. The page composable keeps
 * all state in remembered holders and hands them to top-level suspend functions. On entry,
 * initialize resolves the bookset id, fetches the available periods, selects the last one and then
 * queries the rows. Picking a period or pulling to refresh reruns only the row query. Response
 * maps are normalized by the JSON helpers at the end, turned into nodes, and split into sections
 * by title markers.
 */
package cn.valrorio.finance.pages.bookset.stat.liabilities

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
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
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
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
import cn.valrorio.common.components.LabelPickerController
import cn.valrorio.common.components.LabelPicker
import cn.valrorio.common.components.LabelPickerOptions
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.PickerResult
import cn.valrorio.common.components.pressEffectClickable
import cn.valrorio.common.components.PressPosition
import cn.valrorio.common.components.PressSide
import cn.valrorio.common.components.Refresher
import cn.valrorio.common.services.booksetManagerService
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import cn.valrorio.finance.R
import cn.valrorio.finance.pages.bookset.stat.components.BooksetStatEmptyState
import cn.valrorio.finance.pages.bookset.stat.liabilities.components.item.Item
import cn.valrorio.finance.pages.bookset.stat.liabilities.components.item.LiabilitiesItemData
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.util.Calendar

@Composable
fun StatLiabilitiesPage(params: Map<String, Any> = emptyMap(), onBack: () -> Unit = {}) {
    // Every holder below is remembered, so it survives recomposition. The same holder objects are
    // passed by reference into the suspend helpers, which write results back into them.
    val logger = remember { Logger("StatLiabilities") }
    val scope = rememberCoroutineScope()
    val pickerController = remember { LabelPickerController() }
    // The user id is read once per composition entry; a later change in the user service is not
    // picked up here.
    val userId = remember { userService.getRuntimeUserId() }
    val liabilitiesState = remember { mutableStateOf(LiabilitiesParam()) }
    val sectionState = remember { mutableStateOf(LiabilitiesSections()) }
    val isLoading = remember { mutableStateOf(false) }
    val isRefreshing = remember { mutableStateOf(false) }
    // Seeded from the active bookset, then overwritten by ensureContext whenever dates or rows are
    // loaded.
    val bsId = remember { mutableLongStateOf(booksetManagerService.getCurrentBsId()) }
    val dates = remember { mutableStateOf<List<String>>(listOf()) }
    // Falls back to 375 when the configuration reports a width of zero or less, so items always
    // get a positive width to lay out against.
    val screenWidth = LocalConfiguration.current.screenWidthDp.toFloat().takeIf { it > 0f } ?: 375f

    // Keyed on params, so the whole load sequence runs again only when a different params map is
    // supplied.
    LaunchedEffect(params) {
        initialize(liabilitiesState, bsId, dates, userId, logger, isLoading, isRefreshing, sectionState)
    }

    val param = liabilitiesState.value
    val sections = sectionState.value
    // State values are read here, not inside the lambdas, so this composable recomposes whenever
    // loading, refreshing, the period or the sections change.
    LiabilitiesContent(liabilitiesParam = param, sections = sections, isLoading = isLoading.value, isRefreshing = isRefreshing.value, screenWidthVp = screenWidth, onBack = onBack, onDateClick = {
        openDatePicker(scope, pickerController, isLoading, dates, bsId, liabilitiesState, userId, logger, isRefreshing, sectionState)
    }, onRefresh = {
        refreshList(scope, isRefreshing, userId, logger, bsId, isLoading, sectionState, liabilitiesState)
    })
    // The picker is composed after the content, and openDatePicker drives it through the shared
    // controller.
    LabelPicker(pickerController)
}

@Composable
private fun LiabilitiesContent(liabilitiesParam: LiabilitiesParam, sections: LiabilitiesSections, isLoading: Boolean, isRefreshing: Boolean, screenWidthVp: Float, onBack: () -> Unit, onDateClick: () -> Unit, onRefresh: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(id = R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        NavBar(title = "资产负债表", onBackClick = onBack)
        LiabilitiesHeader(liabilitiesParam, onDateClick)
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .background(colorResource(id = R.color.color_F0F0F0))
        ) {
            // While the sections report empty, the refresher is not composed at all, so
            // pull-to-refresh only becomes available after a query has produced rows.
            if (sections.isEmpty) {
                EmptyState(isLoading)
            } else {
                Refresher(
                    refreshing = isRefreshing,
                    onRefresh = onRefresh,
                    modifier = Modifier.fillMaxSize()
                ) {
                    LazyColumn(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(colorResource(id = R.color.color_F0F0F0))
                    ) {
                        // The section keys double as key prefixes, which keeps item keys unique
                        // across all five sections inside the one LazyColumn.
                        liabilitiesSection(sections.assetFllow, screenWidthVp, "assetFllow")
                        separator()
                        liabilitiesSection(sections.assetFllowNot, screenWidthVp, "assetFllowNot")
                        separator()
                        liabilitiesSection(sections.debtFllow, screenWidthVp, "debtFllow")
                        separator()
                        liabilitiesSection(sections.debtFllowNot, screenWidthVp, "debtFllowNot")
                        separator()
                        liabilitiesSection(sections.owner, screenWidthVp, "owner")
                        // Bottom spacer, the same 16dp gap the separators use, so the last section
                        // does not end flush with the list edge.
                        item {
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(16.dp)
                                    .background(colorResource(id = R.color.color_F0F0F0))
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Adds one lazy item per entry. The key joins the section prefix, the item title and the position,
 * so two rows with the same title, either in one section or in different sections, still get
 * distinct keys; LazyColumn rejects duplicate keys.
 */
private fun LazyListScope.liabilitiesSection(items: List<LiabilitiesItemData>, screenWidthVp: Float, sectionKey: String) {
    items(
        count = items.size,
        key = { index ->
            val item = items[index]
            "${sectionKey}_${item.title}_$index"
        }
    ) { index ->
        val item = items[index]
        Item(item, screenWidthVp)
    }
}

/**
 * A 16dp band in the list background colour, placed between sections.
 */
private fun LazyListScope.separator() {
    item {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(16.dp)
                .background(colorResource(id = R.color.color_F0F0F0))
        )
    }
}

@Composable
private fun LiabilitiesHeader(liabilitiesParam: LiabilitiesParam, onDateClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(45.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Takes all width left over by the two fixed 100dp amount titles, so long period text is
        // ellipsized rather than pushing the titles off screen.
        Row(
            modifier = Modifier
                .weight(1f)
                .height(30.dp)
                .pressEffectClickable(
                    PressPosition.Left,
                    setOf(PressSide.Right),
                    10.dp,
                    onClick = onDateClick
                ),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The period shows as an empty string until the date holds both a year and a month
            // part.
            Text(
                text = liabilitiesParam.date.toPeriodText(),
                color = colorResource(id = R.color.color_000000),
                fontSize = displayService.getFontSize(14f).sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Image(
                painter = painterResource(id = R.drawable.book_down),
                contentDescription = null,
                contentScale = ContentScale.Fit,
                modifier = Modifier
                    .padding(start = 2.5.dp)
                    .size(9.dp, 7.5.dp)
            )
        }
        HeaderAmountTitle("期末余额")
        HeaderAmountTitle("年初余额")
    }
}

@Composable
private fun HeaderAmountTitle(text: String) {
    // The fixed 100dp width with 15dp end padding makes both titles right-align at predictable
    // positions.
    Row(
        modifier = Modifier
            .width(100.dp)
            .height(22.5.dp)
            .padding(end = 15.dp),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = text,
            modifier = Modifier.fillMaxWidth(),
            color = colorResource(id = R.color.color_000000),
            fontSize = displayService.getFontSize(14f).sp,
            textAlign = TextAlign.End,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * Shows the shared empty placeholder, which receives the loading flag.
 */
@Composable
private fun EmptyState(isLoading: Boolean) {
    BooksetStatEmptyState(isLoading)
}

private suspend fun initialize(
    liabilitiesState: MutableState<LiabilitiesParam>,
    bsId: MutableLongState,
    dates: MutableState<List<String>>,
    userId: Long,
    logger: Logger,
    isLoading: MutableState<Boolean>,
    isRefreshing: MutableState<Boolean>,
    sectionState: MutableState<LiabilitiesSections>
) {
    // A current year-month is set first, so the header and any query have a period even if the
    // date list turns out empty.
    liabilitiesState.value = LiabilitiesParam(date = currentYearMonth())
    ensureContext(bsId)
    // The callback runs before loadDates issues the row query, so the query uses the last returned
    // period instead of the current month. A blank last entry keeps the current month.
    loadDates(userId, logger, bsId, isLoading, dates, isRefreshing, sectionState, liabilitiesState) {
        val lastDate = dates.value.lastOrNull().orEmpty()
        if (lastDate.isNotBlank()) {
            liabilitiesState.value = liabilitiesState.value.copy(date = lastDate)
        }
    }
}

private fun openDatePicker(
    scope: CoroutineScope,
    pickerController: LabelPickerController,
    isLoading: MutableState<Boolean>,
    dates: MutableState<List<String>>,
    bsId: MutableLongState,
    liabilitiesState: MutableState<LiabilitiesParam>,
    userId: Long,
    logger: Logger,
    isRefreshing: MutableState<Boolean>,
    sectionState: MutableState<LiabilitiesSections>
) {
    // Runs in the page scope, so the picker work is cancelled if the page leaves composition.
    scope.launch {
        Uni.hideKeyboard()
        // Opening the picker is refused while any load is in flight, so a second query cannot
        // overlap one that is still running.
        if (isLoading.value) {
            Uni.showToast("数据加载中，请稍后")
            return@launch
        }
        // Dates may be missing if the first fetch failed or had no bookset; this retries the
        // fetch, which also reloads the rows, before building options.
        if (dates.value.isEmpty()) {
            ensureContext(bsId)
            loadDates(userId, logger, bsId, isLoading, dates, isRefreshing, sectionState, liabilitiesState) {
                if (liabilitiesState.value.date.isBlank()) {
                    liabilitiesState.value = liabilitiesState.value.copy(date = (dates.value.lastOrNull() ?: currentYearMonth()))
                }
            }
        }
        // If the fetch failed again, or returned only entries without a valid year and month,
        // there are no options and the picker is not opened.
        val options = dates.value.toDateOptions()
        if (options.isEmpty()) {
            Uni.showToast("暂无可筛选期数")
            return@launch
        }
        // Guarantees a non-blank date before computing the initial picker indexes.
        if (liabilitiesState.value.date.isBlank()) {
            liabilitiesState.value = liabilitiesState.value.copy(date = (dates.value.lastOrNull() ?: currentYearMonth()))
        }
        pickerController.open.invoke(LabelPickerOptions(
            data = options.map { it.toPickerItem() },
            value = liabilitiesState.value.date.resolvePickerIndexes(options),
            onConfirm = { result ->
                val picked = result.toPickedDate(options)
                if (picked != null) {
                    // The picked month is zero-padded, so picking year Y, month 3 stores "Y-03",
                    // the same shape currentYearMonth produces.
                    liabilitiesState.value = liabilitiesState.value.copy(date = "${picked.yearText}-${picked.monthNum.padMonth()}")
                    // The confirm callback runs outside the original coroutine, so a new one is
                    // launched for the query.
                    scope.launch {
                        loadList(userId, logger, bsId, isLoading, isRefreshing, sectionState, liabilitiesState, false)
                    }
                }
            }
        ))
    }
}

private fun refreshList(
    scope: CoroutineScope,
    isRefreshing: MutableState<Boolean>,
    userId: Long,
    logger: Logger,
    bsId: MutableLongState,
    isLoading: MutableState<Boolean>,
    sectionState: MutableState<LiabilitiesSections>,
    liabilitiesState: MutableState<LiabilitiesParam>
) {
    // The flag is checked and set before launching, so a second pull while one is running is
    // ignored; loadList clears the flag in its finally block.
    if (isRefreshing.value) {
        return
    }
    isRefreshing.value = true
    scope.launch {
        loadList(userId, logger, bsId, isLoading, isRefreshing, sectionState, liabilitiesState, false)
    }
}

private suspend fun loadDates(
    userId: Long,
    logger: Logger,
    bsId: MutableLongState,
    isLoading: MutableState<Boolean>,
    dates: MutableState<List<String>>,
    isRefreshing: MutableState<Boolean>,
    sectionState: MutableState<LiabilitiesSections>,
    liabilitiesState: MutableState<LiabilitiesParam>,
    onDone: (() -> Unit)? = null
) {
    // Always re-resolves the bookset here, so a bookset switched elsewhere is used for both the
    // date fetch and the row query that follows.
    val targetBsId = ensureContext(bsId)
    // Returns without touching the loading flag or the overlay, so nothing has to be undone.
    if (userId <= 0L || targetBsId <= 0L) {
        return
    }
    isLoading.value = true
    // The global overlay is hidden on every path: after the response, on cancellation and on
    // failure.
    Uni.showLoading()
    try {
        val res = withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>(
                "finance/voucher/date/get",
                mapOf(
                    "uid" to userId,
                    "bsId" to targetBsId
                )
            )
        }
        Uni.hideLoading()
        // A non-200 code leaves the previous dates and rows in place and shows no message.
        if (res.responseCode() != 200) {
            isLoading.value = false
            return
        }
        // The dates sit at data.dates. asStringList already drops blank and non-scalar entries, so
        // a missing or malformed field yields an empty list rather than an exception.
        dates.value = res["data"].asMap()?.get("dates").asStringList()
            .filter { it.isNotBlank() }
        // Must run before loadList, because callers use it to choose the period that the query
        // reads.
        onDone?.invoke()
        // loadingToast is false because this function already showed and hid its own overlay.
        loadList(userId, logger, bsId, isLoading, isRefreshing, sectionState, liabilitiesState, loadingToast = false)
    } catch (error: CancellationException) {
        Uni.hideLoading()
        throw error
    } catch (error: Exception) {
        logger.error("[StatLiabilities] getDate failed", error.message ?: error)
        Uni.hideLoading()
        isLoading.value = false
        Uni.showToast("网络异常，请稍后再试")
    }
}

private suspend fun loadList(
    userId: Long,
    logger: Logger,
    bsId: MutableLongState,
    isLoading: MutableState<Boolean>,
    isRefreshing: MutableState<Boolean>,
    sectionState: MutableState<LiabilitiesSections>,
    liabilitiesState: MutableState<LiabilitiesParam>,
    loadingToast: Boolean
) {
    // Reuses the stored id when it is positive, and only consults the services when it is not.
    val targetBsId = bsId.longValue.takeIf { it > 0L } ?: ensureContext(bsId)
    // Without a user or bookset, the flags are cleared and the sections reset to empty, which
    // brings back the empty placeholder.
    if (userId <= 0L || targetBsId <= 0L) {
        isLoading.value = false
        isRefreshing.value = false
        sectionState.value = LiabilitiesSections()
        return
    }
    if (loadingToast) {
        Uni.showLoading()
    }
    isLoading.value = true
    try {
        // The request body carries the period exactly as held in state, in the "year-month" shape
        // written by initialize and the picker.
        val res = withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>(
                "finance/stat/liabilities/query",
                mapOf(
                    "uid" to userId,
                    "bsId" to targetBsId,
                    "date" to liabilitiesState.value.date
                )
            )
        }
        val code = res.responseCode()
        if (code != 200) {
            // Returning here still runs the finally block, so both flags are cleared. The sections
            // keep their previous rows, and the toast shows the server msg or the default text
            // when msg is blank or absent.
            Uni.showToast(res["msg"].asString("加载失败"))
            return
        }
        // Rows sit at data.liabilities. Entries that cannot be read as a map are dropped, not
        // turned into blank nodes.
        val list = res["data"].asMap()?.get("liabilities").asList().mapNotNull {
            it.asMap()?.toLiabilitiesNode()
        }
        sectionState.value = list.splitLiabilities()
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        logger.error("[StatLiabilities] getList failed", error.message ?: error)
        Uni.showToast("网络异常，请稍后再试")
        // On failure the previous sections are kept; only the flags are reset, by the finally
        // block.
        return
    } finally {
        // The overlay is hidden only when this call showed it, so the overlay that loadDates
        // manages is left alone.
        if (loadingToast) {
            Uni.hideLoading()
        }
        isLoading.value = false
        isRefreshing.value = false
    }
}

// Falls back to the last stored bookset when no bookset is currently active.
private suspend fun ensureContext(bsId: MutableLongState): Long {
    // A positive active id always wins, and it is written to the state so later loadList calls can
    // skip this lookup.
    val current = booksetManagerService.getCurrentBsId()
    if (current > 0L) {
        bsId.longValue = current
        return current
    }
    // Any failure while reading or converting the stored id yields 0, which callers treat as no
    // bookset and stop.
    val cached = runCatching {
        StorageUtil.getInstance().getSync("lastBooksetId", 0L).asLong()
    }.getOrDefault(0L)
    bsId.longValue = cached
    return cached
}

// Each row holds a left node and its paired `second` node; section boundaries are found by title.
private fun List<LiabilitiesNode>.splitLiabilities(): LiabilitiesSections {
    val assetFllow = mutableListOf<LiabilitiesItemData>()
    val assetFllowNot = mutableListOf<LiabilitiesItemData>()
    val debtFllow = mutableListOf<LiabilitiesItemData>()
    val debtFllowNot = mutableListOf<LiabilitiesItemData>()
    val owner = mutableListOf<LiabilitiesItemData>()
    // Two one-way switches: markGroup turns on at the row whose left title is "非流动资产", and
    // markOwner at the first later row whose right title is "所有者权益（或股东权益）". Neither switch ever
    // turns off.
    var markGroup = false
    var markOwner = false
    for (root in this) {
        if (root.title == "非流动资产") {
            markGroup = true
        }
        // Before the first marker, left nodes fill assetFllow and right nodes fill assetFllowNot,
        // skipping blank titles. For rows A, B, M, D, where M is the marker, A and B go here,
        // while M and D fall through.
        if (!markGroup) {
            if (root.title.isNotBlank()) {
                assetFllow += root.toItemData()
            }
            val child = root.second ?: LiabilitiesNode()
            if (child.title.isNotBlank()) {
                assetFllowNot += child.toItemData()
            }
            continue
        }
        // From the marker row on, every left node goes to debtFllow with no blank-title check, so
        // the marker row itself lands here.
        debtFllow += root.toItemData()
        val child = root.second ?: LiabilitiesNode()
        // The row carrying the owner marker on its right side is itself routed to owner, not to
        // debtFllowNot.
        if (child.title == "所有者权益（或股东权益）") {
            markOwner = true
        }
        if (!markOwner) {
            if (child.title.isNotBlank()) {
                debtFllowNot += child.toItemData()
            }
            continue
        }
        if (child.title.isNotBlank()) {
            owner += child.toItemData()
        }
    }
    return LiabilitiesSections(
        assetFllow = assetFllow,
        assetFllowNot = assetFllowNot,
        debtFllow = debtFllow,
        debtFllowNot = debtFllowNot,
        owner = owner
    )
}

private fun String.toPeriodText(): String {
    // Splits on "-" only; a value whose month part is "07" renders that part as "第07期". A value
    // without a month part gives an empty string.
    val parts = split("-")
    val year = parts.getOrNull(0).orEmpty()
    val month = parts.getOrNull(1).orEmpty()
    if (year.isBlank() || month.isBlank()) {
        return ""
    }
    return "${year}年第${month}期"
}

private fun List<String>.toDateOptions(): List<LiabilitiesDateOption> {
    // A linked map keeps the years in their first-seen order and groups the months under each
    // year; a repeated year and month pair is added once.
    val map = linkedMapOf<String, MutableList<Int>>()
    for (item in this) {
        val parts = item.split("-")
        val year = parts.getOrNull(0).orEmpty()
        val month = parts.getOrNull(1)?.toIntOrNull() ?: 0
        // Entries whose month is missing, non-numeric or zero are skipped, so a bare year never
        // becomes an option.
        if (year.isBlank() || month <= 0) {
            continue
        }
        val months = map.getOrPut(year) { mutableListOf() }
        if (!months.contains(month)) {
            months += month
        }
    }
    // Month labels use the parsed integer, so "03" becomes label "3期" with value "3". The year
    // list is returned as a reversed view, so the year seen last comes first.
    return map.map { entry ->
        LiabilitiesDateOption(
            label = "${entry.key}年",
            value = entry.key,
            children = entry.value.map { item ->
                LiabilitiesDateOption(
                    label = "${item}期",
                    value = item.toString()
                )
            }
        )
    }.asReversed()
}

/**
 * Returns a year index and a month index for the picker. Anything that does not match falls back
 * to 0, so an unknown date preselects the first year and its first month.
 */
private fun String.resolvePickerIndexes(options: List<LiabilitiesDateOption>): List<Int> {
    if (options.isEmpty()) {
        return listOf(0, 0)
    }
    val parts = split("-")
    val year = parts.getOrNull(0).orEmpty()
    val month = parts.getOrNull(1).orEmpty()
    var yearIndex = 0
    var monthIndex = 0
    for ((index, item) in options.withIndex()) {
        if (item.value == year) {
            yearIndex = index
            // Month matching goes through isSamePickerValue, so the stored "03" matches the option
            // value "3".
            for ((childIndex, child) in item.children.orEmpty().withIndex()) {
                if (child.value.isSamePickerValue(month)) {
                    monthIndex = childIndex
                }
            }
        }
    }
    return listOf(yearIndex, monthIndex)
}

private fun PickerResult.toPickedDate(options: List<LiabilitiesDateOption>): LiabilitiesPickedDate? {
    // The chosen indexes are tried first. If they do not resolve to a year with a positive month,
    // the raw picked text values are parsed instead, and null is returned when neither yields a
    // year with a positive month.
    val yearIndex = index.getOrElse(0) { 0 }
    val monthIndex = index.getOrElse(1) { 0 }
    val year = options.getOrNull(yearIndex)
    val month = year?.children?.getOrNull(monthIndex)
    if (year != null && month != null) {
        val monthNum = month.value.toIntOrNull() ?: 0
        if (year.value.isNotBlank() && monthNum > 0) {
            return LiabilitiesPickedDate(year.value, monthNum)
        }
    }
    val yearText = value.getOrNull(0).orEmpty()
    val monthText = value.getOrNull(1).orEmpty().toIntOrNull() ?: 0
    if (yearText.isBlank() || monthText <= 0) {
        return null
    }
    return LiabilitiesPickedDate(yearText, monthText)
}

private fun String.isSamePickerValue(text: String): Boolean {
    // Compares exactly first, then against the integer form of the text. For example, "3" against
    // "03" gives 3, which prints as "3" and matches, while "3" against "x" is false.
    if (this == text) {
        return true
    }
    val num = text.toIntOrNull()
    return this == num?.toString()
}

private fun Int.padMonth(): String {
    // Pads single digits only: 3 gives "03" and 12 gives "12".
    if (this < 10) {
        return "0${this}"
    }
    return toString()
}

private fun currentYearMonth(): String {
    val calendar = Calendar.getInstance()
    // Calendar.MONTH counts from zero, so 1 is added; the result has the same "year-MM" shape that
    // the picker writes.
    return "${calendar.get(Calendar.YEAR)}-${(calendar.get(Calendar.MONTH) + 1).padMonth()}"
}

private fun Map<String, Any?>.toLiabilitiesNode(): LiabilitiesNode {
    // The "second" key is read recursively, giving the right-hand node of the same row; a missing
    // or non-map value leaves it null.
    return LiabilitiesNode(
        title = this["title"].asString(),
        level = this["level"].asLiabilitiesValue(),
        amount = this["amount"].asLiabilitiesValue(),
        total = this["total"].asLiabilitiesValue(),
        second = this["second"].asMap()?.toLiabilitiesNode()
    )
}

private fun Map<String, Any?>.responseCode(): Int {
    // Uses "code" when it parses as an int, otherwise "status", otherwise 0. For example,
    // {"status":200} gives 200, {"code":"500"} gives 500, and an empty map gives 0, which callers
    // treat as failure.
    return this["code"].asInt(this["status"].asInt())
}

private fun JSONObject.toMap(): Map<String, Any?> {
    val result = mutableMapOf<String, Any?>()
    // Each value goes through toJsonValue, so nested objects and arrays become maps and lists all
    // the way down.
    for (key in keys()) {
        result[key] = opt(key).toJsonValue()
    }
    return result
}

private fun JSONArray.toListValue(): List<Any?> {
    return (0 until length()).map { index -> opt(index).toJsonValue() }
}

private fun Any?.toJsonValue(): Any? {
    // JSONObject.NULL is mapped to Kotlin null, so the later checks never see the sentinel.
    // Scalars pass through unchanged.
    return when (this) {
        null -> null
        JSONObject.NULL -> null
        is JSONObject -> toMap()
        is JSONArray -> toListValue()
        else -> this
    }
}

private fun Any?.asMap(): Map<String, Any?>? {
    // Keys are stringified and values normalized, so a map from any source comes out with String
    // keys and no JSON wrapper types.
    if (this is Map<*, *>) {
        return entries.associate { entry -> entry.key.toString() to entry.value.toJsonValue() }
    }
    if (this is JSONObject) {
        return toMap()
    }
    // A string is parsed as a JSON object; text that fails to parse gives null instead of an
    // exception.
    if (this is String) {
        return try {
            JSONObject(this).toMap()
        } catch (_: Throwable) {
            null
        }
    }
    return null
}

private fun Any?.asList(): List<Any?> {
    if (this is List<*>) {
        return map { it.toJsonValue() }
    }
    if (this is JSONArray) {
        return toListValue()
    }
    // Anything other than a list or a JSON array, null included, becomes an empty list, so callers
    // can chain without null checks.
    return emptyList()
}

private fun Any?.asString(default: String = ""): String {
    if (this == null || this == JSONObject.NULL) {
        return default
    }
    if (this is String) {
        // Blank text counts as absent and returns the default; other types outside numbers and
        // booleans return the default too.
        return ifBlank { default }
    }
    if (this is Number || this is Boolean) {
        return toString()
    }
    return default
}

private fun Any?.asStringList(): List<String> {
    return asList().mapNotNull { item ->
        item.asString().takeIf { it.isNotBlank() }
    }
}

private fun Any?.asLong(default: Long = 0L): Long {
    if (this is Number) {
        return toLong()
    }
    if (this is String) {
        return toLongOrNull() ?: default
    }
    if (this is Boolean) {
        // Booleans map to 1 or 0, so a flag stored as true reads back as bookset id 1.
        return if (this) 1L else 0L
    }
    return default
}

private fun Any?.asInt(default: Int = 0): Int {
    if (this is Number) {
        // Non-integer numbers are truncated by toInt, so 200.0 still counts as a 200 response
        // code.
        return toInt()
    }
    if (this is String) {
        return toIntOrNull() ?: default
    }
    if (this is Boolean) {
        return if (this) 1 else 0
    }
    return default
}

private fun Any?.asLiabilitiesValue(): Any {
    if (this == null || this == JSONObject.NULL) {
        return ""
    }
    // Scalars are kept in their original type for the item to format. Null, the JSON null
    // sentinel, maps and lists all become an empty string.
    if (this is Number || this is String || this is Boolean) {
        return this
    }
    return ""
}
