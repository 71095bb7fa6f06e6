/*
 * Shows one book's profit statistics for a date range: a filter row, a summary card and one row
 * per member. The panel's states are seeded from profitsCacheByBook on entry, and the network load
 * runs only when that cache is not marked loaded. Every filter change goes through reload into
 * loadProfits, which posts the filter and writes the summary, member list and sort options back
 * into the same states. The sort is picked on a separate selector page that answers on a per-book
 * EventUtil event. saveCache copies the states back into profitsCacheByBook so a return trip can
 * skip the load.
 */
package cn.valrorio.book.pages.book.statistics.profits.profits

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.book.pages.book.statistics.profits.profits.statistics.CashbookProfitsStatisticsCard
import cn.valrorio.book.pages.book.statistics.profits.profits.statistics.ProfitsStatisticsData
import cn.valrorio.book.services.asBoolean
import cn.valrorio.book.services.asInt
import cn.valrorio.book.services.asLong
import cn.valrorio.book.services.asMap
import cn.valrorio.book.services.asMapList
import cn.valrorio.book.services.asString
import cn.valrorio.book.services.asStringList
import cn.valrorio.book.services.responseCode
import cn.valrorio.common.components.DatePickerBoth
import cn.valrorio.common.components.DatePickerBothDateTypeConfig
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import coil.compose.AsyncImage
import java.time.LocalDate
import java.util.Calendar
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Failed loads are logged under this tag.
 */
private val logger = Logger("CashbookStatisticsProfitsPanel")

/**
 * Route of the member sold page, opened by openMemberBills with the panel's filter.
 */
private const val MEMBER_BILLS_ROUTE = "pages/book/statistics/profits/bills/bills"

/**
 * Route of the members' profit chart page, opened from the summary card.
 */
private const val PROFITS_ANALYSIS_ROUTE = "pages/book/statistics/profits/analysis/analysis"

/**
 * Sale date and intake date; an action sheet's tapIndex picks a label by position, so index 0 is
 * the sale date.
 */
private val profitsDateTypeOptions = listOf("销售日期", "收车日期")

/**
 * Both date types use the yyyy-MM-dd pattern, and this list keeps the order of
 * profitsDateTypeOptions.
 */
private val profitsDateTypeConfigList = profitsDateTypeOptions.map { DatePickerBothDateTypeConfig(it, "yyyy-MM-dd") }

/** Per book, the panel's filter and results, kept while the statistics page stays open (saveCache). */
internal val profitsCacheByBook = mutableMapOf<Long, ProfitsCacheData>()

/** Outlives the panel, so its dispose can still report leaving the page. */
internal val profitsLifecycleScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

/**
 * LocalDate.toString gives ISO yyyy-MM-dd, so in any month this returns that month's day 01.
 */
internal fun currentMonthStart(): String = LocalDate.now().withDayOfMonth(1).toString()

/**
 * lengthOfMonth takes leap years into account, so in a 30-day month the result ends in -30 and in
 * a leap February in -29.
 */
internal fun currentMonthEnd(): String = LocalDate.now().let { it.withDayOfMonth(it.lengthOfMonth()) }.toString()

/**
 * 利润面板：统计期间内已售车辆的利润与成员的利润分成。
 * The card sums the book's sold cars and its members' shares; tapping it opens the members' profit chart; a member
 * row opens that member's sold page.
 */
@Composable
fun CashbookStatisticsProfitsPanel(
    params: Map<String, Any?> = emptyMap(),
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // Loads launched here are cancelled when the panel leaves composition.
    val scope = rememberCoroutineScope()
    // The key is params, so the book id is worked out again only when a new params map arrives.
    val cacheBookId = remember(params) {
        // A bookId that is not above zero falls back to the current book from bookService.
        params["bookId"].asLong().takeIf { it > 0L } ?: bookService.getBookId()
    }
    // With no entry for the book, an empty ProfitsCacheData is used, and its loaded flag decides
    // below whether the first load runs.
    val cached = remember(cacheBookId) { profitsCacheByBook[cacheBookId] ?: ProfitsCacheData() }
    // A pair of first visible item index and its offset; (0, 0) puts a book with no saved position
    // at the top.
    val savedScroll = remember(cacheBookId) { profitsScrollCacheByBook[cacheBookId] ?: (0 to 0) }
    val listState = rememberLazyListState(savedScroll.first, savedScroll.second)
    // Navigation callbacks read the latest onNavigate, even from lambdas built in an earlier
    // composition.
    val latestOnNavigate = rememberUpdatedState(onNavigate)
    // These states are seeded from the cache only on first composition; after that, loadProfits
    // and the filter handlers own them.
    val bookId = remember { mutableStateOf(cacheBookId) }
    val loaded = remember { mutableStateOf(cached.loaded) }
    val dateType = remember { mutableStateOf(cached.dateType) }
    val startDate = remember { mutableStateOf(cached.startDate) }
    val endDate = remember { mutableStateOf(cached.endDate) }
    val positive = remember { mutableStateOf(cached.positive) }
    val positiveOptions = remember { mutableStateOf(cached.options) }
    val summary = remember { mutableStateOf(cached.summary) }
    val list = remember { mutableStateOf(cached.list) }
    // The user id is read once and is only used to mark the signed-in user's own row.
    val currentUserId = remember { mutableStateOf(userService.getRuntimeUserId()) }
    // This starts as true, so until verifyVIP answers, tapping a member row still opens that
    // member's sold page.
    val isVip = remember { mutableStateOf(true) }
    val loading = remember { mutableStateOf(false) }
    val showDatePicker = remember { mutableStateOf(false) }
    // 0 means the start date was tapped and 1 the end date; the date picker opens on that field.
    val datePickerField = remember { mutableIntStateOf(0) }
    val pageVisitId = remember { mutableIntStateOf(0) }
    // The dispose handler needs the visit id that was set after the effect started, so it reads
    // this updated State and not a captured value.
    val latestPageVisitId = rememberUpdatedState(pageVisitId.intValue)
    // One event name per book, e.g. book 12 gives statistics-profits-sort-12, so two books' panels
    // never pick up each other's sort.
    val sortEvent = remember { "statistics-profits-sort-$cacheBookId" }

    // A reload while a load is running returns at loadProfits' loading guard; the filter check in
    // that load's finally block then fetches again.
    fun reload() {
        scope.launch {
            loadProfits(bookId, dateType, startDate, endDate, positive, positiveOptions, summary, list, loaded, loading)
        }
    }

    // The steps run in order on IO: register the visit, report the view, check VIP, and only then
    // load. A book restored from a loaded cache skips the network load.
    LaunchedEffect(cacheBookId) {
        pageVisitId.intValue = withContext(Dispatchers.IO) { visitMemberProfitsPage() }
        withContext(Dispatchers.IO) { reportMemberProfitsView() }
        isVip.value = withContext(Dispatchers.IO) { bookService.verifyVIP(userService.getRuntimeUserId()) }
        if (!loaded.value) loadProfits(bookId, dateType, startDate, endDate, positive, positiveOptions, summary, list, loaded, loading)
    }

    // The sort subscription and the panel's states are handed to ProfitsPanelDispose, and the
    // DisposableEffectResult it returns ends this effect.
    DisposableEffect(cacheBookId) {
        // The sort picked on the selector page comes back on this panel's sort event.
        val sortSubscription = EventUtil.on(sortEvent) { data ->
            val picked = data?.toString().orEmpty()
            // A blank answer or the sort already in use is ignored, so picking the same option
            // again does not reload.
            if (picked.isNotBlank() && picked != positive.value) {
                positive.value = picked
                reload()
            }
        }
        ProfitsPanelDispose(
            sortEvent, sortSubscription, cacheBookId, listState, bookId, loaded, dateType, startDate, endDate,
            positive, positiveOptions, summary, list, latestPageVisitId
        )
    }

    // The selector gets the options that came from the last load and the current sort; its answer
    // comes back on sortEvent, handled above.
    fun openSortPicker() {
        latestOnNavigate.value(
            "pages/book/common/search_selector/search_selector",
            mapOf(
                "title" to "排序方式",
                "list" to positiveOptions.value,
                "value" to positive.value,
                "event" to sortEvent,
                "callbackId" to sortEvent
            )
        )
    }

    // The members' profit chart (成员利润统计), one bar a member.
    fun openAnalysis() {
        // Each member becomes a name and value map that the chart page draws as one bar.
        latestOnNavigate.value(
            PROFITS_ANALYSIS_ROUTE,
            mapOf("list" to list.value.map { mapOf("name" to it.name, "value" to it.analysisValue) })
        )
    }

    // The gray Box background shows around the padded card and under the list's bottom space.
    Box(modifier = Modifier.fillMaxSize().background(colorResource(R.color.color_F0F0F0))) {
        // The list state was built from the saved scroll pair, so a return trip opens at the same
        // row.
        LazyColumn(state = listState, modifier = Modifier.fillMaxSize()) {
            item {
                // The filter row and the card share one lazy item, so they scroll away together
                // above the member rows.
                ProfitsFilterRow(
                    dateType = dateType.value,
                    startDate = startDate.value,
                    endDate = endDate.value,
                    positive = positive.value,
                    onDateTypeClick = {
                        Uni.showActionSheet(profitsDateTypeOptions, title = "选择日期类型", success = { res ->
                            val picked = profitsDateTypeOptions.getOrNull(res.tapIndex)
                            if (picked != null && picked != dateType.value) {
                                dateType.value = picked
                                reload()
                            }
                        })
                    },
                    onDateClick = { field ->
                        datePickerField.intValue = field
                        showDatePicker.value = true
                    },
                    onSortClick = ::openSortPicker
                )
                // While a load runs, the card is given the loading flag along with the previous
                // summary.
                CashbookProfitsStatisticsCard(
                    data = summary.value,
                    loading = loading.value,
                    modifier = Modifier.padding(10.dp),
                    onTap = ::openAnalysis
                )
            }
            // Reading the list once lets the item keys and every ProfitMemberItem use the same
            // snapshot.
            val items = list.value
            // The index makes keys unique even when two rows share a userId, e.g. two rows with
            // userId 0 give 0-0 and 0-1.
            itemsIndexed(items, key = { index, item -> "${item.userId}-$index" }) { i, _ ->
                ProfitMemberItem(this, i, items, latestOnNavigate, bookId, dateType, startDate, endDate, list, currentUserId, isVip)
            }
            // The empty text waits for a finished load, so it does not flash before the first
            // response arrives.
            if (items.isEmpty() && loaded.value) {
                item {
                    Text(
                        text = "暂无成员利润",
                        modifier = Modifier.fillMaxWidth().background(colorResource(R.color.color_FFFFFF)).padding(vertical = 40.dp),
                        color = colorResource(R.color.color_888888),
                        fontSize = displayService.getFontSize(13f).sp,
                        textAlign = androidx.compose.ui.text.style.TextAlign.Center
                    )
                }
            }
            // A fixed spacer item always closes the list, after the member rows or the empty text.
            item(content = ComposableSingletonsProfitsKt.bottomSpacer)
        }

        // Both date taps and the confirm button go through this one picker; datePickerField picks
        // which field it opens on.
        if (showDatePicker.value) {
            // The years run from 1999 to next year; on confirm, a blank date type keeps the
            // current one, and the new range is loaded at once.
            DatePickerBoth(
                dateTypeOptions = profitsDateTypeOptions,
                dateTypeConfigList = profitsDateTypeConfigList,
                dateType = dateType.value,
                startYear = 1999,
                endYear = Calendar.getInstance().get(Calendar.YEAR) + 1,
                initialStartDate = startDate.value,
                initialEndDate = endDate.value,
                initialActiveDateField = datePickerField.intValue,
                onConfirm = { result ->
                    showDatePicker.value = false
                    dateType.value = result.dateType.ifBlank { dateType.value }
                    startDate.value = result.startDate
                    endDate.value = result.endDate
                    reload()
                },
                onHide = { showDatePicker.value = false }
            )
        }
    }
}

/**
 * Each of the three parts is a separate tap target: date type, start or end date, and sort. Only
 * the dates pass an index.
 */
@Composable
private fun ProfitsFilterRow(
    dateType: String,
    startDate: String,
    endDate: String,
    positive: String,
    onDateTypeClick: () -> Unit,
    onDateClick: (Int) -> Unit,
    onSortClick: () -> Unit
) {
    // Color and size are read once and shared by every text in the row.
    val textColor = colorResource(R.color.color_111111)
    val fontSize = displayService.getFontSize(13f).sp
    Row(
        modifier = Modifier.fillMaxWidth().background(colorResource(R.color.color_FFFFFF)).padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        // Tapping the date type opens the action sheet set up by the panel.
        Text(text = dateType, color = textColor, fontSize = fontSize, modifier = Modifier.clickable(onClick = onDateTypeClick))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Index 0 tells the panel to open the picker on the start date.
            Text(text = startDate, color = textColor, fontSize = fontSize, modifier = Modifier.clickable { onDateClick(0) })
            Text(text = " 至 ", color = colorResource(R.color.color_888888), fontSize = fontSize)
            // Index 1 tells the panel to open the picker on the end date.
            Text(text = endDate, color = textColor, fontSize = fontSize, modifier = Modifier.clickable { onDateClick(1) })
        }
        // The sort name is limited to one line, so a long name does not push the dates onto two
        // lines.
        Text(text = positive, color = textColor, fontSize = fontSize, maxLines = 1, modifier = Modifier.clickable(onClick = onSortClick))
    }
}

/**
 * A member's row: portrait, name and role, the cars they took in and sold, their profit share and deduction. The
 * signed-in user's own row is marked (我).
 */
@Composable
internal fun ProfitMemberRow(
    data: ProfitMemberData,
    showDivider: Boolean,
    currentUserId: Long,
    onTap: (ProfitMemberData) -> Unit
) {
    // A profit that does not parse counts as 0.0, so "abc" is drawn red like a gain, while "-12.5"
    // is drawn blue.
    val profit = data.profitText.toDoubleOrNull() ?: 0.0
    // The whole row, divider included, is one click target passing this member to onTap.
    Column(modifier = Modifier.fillMaxWidth().background(colorResource(R.color.color_FFFFFF)).clickable { onTap(data) }) {
        Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            // The portrait is cropped into a 38dp circle; an empty portrait has already been
            // replaced by the default one in toProfitMemberData.
            AsyncImage(
                model = data.portrait,
                contentDescription = null,
                modifier = Modifier.size(38.dp).clip(CircleShape),
                contentScale = ContentScale.Crop
            )
            // weight(1f) gives the name column all the width left over by the portrait and the
            // amounts, so a long name is ellipsized and the amounts stay visible.
            Column(modifier = Modifier.weight(1f).padding(start = 10.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The check for a positive id keeps a row with userId 0 from being marked when
                    // no user id is known.
                    Text(
                        text = if (data.userId == currentUserId && currentUserId > 0L) "${data.name}(我)" else data.name,
                        color = colorResource(R.color.color_111111),
                        fontSize = displayService.getFontSize(14f).sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    // A non-member is always labeled 非成员; otherwise roleName is used, then role,
                    // and when both are blank no label is drawn.
                    val role = if (data.noMember) "非成员" else data.roleName.ifBlank { data.role }
                    if (role.isNotBlank()) {
                        Text(
                            text = role,
                            modifier = Modifier.padding(start = 6.dp),
                            color = colorResource(R.color.color_888888),
                            fontSize = displayService.getFontSize(11f).sp
                        )
                    }
                }
                // The counts of cars taken in and sold come from getCars and saleCars.
                Text(
                    text = "收车${data.getCars}辆  售车${data.saleCars}辆",
                    modifier = Modifier.padding(top = 3.dp),
                    color = colorResource(R.color.color_888888),
                    fontSize = displayService.getFontSize(11f).sp
                )
            }
            // End alignment keeps the profit and the deduction right-aligned on top of each other.
            Column(horizontalAlignment = Alignment.End) {
                Text(
                    text = "${data.profitText}元",
                    color = colorResource(if (profit >= 0) R.color.color_C40000 else R.color.color_1890FF),
                    fontSize = displayService.getFontSize(14f).sp
                )
                // Whether to show the deduction is decided by the number deductVal, but the text
                // shown is deductText as the server sent it.
                if (data.deductVal != 0.0) {
                    Text(
                        text = "提成${data.deductText}元",
                        modifier = Modifier.padding(top = 3.dp),
                        color = colorResource(R.color.color_888888),
                        fontSize = displayService.getFontSize(11f).sp
                    )
                }
            }
        }
        // The 60dp start inset equals 12dp padding plus the 38dp portrait plus the 10dp gap, so
        // the divider starts under the name.
        if (showDivider) {
            HorizontalDivider(modifier = Modifier.padding(start = 60.dp), thickness = 0.5.dp, color = colorResource(R.color.color_DCDCDC))
        }
    }
}

/** Opens the member's sold page (成员已售页面) for the panel's book and date range; a book whose VIP is closed does not. */
internal fun openMemberBills(
    isVip: MutableState<Boolean>,
    latestOnNavigate: State<(String, Map<String, Any?>) -> Unit>,
    bookId: MutableState<Long>,
    dateType: MutableState<String>,
    startDate: MutableState<String>,
    endDate: MutableState<String>,
    member: ProfitMemberData
) {
    // When isVip is false, a tap does nothing and no message is shown.
    if (!isVip.value) return
    // The sold page gets the panel's current range and date type, so it opens on the same period;
    // a blank role is sent as 成员.
    latestOnNavigate.value(
        MEMBER_BILLS_ROUTE,
        mapOf(
            "bookId" to bookId.value,
            "userId" to member.userId,
            "title" to member.name,
            "name" to member.name,
            "role" to member.role.ifBlank { "成员" },
            "dateType" to dateType.value,
            "startDate" to startDate.value,
            "endDate" to endDate.value
        )
    )
}

/**
 * Copies the current value of every state into profitsCacheByBook under the book id, replacing any
 * earlier entry. The states are not kept, so later changes need another call.
 */
internal fun saveCache(
    bookId: MutableState<Long>,
    loaded: MutableState<Boolean>,
    dateType: MutableState<String>,
    startDate: MutableState<String>,
    endDate: MutableState<String>,
    positive: MutableState<String>,
    positiveOptions: MutableState<List<String>>,
    summary: MutableState<ProfitsStatisticsData>,
    list: MutableState<List<ProfitMemberData>>
) {
    // The key is the current bookId value, not the cacheBookId that the panel read from on entry.
    profitsCacheByBook[bookId.value] = ProfitsCacheData(
        loaded = loaded.value,
        dateType = dateType.value,
        startDate = startDate.value,
        endDate = endDate.value,
        positive = positive.value,
        options = positiveOptions.value,
        summary = summary.value,
        list = list.value
    )
}

/**
 * The book's profits in the range (bill/get/statistic/profits; no file names the path: chosen beside the sold panel's
 * bill/get/statistic/sold): the cars' summary (data), the members (list) and the sort options (positive).
 */
private suspend fun loadProfits(
    bookId: MutableState<Long>,
    dateType: MutableState<String>,
    startDate: MutableState<String>,
    endDate: MutableState<String>,
    positive: MutableState<String>,
    positiveOptions: MutableState<List<String>>,
    summary: MutableState<ProfitsStatisticsData>,
    list: MutableState<List<ProfitMemberData>>,
    loaded: MutableState<Boolean>,
    loading: MutableState<Boolean>
) {
    // A second call during a load returns here, without queuing; the finally block below picks up
    // its filter change.
    if (loading.value) return
    loading.value = true
    // A snapshot of the filter sent with this request, compared again in finally.
    val requested = listOf(dateType.value, startDate.value, endDate.value, positive.value)
    try {
        // The post runs on IO; state writes after it go back to the caller's context.
        val response = withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>(
                "bill/get/statistic/profits",
                mapOf(
                    "userId" to userService.getRuntimeUserId(),
                    "bookId" to bookId.value,
                    "dateType" to dateType.value,
                    "startDate" to startDate.value,
                    "endDate" to endDate.value,
                    "positive" to positive.value
                )
            )
        }
        // On any code other than 200, the server's msg is shown, or 获取失败 when there is none, and
        // the states stay as they were; finally still runs.
        if (response.responseCode() != 200) {
            Uni.showToast(response["msg"].asString("获取失败"))
            return
        }
        // The summary sits one level deeper at data.data, while list and positive sit beside it. A
        // missing part becomes an empty map, so every figure shows "0".
        val data = response["data"].asMap().orEmpty()
        val stat = data["data"].asMap().orEmpty()
        summary.value = ProfitsStatisticsData(
            cars = stat["cars"].asString("0"),
            perProfit = stat["perProfit"].asString("0"),
            allProfit = stat["allProfit"].asString("0"),
            members = stat["members"].asString("0"),
            memberPerProfit = stat["memberPerProfit"].asString("0"),
            memberProfit = stat["memberProfit"].asString("0")
        )
        // A missing list gives an empty list, which shows the empty text because loaded is set
        // just after.
        list.value = data["list"].asMapList().map { it.toProfitMemberData() }
        // The server's sort options replace the old ones only when it sends at least one, so an
        // empty answer keeps the options the picker already shows.
        data["positive"].asStringList().takeIf { it.isNotEmpty() }?.let { positiveOptions.value = it }
        // loaded becomes true only after a successful response, so a failed first load runs again
        // the next time the panel is entered.
        loaded.value = true
    } catch (e: Exception) {
        // Cancellation is rethrown so the coroutine can finish cancelling, and no error toast
        // appears when the panel leaves.
        if (e is CancellationException) throw e
        logger.error("[CashbookStatisticsProfitsPanel] load failed", e.message)
        Uni.showToast("获取失败")
    } finally {
        // The flag is cleared first, or the recursive call below would return at its own guard.
        loading.value = false
        // The filter changed while this load ran: load again for the current filter.
        if (requested != listOf(dateType.value, startDate.value, endDate.value, positive.value)) {
            // For example, the date type changes while a load is running: that reload returned at
            // the guard, the snapshot no longer matches, and this call loads the new filter.
            loadProfits(bookId, dateType, startDate, endDate, positive, positiveOptions, summary, list, loaded, loading)
        }
    }
}

/**
 * Fields that are missing keep their defaults: the text amounts fall back to "0", and numbers that
 * do not parse become 0.0 or come from asInt and asLong.
 */
private fun Map<String, Any?>.toProfitMemberData(): ProfitMemberData {
    // A default instance supplies the portrait used when the server sends a blank one.
    val default = ProfitMemberData()
    return ProfitMemberData(
        name = this["name"].asString(),
        roleName = this["roleName"].asString(),
        role = this["role"].asString(),
        userId = this["userId"].asLong(),
        noMember = this["noMember"].asBoolean(),
        portrait = this["portrait"].asString().ifBlank { default.portrait },
        profitText = this["profit"].asString("0"),
        deductText = this["deduct"].asString("0"),
        deductVal = this["deductVal"].asString().toDoubleOrNull() ?: 0.0,
        getCars = this["getCars"].asInt(),
        saleCars = this["saleCars"].asInt(),
        analysisValue = this["analysisValue"].asString().toDoubleOrNull() ?: 0.0
    )
}
