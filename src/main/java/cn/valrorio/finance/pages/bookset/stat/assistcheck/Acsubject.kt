/*
 * Loads the assist-check types and voucher dates for the current bookset and shows them as tabs
 * above a horizontal pager. Each page is an AssistcheckSubject that receives the route parameters,
 * the dates and a loadSignal counter. The page state (param, tabs, dates, activeTabIndex,
 * loadSignal and bsId) is saved as a snapshot in AcsubjectPageStateCache after each change.
 * initialize restores that snapshot when one exists; otherwise it runs loadDates and then
 * loadTabs. leavePage clears the cache. The helpers at the end coerce loosely typed map and JSON
 * values into the Kotlin types the page uses.
 */
package cn.valrorio.finance.pages.bookset.stat.assistcheck

import cn.valrorio.common.components.StandardTabItem
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.HorizontalDivider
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
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.common.components.LabelPickerController
import cn.valrorio.common.components.LabelPicker
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.getBooksetManagerService
import cn.valrorio.common.services.getUserService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.core.utils.Logger
import cn.valrorio.finance.R
import cn.valrorio.finance.pages.bookset.stat.assistcheck.components.subject.AssistcheckSubject
import cn.valrorio.finance.pages.bookset.stat.assistcheck.components.subject.clearAssistcheckSubjectTabState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.util.Calendar

/* ═══════════════════════ Page ═══════════════════════ */

@Composable
fun StatAssistcheckAcsubjectPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    val logger = remember { Logger("StatAssistcheckAcsubject") }
    val scope = rememberCoroutineScope()
    val currentUserId = remember { getUserService().getRuntimeUserId() }
    val labelPickerController = remember { LabelPickerController() }

    // Seeded from the route, then replaced either by the cached snapshot or by the last date that
    // loadDates finds.
    var param by remember { mutableStateOf(toRouteData(params)) }
    var activeTabIndex by remember { mutableIntStateOf(0) }
    var tabs by remember { mutableStateOf<List<AcsubjectTabItem>>(emptyList()) }
    var dates by remember { mutableStateOf<List<String>>(emptyList()) }
    // Incremented whenever the active tab or the tab list changes, and passed to every page, so
    // each such change gives the pages a new value.
    var loadSignal by remember { mutableLongStateOf(0L) }
    // A value of 0 or less means no bookset has been resolved yet; the load and save functions
    // bail out in that case.
    var bsId by remember { mutableLongStateOf(getBooksetManagerService().getCurrentBsId()) }
    // The page count lambda reads tabs, so the pager follows the current tab list.
    val pagerState = rememberPagerState(pageCount = { tabs.size })

    // Prefers the manager's current bookset id when it is positive. Otherwise it falls back to the
    // stored "lastBooksetId", and any failure in reading or converting that value gives 0. bsId is
    // written on both paths.
    suspend fun ensureContext(): Long {
        val currentBsId = getBooksetManagerService().getCurrentBsId()
        if (currentBsId > 0) {
            bsId = currentBsId
            return currentBsId
        }
        val resolvedBsId =
            runCatching { asLong(StorageUtil.getInstance().getSync("lastBooksetId", 0L)) }
                .getOrDefault(0L)
        bsId = resolvedBsId
        return resolvedBsId
    }

    // Snapshots are keyed by bookset, so nothing is saved until a positive id exists.
    fun savePageState() {
        val currentBsId = bsId
        if (currentBsId <= 0) return
        AcsubjectPageStateCache.save(
            AcsubjectPageSnapshot(
                bsId = currentBsId,
                activeTabIndex = activeTabIndex,
                tabs = tabs,
                dates = dates,
                routeParam = param,
            ),
        )
    }

    // A non-200 response returns silently and keeps the previous dates. On success, a non-blank
    // last date becomes both sdate and edate, so the range narrows to that single date.
    suspend fun loadDates() {
        val currentBsId = bsId.takeIf { it > 0 } ?: ensureContext()
        if (currentUserId <= 0 || currentBsId <= 0) return
        try {
            val res = withContext(Dispatchers.IO) {
                getHttpManager().post<Map<String, Any?>>(
                    "finance/voucher/date/get",
                    mapOf(
                        "uid" to currentUserId,
                        "bsId" to currentBsId,
                    ),
                )
            }
            if (res.responseCode() != 200) return
            val data = asMap(res["data"]) ?: emptyMap()
            dates = asStringList(data["dates"])
            val lastDate = dates.lastOrNull()
            if (!lastDate.isNullOrBlank()) {
                param = param.copy(sdate = lastDate, edate = lastDate)
                savePageState()
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that leaving the page is not reported as a network
            // error.
            throw e
        } catch (e: Exception) {
            logger.error("[StatAssistcheckAcsubject] getDate failed", e.message ?: e)
            Uni.showToast("网络异常，请稍后试")
        }
    }

    // The loading indicator is hidden on every exit path: after the response arrives and in both
    // catch branches.
    suspend fun loadTabs() {
        val currentBsId = bsId.takeIf { it > 0 } ?: ensureContext()
        if (currentUserId <= 0 || currentBsId <= 0) return
        Uni.showLoading()
        try {
            val res = withContext(Dispatchers.IO) {
                getHttpManager().post<Map<String, Any?>>(
                    "finance/assistcheck/types/get",
                    mapOf(
                        "uid" to currentUserId,
                        "bsId" to currentBsId,
                    ),
                )
            }
            Uni.hideLoading()
            if (res.responseCode() != 200) {
                Uni.showToast(asString(res["msg"], "加载失败"))
                return
            }
            val data = asMap(res["data"]) ?: emptyMap()
            val rawTypes = asList(data["types"])
            val nextTabs = rawTypes.mapNotNull { rawTab ->
                val item = asMap(rawTab) ?: return@mapNotNull null
                toAcsubjectTabItem(item)
            }
            tabs = nextTabs
            // Ids are compared as display text, so a Long 5 matches the String "5", and a Double
            // 5.0 renders as "5" and matches too.
            val matchedIndex = nextTabs.indexOfFirst { asDisplayText(it.id) == asDisplayText(param.typeId) }
            // When no tab matches, the old index is kept but clamped. For example, with 3 tabs and
            // activeTabIndex 4, the index becomes 2.
            activeTabIndex =
                when {
                    nextTabs.isEmpty() -> 0
                    matchedIndex >= 0 -> matchedIndex
                    activeTabIndex > nextTabs.lastIndex -> nextTabs.lastIndex
                    else -> activeTabIndex
                }
            loadSignal += 1
            savePageState()
        } catch (e: CancellationException) {
            Uni.hideLoading()
            throw e
        } catch (e: Exception) {
            logger.error("[StatAssistcheckAcsubject] getTabList failed", e.message ?: e)
            Uni.hideLoading()
            Uni.showToast("网络异常，请稍后再试")
        }
    }

    // The event is fired before any loading. A cache hit restores every field and skips the
    // network. A miss resets param from the route and loads dates before tabs, so the first page
    // params already carry the date chosen by loadDates.
    suspend fun initialize() {
        EventUtil.fire("show-selected-voucher", emptyMap<String, Any>())
        val currentBsId = ensureContext()
        val cached = AcsubjectPageStateCache.get(currentBsId)
        if (cached != null) {
            bsId = cached.bsId
            tabs = cached.tabs
            dates = cached.dates
            param = cached.routeParam
            // coerceAtLeast(0) is needed because an empty tab list has lastIndex -1, and
            // coerceIn(0, -1) would throw.
            activeTabIndex = cached.activeTabIndex.coerceIn(0, cached.tabs.lastIndex.coerceAtLeast(0))
            loadSignal += 1
            return
        }

        param = toRouteData(params)
        loadDates()
        loadTabs()
    }

    // Keyed on params, so a new route map runs initialize again.
    LaunchedEffect(params) {
        initialize()
    }

    // Carries a finished swipe into activeTabIndex. The inequality check means a page reached
    // through onTabClick, which set the index first, causes no second bump.
    LaunchedEffect(pagerState.settledPage) {
        if (activeTabIndex != pagerState.settledPage) {
            activeTabIndex = pagerState.settledPage
            loadSignal += 1
            savePageState()
        }
    }

    // Carries index changes made in code, such as a cache restore or a tab match, to the pager. It
    // is skipped while there are no pages to scroll to.
    LaunchedEffect(tabs.size, activeTabIndex) {
        if (tabs.isNotEmpty()) {
            val pagerTarget = activeTabIndex.coerceIn(0, tabs.lastIndex)
            if (pagerTarget != pagerState.currentPage) pagerState.scrollToPage(pagerTarget)
        }
    }

    // Clears both the per-bookset subject tab state and the whole page cache before going back, so
    // the next entry loads fresh data.
    fun leavePage() {
        clearAssistcheckSubjectTabState(bsId)
        AcsubjectPageStateCache.clear()
        onBack()
    }

    // Clamped like the restore path so the tab row never receives -1 while tabs is empty.
    val safeActiveTabIndex = activeTabIndex.coerceIn(0, tabs.lastIndex.coerceAtLeast(0))

    // State is updated before the scroll animation starts, so the settledPage effect finds the
    // indices equal when the animation ends.
    fun onTabClick(index: Int) {
        if (index == activeTabIndex) return
        activeTabIndex = index
        loadSignal += 1
        savePageState()
        scope.launch {
            pagerState.animateScrollToPage(index)
        }
    }

    // The snapshot is saved before leaving, so returning to this page goes through the cache
    // branch of initialize.
    fun navigateFromSubject(pageId: String, nextParams: Map<String, Any?>) {
        savePageState()
        onNavigate(pageId, nextParams)
    }

    AcsubjectScreen(
        tabs = tabs,
        activeTabIndex = safeActiveTabIndex,
        pagerStatePage = pagerState.currentPage,
        onBack = { leavePage() },
        onTabClick = { index -> onTabClick(index) },
        pager = {
            HorizontalPager(
                state = pagerState,
                modifier =
                    Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .background(colorResource(R.color.color_F0F0F0)),
            ) { page ->
                val tab = tabs.getOrNull(page) ?: return@HorizontalPager
                // "active" is true only for the page at activeTabIndex, while every page receives
                // the same loadSignal and dates.
                AssistcheckSubject(
                    params =
                        mapOf(
                            "typeId" to tab.id,
                            "p" to param.toRouteMap(),
                            "dates" to dates,
                            "active" to (activeTabIndex == page),
                            "loadSignal" to loadSignal,
                        ),
                    pickerController = labelPickerController,
                    onNavigate = { pageId, nextParams ->
                        navigateFromSubject(pageId, nextParams)
                    },
                )
            }
        },
    )

    // The same controller is handed to every page, so all pages share this single picker.
    LabelPicker(labelPickerController)
}

/* ═══════════════════════ Composables ═══════════════════════ */

@Composable
private fun AcsubjectScreen(
    tabs: List<AcsubjectTabItem>,
    activeTabIndex: Int,
    pagerStatePage: Int,
    onBack: () -> Unit,
    onTabClick: (Int) -> Unit,
    pager: @Composable ColumnScope.() -> Unit,
) {
    // The pager is a ColumnScope lambda so it can use weight(1f) to take the height left below the
    // nav bar and the tabs.
    Column(
        modifier = Modifier.fillMaxSize().background(colorResource(R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        NavBar(
            title = "辅助核算项目明细账",
            onBackClick = onBack,
        )
        AcsubjectTabs(tabs, activeTabIndex, pagerStatePage, onTabClick)
        pager()
    }
}

@Composable
private fun AcsubjectTabs(
    tabs: List<AcsubjectTabItem>,
    activeTabIndex: Int,
    pagerStatePage: Int,
    onTabClick: (Int) -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth().height(35.5.dp).background(colorResource(R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        LazyRow(
            modifier = Modifier.fillMaxWidth().height(35.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The key joins the index with the id text, so duplicate ids still give unique keys. A
            // tab is highlighted if it matches either activeTabIndex or the pager's current page,
            // so two tabs can be highlighted during a swipe.
            itemsIndexed(tabs, key = { index, tab -> "tab_${index}_${asDisplayText(tab.id)}" }) { index, tab ->
                StandardTabItem(tab.type, activeTabIndex == index || pagerStatePage == index, 32.5.dp, if (index == 0) 15.dp else 5.dp, { onTabClick(index) }, first = index == 0)
            }
        }
        HorizontalDivider(thickness = 0.5.dp, color = colorResource(R.color.color_DCDCDC))
    }
}

/* ═══════════════════════ Helpers ═══════════════════════ */

private fun toRouteData(source: Map<String, Any>): AcsubjectParam {
    // Looks for a nested "param" map first, then "routeParam", and otherwise treats the map itself
    // as flat. Missing dates default to the current month in YYYY-MM form.
    val route = asMap(source["param"]) ?: asMap(source["routeParam"]) ?: source
    val currentYearMonth = currentYearMonth()
    return AcsubjectParam(
        typeId = asTypeIdValue(route["typeId"]),
        search = asString(route["search"], ""),
        sdate = asString(route["sdate"], currentYearMonth),
        edate = asString(route["edate"], currentYearMonth),
        itemId = resolvePropItemId(route["itemId"]),
        itemName = asString(route["itemName"], ""),
    )
}

/**
 * An id of an unsupported type, or a missing id, becomes an empty string.
 */
private fun toAcsubjectTabItem(source: Map<String, Any?>): AcsubjectTabItem {
    return AcsubjectTabItem(
        id = asSubjectValue(source["id"]),
        type = asString(source["type"], ""),
    )
}

private fun currentYearMonth(): String {
    val calendar = Calendar.getInstance()
    // Calendar.MONTH is zero-based, hence the +1; padMonth turns 3 into "03".
    return "${calendar.get(Calendar.YEAR)}-${(calendar.get(Calendar.MONTH) + 1).padMonth()}"
}

private fun Int.padMonth(): String =
    if (this < 10) "0$this" else this.toString()

/**
 * Prefers "code" and falls back to "status", then 0. For example, {"status": "200"} yields 200
 * because asInt parses strings.
 */
private fun Map<String, Any?>.responseCode(): Int = asInt(this["code"], asInt(this["status"], 0))

/**
 * Converts nested objects and arrays recursively through toJsonValue, so the result holds only
 * maps, lists and plain values.
 */
private fun JSONObject.toMap(): Map<String, Any?> =
    buildMap {
        val keys = keys()
        while (keys.hasNext()) {
            val key = keys.next()
            put(key, opt(key).toJsonValue())
        }
    }

private fun JSONArray.toListValue(): List<Any?> =
    buildList(length()) {
        for (index in 0 until length()) {
            add(opt(index).toJsonValue())
        }
    }

private fun Any?.toJsonValue(): Any? =
    when (this) {
        // JSONObject.NULL is mapped to Kotlin null so that later null checks see it.
        null, JSONObject.NULL -> null
        is JSONObject -> toMap()
        is JSONArray -> toListValue()
        else -> this
    }

/**
 * Keys are converted with toString. A string is parsed as a JSON object, and an unparsable string
 * gives null rather than an empty map.
 */
private fun asMap(value: Any?): Map<String, Any?>? =
    when (value) {
        is Map<*, *> ->
            value.entries.associate { (key, nestedValue) ->
                key.toString() to nestedValue.toJsonValue()
            }
        is JSONObject -> value.toMap()
        is String -> runCatching { JSONObject(value).toMap() }.getOrNull()
        else -> null
    }

/**
 * Any value that cannot become a list yields an empty list, so callers can iterate without null
 * checks.
 */
private fun asList(value: Any?): List<Any?> =
    when (value) {
        is Collection<*> -> value.map { it.toJsonValue() }
        is JSONArray -> value.toListValue()
        is String -> runCatching { JSONArray(value).toListValue() }.getOrDefault(emptyList())
        else -> emptyList()
    }

/**
 * Blank strings fall back to the default, while numbers and booleans are rendered as text.
 */
private fun asString(value: Any?, defaultValue: String = ""): String =
    when (value) {
        null, JSONObject.NULL -> defaultValue
        is String -> value.ifBlank { defaultValue }
        is Number, is Boolean -> value.toString()
        else -> defaultValue
    }

/**
 * "12.7" fails toLongOrNull, parses as a double and truncates to 12; any other type gives the
 * default.
 */
private fun asLong(value: Any?, defaultValue: Long = 0L): Long =
    when (value) {
        is Number -> value.toLong()
        is String -> value.toLongOrNull() ?: value.toDoubleOrNull()?.toLong() ?: defaultValue
        is Boolean -> if (value) 1L else 0L
        else -> defaultValue
    }

private fun asInt(value: Any?, defaultValue: Int = 0): Int =
    when (value) {
        is Number -> value.toInt()
        is String -> value.toIntOrNull() ?: value.toDoubleOrNull()?.toInt() ?: defaultValue
        is Boolean -> if (value) 1 else 0
        else -> defaultValue
    }

/**
 * Numbers become Long, but strings stay strings, so the type of typeId follows the route. A blank
 * string gives "0".
 */
private fun asTypeIdValue(value: Any?): Any =
    when (value) {
        null, JSONObject.NULL -> 0L
        is Number -> value.toLong()
        is String -> if (value.isBlank()) "0" else value
        is Boolean -> if (value) 1L else 0L
        else -> 0L
    }

/**
 * Numbers, strings and booleans are kept as they are; anything else becomes "".
 */
private fun asSubjectValue(value: Any?): Any =
    when (value) {
        null, JSONObject.NULL -> ""
        is Number, is String, is Boolean -> value
        else -> ""
    }

/**
 * Numbers keep their original numeric type and strings are trimmed, so " 7 " becomes "7".
 */
private fun resolvePropItemId(value: Any?): Any =
    when (value) {
        null, JSONObject.NULL -> 0L
        is Number -> value
        is String -> value.trim().ifBlank { "0" }
        is Boolean -> if (value) 1L else 0L
        else -> 0L
    }

/**
 * Floats and doubles go through numberDisplayText so that whole values print without ".0", which
 * lets matches like the one in loadTabs succeed.
 */
private fun asDisplayText(value: Any?): String =
    when (value) {
        null, JSONObject.NULL -> ""
        is String -> value
        is Float -> numberDisplayText(value.toDouble())
        is Double -> numberDisplayText(value)
        is Number, is Boolean -> value.toString()
        else -> ""
    }

/**
 * Blank entries and entries of unsupported types are dropped rather than kept as empty strings.
 */
private fun asStringList(value: Any?): List<String> =
    asList(value).mapNotNull { item ->
        asString(item, "").takeIf { it.isNotBlank() }
    }

/**
 * NaN and infinities give "". For example, 3.0 gives "3" and 2.5 gives "2.5".
 */
private fun numberDisplayText(value: Double): String =
    if (!value.isFinite()) {
        ""
    } else if (value == value.toLong().toDouble()) {
        value.toLong().toString()
    } else {
        value.toString()
    }
