/*
 * Shows tax statistics for the active bookset. On entry it fetches the list of voucher periods,
 * selects the last one, then fetches the tax rows for that period and shows them under a fixed
 * column header. StatPaytaxesPage keeps all state in remembered holders and hands them to the
 * suspend loaders loadDates and loadList, which write their results back. PaytaxesContent and its
 * children only read plain values and report clicks. A period is stored as a "year-phase" string
 * in both sdate and edate, and the picker helpers convert between that string, grouped year/phase
 * options and picker index pairs, while the helpers at the end turn server responses (maps, JSON
 * objects or JSON strings) into Kotlin maps, lists and scalars.
 */
package cn.valrorio.finance.pages.bookset.stat.paytaxes

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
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
import cn.valrorio.finance.pages.bookset.stat.paytaxes.components.item.PaytaxesItemData
import cn.valrorio.finance.pages.bookset.stat.paytaxes.components.item.Item

import java.util.Calendar

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Falls back to the last cached bookset id when no bookset is active.
private suspend fun ensureContext(bsId: MutableLongState): Long {
    // A positive id means a bookset is active; writing it into bsId lets loadList reuse it without
    // calling back here.
    val current = booksetManagerService.currentBsId
    if (current > 0L) {
        bsId.longValue = current
        return current
    }
    // Any storage failure or unreadable value becomes 0, which every caller treats as having no
    // bookset and so skips its request.
    val cached = runCatching {
        StorageUtil.getInstance().getSync("lastBooksetId", 0L).asLong(0L)
    }.getOrDefault(0L)
    // bsId is written even when the cached value is 0, so the state always shows what was last
    // found.
    bsId.longValue = cached
    return cached
}

/**
 * Owns the page state and wires the picker and refresh callbacks to the loaders. The content
 * composables receive only snapshot values, so every change goes through these holders.
 */
@Composable
fun StatPaytaxesPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {}
) {
    val logger = remember { Logger("StatPaytaxes") }
    val scope = rememberCoroutineScope()
    val controller = remember { LabelPickerController() }
    // Read once, on first composition; if runtimeUserId changes later, this page keeps using the
    // old id.
    val userId = remember { userService.runtimeUserId }
    // A reported width of 0 falls back to 375 so that each Item always gets a positive width.
    val screenWidthVp = LocalConfiguration.current.screenWidthDp.toFloat().takeIf { it > 0f } ?: 375f
    val dates = remember { mutableStateOf<List<String>>(emptyList()) }
    val paytaxesParam = remember { mutableStateOf(PaytaxesParam()) }
    val paytaxes = remember { mutableStateOf<List<PaytaxesItemData>>(emptyList()) }
    // Incremented after each successful list load and folded into the LazyColumn keys, so every
    // load produces new row keys.
    val listVersion = remember { mutableIntStateOf(0) }
    val isLoading = remember { mutableStateOf(false) }
    val isRefreshing = remember { mutableStateOf(false) }
    // May start at 0 when no bookset is active; ensureContext fills it from the cache before any
    // request is sent.
    val bsId = remember { mutableLongStateOf(booksetManagerService.currentBsId) }

    // Keyed on params, so a new params map resets the period to the current month and reloads
    // dates and rows.
    LaunchedEffect(params) {
        // The month is padded to two digits, so March gives the suffix "-03".
        val currentYearMonth = currentYearMonth()
        paytaxesParam.value = PaytaxesParam(
            sdate = currentYearMonth,
            edate = currentYearMonth
        )
        // Fills bsId before anything reads it. loadDates calls ensureContext again, so it reads
        // the current bookset id itself.
        ensureContext(bsId)
        loadDates(
            userId = userId,
            logger = logger,
            bsId = bsId,
            isLoading = isLoading,
            dates = dates,
            isRefreshing = isRefreshing,
            paytaxes = paytaxes,
            paytaxesParam = paytaxesParam,
            listVersion = listVersion
        ) {
            // Runs after dates are stored and before loadList, so the first list request uses the
            // last server period. If no dates came back, the current month set above stays.
            val latestDate = dates.value.lastOrNull().orEmpty()
            if (latestDate.isNotBlank()) {
                paytaxesParam.value = paytaxesParam.value.copy(
                    sdate = latestDate,
                    edate = latestDate
                )
            }
        }
    }

    // onDateClick rebuilds the options from dates on every click and opens nothing when no date
    // parses into a year and a positive phase. A pick writes the new period and then reloads with
    // the blocking loading overlay.
    PaytaxesContent(
        paytaxesParam = paytaxesParam.value,
        paytaxes = paytaxes.value,
        listVersion = listVersion.intValue,
        isLoading = isLoading.value,
        isRefreshing = isRefreshing.value,
        screenWidthVp = screenWidthVp,
        onBack = onBack,
        onDateClick = {
            Uni.hideKeyboard()
            val options = dates.value.toDateOptions()
            if (options.isEmpty()) return@PaytaxesContent
            controller.open(
                LabelPickerOptions(
                    data = options.map { it.toPickerItem() },
                    value = paytaxesParam.value.sdate.resolvePickerIndexes(options),
                    onChange = { result ->
                        val picked = result.toPickedDate(options) ?: return@LabelPickerOptions
                        val nextDate = "${picked.yearText}-${picked.monthNum.padMonth()}"
                        paytaxesParam.value = paytaxesParam.value.copy(
                            sdate = nextDate,
                            edate = nextDate
                        )
                        scope.launch {
                            // The new period is already stored, so any earlier loadList still in
                            // flight sees the mismatch when its response arrives and discards it.
                            loadList(
                                userId = userId,
                                logger = logger,
                                bsId = bsId,
                                isLoading = isLoading,
                                isRefreshing = isRefreshing,
                                paytaxes = paytaxes,
                                paytaxesParam = paytaxesParam,
                                listVersion = listVersion,
                                showLoading = true
                            )
                        }
                    }
                )
            )
        },
        onRefresh = {
            if (isRefreshing.value) return@PaytaxesContent
            isRefreshing.value = true
            scope.launch {
                // The isRefreshing guard above stops refreshes from overlapping, and the flag is
                // set before launching so the indicator shows at once. loadList's finally block
                // clears it on every exit.
                loadList(
                    userId = userId,
                    logger = logger,
                    bsId = bsId,
                    isLoading = isLoading,
                    isRefreshing = isRefreshing,
                    paytaxes = paytaxes,
                    paytaxesParam = paytaxesParam,
                    listVersion = listVersion,
                    showLoading = false
                )
            }
        }
    )

    // Shares controller with onDateClick, so controller.open in that callback shows this picker.
    LabelPicker(controller)
}

/**
 * Stateless layout: navigation bar, period header, then either the empty state or a refreshable
 * list filling the remaining height.
 */
@Composable
private fun PaytaxesContent(
    paytaxesParam: PaytaxesParam,
    paytaxes: List<PaytaxesItemData>,
    listVersion: Int,
    isLoading: Boolean,
    isRefreshing: Boolean,
    screenWidthVp: Float,
    onBack: () -> Unit,
    onDateClick: () -> Unit,
    onRefresh: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(id = R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        NavBar(title = "纳税统计", onBackClick = onBack)
        PaytaxesHeader(
            paytaxesParam = paytaxesParam,
            onDateClick = onDateClick
        )
        // weight(1f) makes the list area take all height left below the navigation bar and the
        // 40dp header.
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .background(colorResource(id = R.color.color_F0F0F0)),
            contentAlignment = Alignment.TopStart
        ) {
            // An empty list shows the empty state both while loading and when there is no data.
            // Refresher only exists when there are rows, so pull-to-refresh is not offered on an
            // empty list.
            if (paytaxes.isEmpty()) {
                EmptyState(isLoading = isLoading)
            } else {
                Refresher(
                    refreshing = isRefreshing,
                    modifier = Modifier.fillMaxSize(),
                    onRefresh = onRefresh
                ) {
                    LazyColumn(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(colorResource(id = R.color.color_F0F0F0))
                    ) {
                        // The index keeps keys unique when two rows share a name. listVersion
                        // makes every reload produce fresh keys, for example "Tax_0_1" becomes
                        // "Tax_0_2".
                        itemsIndexed(
                            items = paytaxes,
                            key = { index, item -> "${item.name}_${index}_$listVersion" }
                        ) { _, item ->
                            Item(item, screenWidthVp = screenWidthVp)
                        }
                        // Trailing spacer padded by the navigation bar insets, so the last row can
                        // scroll above the system navigation bar.
                        item {
                            Spacer(modifier = Modifier.navigationBarsPadding())
                        }
                    }
                }
            }
        }
    }
}

/**
 * One 40dp row: a fixed-width period selector on the left, then four titles sharing the remaining
 * width equally.
 */
@Composable
private fun PaytaxesHeader(
    paytaxesParam: PaytaxesParam,
    onDateClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(40.dp)
            .padding(end = 15.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // Fixed at 115dp; the four titles split whatever width is left through weight(1f).
        Box(
            modifier = Modifier
                .width(115.dp)
                .height(36.dp)
                .pressEffectClickable(
                    position = PressPosition.Left,
                    tightSides = setOf(PressSide.Right),
                    edgeContentInset = 15.dp,
                    onClick = onDateClick
                ),
            contentAlignment = Alignment.TopStart
        ) {
            Row(
                modifier = Modifier.fillMaxSize(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // Shows nothing when sdate lacks either the year part or the phase part.
                Text(
                    modifier = Modifier.weight(1f),
                    text = paytaxesParam.sdate.toPeriodText(),
                    fontSize = displayService.getFontSize(12f).sp,
                    color = colorResource(id = R.color.color_000000),
                    overflow = TextOverflow.Clip,
                    maxLines = 1
                )
                Image(
                    painter = painterResource(id = R.drawable.book_down),
                    contentDescription = null,
                    modifier = Modifier
                        .padding(start = 0.dp)
                        .size(11.dp),
                    contentScale = ContentScale.Fit
                )
            }
        }

        // The second and fourth titles are the same text and head the change columns for the two
        // amounts.
        PaytaxesHeaderTitle(title = "本年累计", modifier = Modifier.weight(1f))
        PaytaxesHeaderTitle(title = "同比变化", modifier = Modifier.weight(1f))
        PaytaxesHeaderTitle(title = "本期金额", modifier = Modifier.weight(1f))
        PaytaxesHeaderTitle(title = "同比变化", modifier = Modifier.weight(1f))
    }
}

/**
 * Right-aligned and bottom-aligned by default. Text fills the row width, so textAlign decides
 * where the title sits.
 */
@Composable
private fun PaytaxesHeaderTitle(
    title: String,
    modifier: Modifier = Modifier,
    horizontalArrangement: Arrangement.Horizontal = Arrangement.End,
    textAlign: TextAlign = TextAlign.End
) {
    Row(
        modifier = modifier.height(22.5.dp),
        horizontalArrangement = horizontalArrangement,
        verticalAlignment = Alignment.Bottom
    ) {
        Text(
            modifier = Modifier.fillMaxWidth(),
            text = title,
            fontSize = displayService.getFontSize(12f).sp,
            color = colorResource(id = R.color.color_000000),
            textAlign = textAlign,
            overflow = TextOverflow.Clip,
            maxLines = 1
        )
    }
}

@Composable
private fun EmptyState(isLoading: Boolean) {
    BooksetStatEmptyState(isLoading = isLoading)
}

/**
 * Posts the selected period and replaces the row list on success. Responses for a period that has
 * since changed are dropped, and both loading flags are cleared on every exit.
 */
private suspend fun loadList(
    userId: Long,
    logger: Logger,
    bsId: MutableLongState,
    isLoading: MutableState<Boolean>,
    isRefreshing: MutableState<Boolean>,
    paytaxes: MutableState<List<PaytaxesItemData>>,
    paytaxesParam: MutableState<PaytaxesParam>,
    listVersion: MutableIntState,
    showLoading: Boolean
) {
    // Uses the stored id when it is positive, otherwise tries the active bookset and then the
    // cache again.
    val currentBsId = bsId.longValue.takeIf { it > 0L } ?: ensureContext(bsId)
    // Without a user or a bookset, the list is cleared and both flags reset, so the page shows the
    // empty state rather than a spinner.
    if (userId <= 0L || currentBsId <= 0L) {
        isLoading.value = false
        isRefreshing.value = false
        paytaxes.value = emptyList()
        return
    }
    // Only the picker path passes true; refresh relies on the Refresher indicator, and the first
    // load relies on the empty state's isLoading.
    if (showLoading) {
        Uni.showLoading()
    }
    isLoading.value = true
    // Captured before the request so the staleness check after it compares against the period
    // actually sent.
    val requestedSdate = paytaxesParam.value.sdate
    val requestedEdate = paytaxesParam.value.edate
    try {
        val response = withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>(
                url = "finance/stat/paytaxes/query",
                data = mapOf(
                    "uid" to userId,
                    "bsId" to currentBsId,
                    "sdate" to requestedSdate,
                    "edate" to requestedEdate
                )
            )
        }
        // A response for a period that is no longer selected is discarded.
        if (paytaxesParam.value.sdate != requestedSdate || paytaxesParam.value.edate != requestedEdate) return
        // responseCode reads "code", falls back to "status", and gives 0 when neither parses.
        if (response.responseCode() == 200) {
            // A missing or non-list "paytaxes" gives an empty list, and entries that are not maps
            // are dropped by mapNotNull.
            val list = response["data"].asMap()?.get("paytaxes").asList()
            paytaxes.value = list.mapNotNull { it.asMap()?.toPaytaxesItemData() }
            listVersion.intValue++
        } else {
            // Uses the server message, or the default text when msg is absent or blank; the
            // current rows stay on screen.
            Uni.showToast(response["msg"].asString("加载失败"))
        }
    } catch (error: Exception) {
        // Cancellation is rethrown so that leaving the page cancels the coroutine instead of
        // showing a network toast.
        if (error is CancellationException) throw error
        logger.error("[StatPaytaxes] getList failed", error.message ?: error)
        Uni.showToast("网络异常，请稍后再试")
    } finally {
        // The finally block also runs on the stale-response return above, so the overlay and both
        // flags are cleared on every exit.
        if (showLoading) {
            Uni.hideLoading()
        }
        isLoading.value = false
        isRefreshing.value = false
    }
}

/**
 * Fetches the available periods, then, on success, runs onLoaded and loads the rows in the same
 * coroutine. A failure only clears isLoading and leaves dates and rows unchanged.
 */
private suspend fun loadDates(
    userId: Long,
    logger: Logger,
    bsId: MutableLongState,
    isLoading: MutableState<Boolean>,
    dates: MutableState<List<String>>,
    isRefreshing: MutableState<Boolean>,
    paytaxes: MutableState<List<PaytaxesItemData>>,
    paytaxesParam: MutableState<PaytaxesParam>,
    listVersion: MutableIntState,
    onLoaded: (() -> Unit)? = null
) {
    // Always re-reads the active bookset first, so a bookset switched since the page opened is
    // picked up.
    val currentBsId = ensureContext(bsId)
    // Returns quietly with no flags changed, while loadList in the same case also clears the list.
    if (userId <= 0L || currentBsId <= 0L) return
    isLoading.value = true
    try {
        val response = withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>(
                url = "finance/voucher/date/get",
                data = mapOf(
                    "uid" to userId,
                    "bsId" to currentBsId
                )
            )
        }
        if (response.responseCode() == 200) {
            // Keeps the server's order; the last entry becomes the default period through
            // onLoaded.
            dates.value = response["data"].asMap()?.get("dates").asStringList()
                .filter { it.isNotBlank() }
            // Must run before loadList, because loadList reads paytaxesParam at the start of its
            // request.
            onLoaded?.invoke()
            // Passes showLoading false; loadList's finally block is what clears isLoading on this
            // path.
            loadList(
                userId = userId,
                logger = logger,
                bsId = bsId,
                isLoading = isLoading,
                isRefreshing = isRefreshing,
                paytaxes = paytaxes,
                paytaxesParam = paytaxesParam,
                listVersion = listVersion,
                showLoading = false
            )
        } else {
            // A non-200 response shows no toast and keeps any previous dates and rows.
            isLoading.value = false
        }
    } catch (error: Exception) {
        if (error is CancellationException) throw error
        logger.error("[StatPaytaxes] getDate failed", error.message ?: error)
        Uni.showToast("网络异常，请稍后试")
        isLoading.value = false
    }
}

/**
 * Groups "year-phase" strings by year, keeping first-seen order and dropping duplicates. For
 * example ["X-1", "X-3", "Y-2", "X-3"] gives X with phases 1 and 3, and Y with phase 2. The year
 * list is then reversed, so Y comes first. Entries with a blank year, or a phase that is missing,
 * non-numeric or ≤ 0 (such as "X" or "X-0"), are skipped. "X-03" is stored as phase "3".
 */
private fun List<String>.toDateOptions(): List<PaytaxesDateOption> {
    val groups = LinkedHashMap<String, MutableList<Int>>()
    forEach { raw ->
        val parts = raw.split("-")
        val year = parts.getOrNull(0).orEmpty()
        val phase = parts.getOrNull(1)?.toIntOrNull() ?: 0
        if (year.isBlank() || phase <= 0) return@forEach
        val phases = groups.getOrPut(year) { mutableListOf() }
        if (!phases.contains(phase)) phases.add(phase)
    }
    return groups.entries
        .map { (year, phases) ->
            PaytaxesDateOption(
                label = "${year}年",
                value = year,
                children = phases.map { phase ->
                    PaytaxesDateOption(
                        label = "${phase}期",
                        value = phase.toString()
                    )
                }
            )
        }
        .asReversed()
}

/**
 * Maps the stored period to a [yearIndex, phaseIndex] pair for the picker. Unmatched parts stay 0,
 * so an unknown period opens at the first year and its first phase.
 */
private fun String.resolvePickerIndexes(options: List<PaytaxesDateOption>): List<Int> {
    if (options.isEmpty()) return listOf(0, 0)
    val parts = split("-")
    val year = parts.getOrNull(0).orEmpty()
    val phase = parts.getOrNull(1).orEmpty()
    var groupIndex = 0
    var phaseIndex = 0
    // The loop does not stop at a match; if a year appears twice, the last match wins.
    options.forEachIndexed { index, option ->
        if (option.value == year) {
            groupIndex = index
            option.children.orEmpty().forEachIndexed { childIndex, child ->
                if (child.value.isSamePickerValue(phase)) phaseIndex = childIndex
            }
        }
    }
    return listOf(groupIndex, phaseIndex)
}

/**
 * Reads the picked year and phase from the index pair first. It falls back to the value strings
 * only when the indices do not land on a year with a positive phase, and returns null when neither
 * source gives one.
 */
private fun PickerResult.toPickedDate(options: List<PaytaxesDateOption>): PaytaxesPickedDate? {
    val groupIndex = index.getOrNull(0) ?: 0
    val phaseIndex = index.getOrNull(1) ?: 0
    val year = options.getOrNull(groupIndex)?.value.orEmpty()
    val phase = options.getOrNull(groupIndex)?.children.orEmpty().getOrNull(phaseIndex)?.value?.toIntOrNull()
    if (year.isNotBlank() && phase != null && phase > 0) {
        return PaytaxesPickedDate(year, phase)
    }
    val valueYear = value.getOrNull(0).orEmpty()
    val valuePhase = value.getOrNull(1)?.toIntOrNull()
    return if (valueYear.isNotBlank() && valuePhase != null && valuePhase > 0) {
        PaytaxesPickedDate(valueYear, valuePhase)
    } else null
}

/**
 * Compares numerically after an exact match fails, so the stored "03" matches the option value
 * "3".
 */
private fun String.isSamePickerValue(target: String): Boolean {
    if (this == target) return true
    return toIntOrNull() == target.toIntOrNull()
}

/**
 * "X-3" gives the year and phase with the display suffixes; the phase text is used as stored, so
 * "X-03" shows "03".
 */
private fun String.toPeriodText(): String {
    val parts = split("-")
    val year = parts.getOrNull(0).orEmpty()
    val phase = parts.getOrNull(1).orEmpty()
    return if (year.isNotBlank() && phase.isNotBlank()) {
        "${year}年第${phase}期"
    } else ""
}

/**
 * 3 becomes "03" and 12 stays "12". Used for calendar months and for picked phases, so a picked
 * phase 3 is stored as "-03".
 */
private fun Int.padMonth(): String = if (this < 10) "0$this" else toString()

/**
 * Calendar.MONTH is zero-based, hence the + 1.
 */
private fun currentYearMonth(): String {
    val calendar = Calendar.getInstance()
    return "${calendar.get(Calendar.YEAR)}-${(calendar.get(Calendar.MONTH) + 1).padMonth()}"
}

/**
 * Missing or non-scalar fields become an empty string, and a missing type becomes 1, so Item
 * always receives non-null values.
 */
private fun Map<String, Any?>.toPaytaxesItemData(): PaytaxesItemData = PaytaxesItemData(
    type = get("type").asPaytaxesTypeValue(),
    name = get("name").asString(),
    total = get("total").asPaytaxesValue(),
    totalPer = get("totalPer").asPaytaxesValue(),
    amount = get("amount").asPaytaxesValue(),
    amountPer = get("amountPer").asPaytaxesValue()
)

private fun Map<String, Any?>.responseCode(): Int = get("code").asInt(get("status").asInt())

/**
 * Converts recursively, turning nested objects and arrays into maps and lists through toJsonValue.
 */
private fun org.json.JSONObject.toMap(): Map<String, Any?> = buildMap {
    val iterator = keys()
    while (iterator.hasNext()) {
        val key = iterator.next()
        put(key, opt(key).toJsonValue())
    }
}

private fun org.json.JSONArray.toListValue(): List<Any?> = (0 until length()).map { opt(it).toJsonValue() }

/**
 * JSONObject.NULL becomes a real null, and any other scalar passes through unchanged.
 */
private fun Any?.toJsonValue(): Any? = when (this) {
    null, org.json.JSONObject.NULL -> null
    is org.json.JSONObject -> toMap()
    is org.json.JSONArray -> toListValue()
    else -> this
}

/**
 * Accepts an existing map, a JSONObject or a JSON object string. A string that fails to parse, or
 * any other type, gives null.
 */
private fun Any?.asMap(): Map<String, Any?>? = when (this) {
    is Map<*, *> -> entries.associate { (key, value) -> key.toString() to value.toJsonValue() }
    is org.json.JSONObject -> toMap()
    is String -> runCatching { org.json.JSONObject(this).toMap() }.getOrNull()
    else -> null
}

private fun Any?.asList(): List<Any?> = when (this) {
    is List<*> -> map { it.toJsonValue() }
    is org.json.JSONArray -> toListValue()
    else -> emptyList()
}

/**
 * Numbers and booleans are turned into text; nulls, nested structures and blank strings are
 * dropped.
 */
private fun Any?.asStringList(): List<String> = asList().mapNotNull {
    it.asString().takeIf(String::isNotBlank)
}

/**
 * A blank string also yields the default, so "  " reads as "".
 */
private fun Any?.asString(default: String = ""): String = when (this) {
    null, org.json.JSONObject.NULL -> default
    is String -> ifBlank { default }
    is Number, is Boolean -> toString()
    else -> default
}

/**
 * Strings try an integer parse first and then a decimal, so "12.7" gives 12; booleans map to 1 and
 * 0.
 */
private fun Any?.asInt(default: Int = 0): Int = when (this) {
    is Number -> toInt()
    is String -> toIntOrNull() ?: toDoubleOrNull()?.toInt() ?: default
    is Boolean -> if (this) 1 else 0
    else -> default
}

/**
 * Unlike asInt there is no decimal fallback, so "12.0" yields the default.
 */
private fun Any?.asLong(default: Long = 0L): Long = when (this) {
    is Number -> toLong()
    is String -> toLongOrNull() ?: default
    is Boolean -> if (this) 1L else 0L
    else -> default
}

/**
 * Scalars are kept as they are and passed on to Item; anything else, including null, becomes "".
 */
private fun Any?.asPaytaxesValue(): Any = when (this) {
    is Number, is String, is Boolean -> this
    else -> ""
}

private fun Any?.asPaytaxesTypeValue(): Any = when (this) {
    is Number, is String, is Boolean -> this
    else -> 1
}
