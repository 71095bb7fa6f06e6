// Kept out of the build (build/sources/finance.txt): declarations moved here from Propertydetail.kt that nothing
// calls; they are written against another version of the page (names and arguments the rest of
// the package does not have) and would need more than small mends to compile.
package cn.valrorio.finance.pages.bookset.stat.subjects.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import cn.valrorio.common.components.LabelPicker
import cn.valrorio.common.components.LabelPickerController
import cn.valrorio.common.services.booksetManagerService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.painterResource
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import cn.valrorio.common.services.getBooksetManagerService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.core.services.getHttpManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.components.LabelPickerOptions
import cn.valrorio.core.services.httpManager
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.Image
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.Refresher
import cn.valrorio.finance.R
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.ui.text.input.ImeAction
import cn.valrorio.common.components.LoadMore
import cn.valrorio.common.components.SearchInputBar
import androidx.compose.foundation.border
import androidx.compose.material3.Text
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.getDisplayService
import androidx.compose.foundation.interaction.collectIsPressedAsState
import cn.valrorio.common.components.PickerItem
import cn.valrorio.common.components.PickerResult
import cn.valrorio.finance.pages.bookset.stat.components.BooksetStatEmptyState
import cn.valrorio.finance.pages.bookset.stat.subjects.components.item.SubjectsItemData
import java.util.Calendar
import org.json.JSONArray
import org.json.JSONObject

/**
 * This keeps only the dates that contain the keyword, ignoring case. With an empty keyword every
 * entry matches, because contains("") is true.
 */
private fun searchDates(
    dates: MutableState<List<String>>,
    queryParam: MutableState<PropertyDetailParam>
) {
    val info = dates.value.filter { it.contains(queryParam.value.keyword, true) }
    // The filtered list replaces the state. Entries dropped here are gone from dates, so a later
    // search with a shorter keyword only sees what is left.
    dates.value = info
}

/**
 * Route data is built from a raw parameter map, starting from the defaults. A key that is missing
 * keeps code 0, level 0 or month null.
 */
private fun Map<String, Any?>.toPropertyDetailRouteData(): PropertyDetailRouteData {
    val defaultData = PropertyDetailRouteData()
    // code is passed Long.MIN_VALUE as its lower bound. level is passed 0 and Long.MAX_VALUE, the
    // only field given an explicit range.
    return defaultData.copy(
        code = parseLong(
            params = this,
            key = "code",
            defaultValue = defaultData.code,
            minValue = Long.MIN_VALUE
        ),
        level = parseLong(
            params = this,
            key = "level",
            defaultValue = defaultData.level,
            minValue = 0L,
            maxValue = Long.MAX_VALUE
        ),
        month = parseItem(this, "month", defaultData.month)
    )
}

/**
 * Code 0 together with level 0 means no specific property, and the title is "全部".
 */
private fun PropertyDetailRouteData.title(): String {
    if (code == 0L && level == 0L) {
        return "全部"
    }
    // Levels 0, 1 and 2 select Root, Catalog and Property. Any other level returns "全部" directly
    // from inside the when.
    val itemLevel = when (level) {
        0L -> ItemPropertyLevel.Root
        1L -> ItemPropertyLevel.Catalog
        2L -> ItemPropertyLevel.Property
        else -> return "全部"
    }
    // The first property at that level whose code equals the route code is used. If none matches,
    // the title is also "全部".
    val target = booksetManagerService.getItemProperties(itemLevel)
        .firstOrNull { it.code == code }
        ?: return "全部"
    // The numeric level comes first, so level 2 with name "X" gives "2 X". trim removes the
    // trailing space when the name is empty, leaving "2".
    return "$level ${target.name}".trim()
}

/**
 * level is narrowed with toInt, which keeps only the low 32 bits of a Long outside the Int range.
 */
private fun PropertyDetailRouteData.toQueryParam(): PropertyDetailParam {
    return PropertyDetailParam(
        code = code,
        level = level.toInt(),
        month = month
    )
}

/**
 * A null month is sent as an empty string, so the map holds only non-null values.
 */
private fun PropertyDetailParam.toParams(): Map<String, Any> {
    return mapOf(
        "code" to code,
        "level" to level,
        "month" to (month ?: "")
    )
}

/**
 * Only the page changes; every other query field is kept.
 */
private fun PropertyDetailParam.copyWithPage(page: Int): PropertyDetailParam {
    return copy(page = page)
}

/**
 * A new month resets page to 1, so paging restarts from the top for that month.
 */
private fun PropertyDetailParam.copyWithMonth(month: String?): PropertyDetailParam {
    return copy(month = month, page = 1)
}

/**
 * total, pageSize and lastPage pass through toInt; page is copied as it is.
 */
private fun pageState(pageInfo: PropertyDetailPageInfo): PropertyDetailPageState {
    return PropertyDetailPageState(
        total = pageInfo.total.toInt(),
        page = pageInfo.page,
        pageSize = pageInfo.pageSize.toInt(),
        lastPage = pageInfo.lastPage.toInt()
    )
}

/**
 * A null Int becomes 0; any other value passes through unchanged.
 */
private fun Int?.orZero(): Int {
    return this ?: 0
}

/**
 * The bookset id is read once at call time. It is both the cache key and the snapshot's bsId, and
 * code is taken from the current query.
 */
private fun saveCache(
    bsId: MutableLongState,
    queryParam: MutableState<PropertyDetailParam>,
    navTitle: MutableState<String>,
    routeData: MutableState<PropertyDetailRouteData>,
    pageInfo: MutableState<PropertyDetailPageInfo>,
    subjects: MutableState<List<PropertyDetailRow>>,
    dates: MutableState<List<String>>
) {
    PropertyDetailPageStateCache.put(
        bsId.longValue,
        PropertyDetailPageSnapshot(
            bsId = bsId.longValue,
            code = queryParam.value.code,
            queryParam = queryParam.value,
            navTitle = navTitle.value,
            routeData = routeData.value,
            pageInfo = pageInfo.value,
            subjects = subjects.value,
            dates = dates.value
        )
    )
}

/**
 * The content is stateless. It renders the values passed in and reports user actions back through
 * callbacks, here onBack and onRowClick.
 */
@Composable
private fun PropertyDetailContent(
    navTitle: String,
    queryParam: PropertyDetailParam,
    pageInfo: PropertyDetailPageInfo,
    subjects: List<PropertyDetailRow>,
    isLoading: Boolean,
    isRefreshing: Boolean,
    isLoadingMore: Boolean,
    showScrollToTop: Boolean,
    listState: LazyListState,
    onBack: () -> Unit,
    onKeywordChange: (String) -> Unit,
    onSearch: () -> Unit,
    onPickStartDate: () -> Unit,
    onPickEndDate: () -> Unit,
    onSort: () -> Unit,
    onRefresh: () -> Unit,
    onScrollToTop: () -> Unit,
    onRowClick: (PropertyDetailRow) -> Unit
) {
    Column(
        modifier = Modifier.fillMaxSize().background(Color.White)
    ) {
        // The back chevron in the left slot of the nav bar calls onBack.
        NavBar(
            left = {
                Icon(
                    painter = painterResource(Res.drawable.chevron_backward),
                    contentDescription = null,
                    tint = Color.Black,
                    modifier = Modifier.step_7().clickable { onBack() }
                )
            },
            title = navTitle,
            blurMode = BlurMode.BlurLight
        )
        // The column headers take the query level, so the header set follows the level being
        // viewed.
        StatSubjectsTableColumnHeaders(level = queryParam.level)
        Divider()
        // listState comes from the caller. The caller therefore owns the scroll position and can
        // derive its back-to-top visibility from it.
        LazyColumn(
            modifier = Modifier.fillMaxWidth(),
            state = listState
        ) {
            // For each row, null text becomes "", and a trailing "凭证" is removed from the
            // overview. The amounts are scaled by amountMinusWan, and a click reaches onRowClick
            // with that row.
            items(items = subjects) { row ->
                StatSubjectsTableRow(
                    enableClick = true,
                    time = row.date.orEmpty(),
                    drcr = row.drcr.orEmpty(),
                    overview = row.overview?.removeSuffix("凭证").orEmpty(),
                    debit = row.d.amountMinusWan(),
                    credit = row.c.amountMinusWan(),
                    endingBal = row.bal.amountMinusWan(),
                    onClick = { onRowClick(row) },
                    modifier = Modifier.clickable { onRowClick(row) }
                )
                // A divider follows every row, including the last one.
                Divider()
            }
            // After the last row comes 110dp of blank space plus the navigation bar inset.
            item {
                Spacer(
                    modifier = Modifier.fillMaxWidth().height(110.dp)
                        .navigationBarsPadding()
                )
            }
        }
    }
}

/**
 * null stays null. Any other value is divided by 10000 and its string form goes to decimal(2). For
 * example, 123456.0 becomes 12.3456 and "12.3456" is passed on.
 */
private fun Double?.amountMinusWan(): String? {
    if (this == null) {
        return null
    }
    val tmp = this / 10000.0
    return tmp.toString().decimal(2)
}

/**
 * Only the first character is used, followed by "月", so "5" gives "5月". An empty string makes
 * first() throw NoSuchElementException.
 */
private fun displayDate(date: String): String {
    return "${date.first()}月"
}

/**
 * The defaults, code 0 and level 0, are exactly the pair title() renders as "全部".
 */
data class PropertyDetailRouteData(
    val code: Long = 0L,
    val level: Long = 0L,
    val month: String? = null
)

/**
 * pageSize defaults to 0 and page and lastPage to 1. updateList falls back to these defaults,
 * keeping only the current pageSize, when a response carries no pageInfo.
 */
data class PropertyDetailPageInfo(
    val total: Int = 0,
    val page: Int = 1,
    val pageSize: Int = 0,
    val lastPage: Int = 1,
    val hasMore: Boolean = false
)

@Composable
fun StatSubjectsPropertydetailComponent(
    userId: Long,
    logger: Logger,
    onBack: () -> Unit = {},
    onResult: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // All page state lives in vars remembered by this composition. The local functions below read
    // and write them directly, so their order of calls decides what state a request sees.
    var routeData by remember { mutableStateOf(PropertyDetailRouteData()) }
    var title by remember { mutableStateOf("") }
    var queryParam by remember { mutableStateOf(PropertyDetailParam()) }
    var pageInfo by remember { mutableStateOf(PropertyDetailPageInfo()) }
    var rows by remember { mutableStateOf(emptyList<PropertyDetailRow>()) }
    var tabs by remember { mutableStateOf(emptyList<String>()) }
    var loading by remember { mutableStateOf(false) }
    var refreshing by remember { mutableStateOf(false) }
    var loadingMore by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf("") }
    // 0 means no bookset has been resolved yet. getList calls ensureContext only while this value
    // is 0 or below.
    var currentBsId by remember { mutableLongStateOf(0L) }

    // Keeps the current page in the per-bookset cache so it can be restored later.
    fun savePageState() {
        // Saving happens only once the bookset id is positive and the code is non-blank. The
        // return is a non-local return from the inline let, so it exits savePageState itself.
        currentBsId.takeIf { it > 0L }?.let { targetBsId ->
            if (queryParam.code.isBlank()) return
            // The snapshot fields are passed by position, so their order has to match the
            // snapshot's constructor.
            PropertyDetailPageStateCache.save(
                PropertyDetailPageSnapshot(
                    targetBsId,
                    queryParam.code,
                    title,
                    routeData,
                    queryParam,
                    pageInfo,
                    rows,
                    tabs
                )
            )
        }
    }

    val listState = rememberLazyListState()
    // Back-to-top becomes visible once the first item has left the top, or once the first item is
    // scrolled at least 50 pixels. derivedStateOf recomputes only when those two list values
    // change.
    val showBackTop by remember {
        derivedStateOf { listState.firstVisibleItemIndex > 0 || listState.firstVisibleItemScrollOffset >= 50 }
    }

    // Resolves the bookset id from the manager service, falling back to the last stored one.
    suspend fun ensureContext(): Long {
        // A positive id from the manager service wins and is cached in currentBsId for later
        // calls.
        val serviceBsId = getBooksetManagerService().getCurrentBsId()
        if (serviceBsId > 0L) {
            currentBsId = serviceBsId
            return serviceBsId
        }
        // Otherwise "lastBooksetId" is read from storage synchronously. Any exception during the
        // read becomes 0, which getList treats as no bookset.
        val storedBsId = runCatching {
            StorageUtil.getInstance().getSync("lastBooksetId", 0L).asLong()
        }.getOrDefault(0L)
        // The result is stored even when it is 0, so the next getList tries ensureContext again.
        currentBsId = storedBsId
        return storedBsId
    }

    fun updateList(mode: String, data: Map<String, Any?>?) {
        // Entries that are not maps, or that fail to convert, are dropped by mapNotNull. A missing
        // "subjects" value goes through asList.
        val list = data?.get("subjects").asList().mapNotNull { it.asMap()?.toPropertyDetailRow() }
        val info = data?.get("pageInfo").asMap()?.toPropertyDetailPageInfo()
            ?: PropertyDetailPageInfo(pageSize = pageInfo.pageSize)
        // "reload" and "refresh" replace the rows with the new page. Any other mode merges the
        // page into the existing rows through mergeRows.
        rows = if (mode != "reload" && mode != "refresh") mergeRows(rows, list) else list
        pageInfo = info
        // The cache is updated after every successful list update.
        savePageState()
    }

    suspend fun getList(mode: String): Boolean {
        // The cached bookset id is used when it is positive; otherwise it is resolved now.
        val targetBsId = currentBsId.takeIf { it > 0L } ?: ensureContext()
        // Without a positive user id, a positive bookset id and a non-blank code, nothing is
        // requested and the result is false.
        if (userId <= 0L || targetBsId <= 0L || queryParam.code.isBlank()) {
            return false
        }
        // Refresh and reload start over; otherwise continue after the rows already loaded.
        val nextPageNum = if (mode != "refresh" && mode != "reload") {
            // The next page number comes from the number of rows already loaded, plus one.
            // "refresh" and "reload" always request page 1.
            rows.size.floorPage(pageInfo.pageSize) + 1
        } else {
            1
        }
        // The requested page is recorded before the call, so it stays in pageInfo even if the
        // request then fails.
        pageInfo = pageInfo.copy(pageNum = nextPageNum)
        return try {
            // Only the post runs on the IO dispatcher. withContext returns to the caller's
            // context, so updateList writes state there.
            val response = withContext(Dispatchers.IO) {
                getHttpManager().post<Map<String, Any?>>(
                    "finance/stat/subject/query",
                    mapOf(
                        "uid" to userId,
                        "bsId" to targetBsId,
                        "sdate" to queryParam.sdate,
                        "edate" to queryParam.edate,
                        "code" to queryParam.code,
                        "keyword" to queryParam.keyword,
                        "desc" to queryParam.desc,
                        "pageNum" to nextPageNum,
                        "pageSize" to pageInfo.pageSize
                    )
                )
            }
            // Data is applied only when the response code is 200. Any other code returns false and
            // leaves the rows unchanged.
            if (response.responseCode() == 200) {
                updateList(mode, response["data"].asMap())
                true
            } else {
                false
            }
        } catch (e: Exception) {
            // The error is logged with the exception's message, or with the exception itself when
            // the message is null. It is then absorbed into a false result.
            logger.error("[StatSubjectsPropertydetail] getList failed", e.message ?: e)
            false
        }
    }
}

// Date-picker wrappers of that version (arguments in another order than the page passes):
private fun openStartDatePicker(
    controller: LabelPickerController,
    paramState: MutableState<PropertyDetailParam>,
    keywordState: MutableState<String>,
    routeState: MutableState<PropertyDetailRouteData>,
    scope: CoroutineScope,
    pageNo: MutableLongState,
    pageInfoState: MutableState<PropertyDetailPageInfo>,
    rowsState: MutableState<List<PropertyDetailRow>>,
    subjectsState: MutableState<List<String>>,
    loadingState: MutableState<Boolean>,
    refreshingState: MutableState<Boolean>,
    listState: LazyListState,
    requestId: Long,
    logger: Logger,
    showGoTopState: MutableState<Boolean>
) {
    // This forwards every argument in the same order and adds "sdate" as the field.
    openDatePicker(
        controller, paramState, keywordState, routeState, scope, pageNo, pageInfoState, rowsState,
        subjectsState, loadingState, refreshingState, listState, requestId, logger, showGoTopState, "sdate"
    )
}

/**
 * This takes the same arguments as openStartDatePicker and passes them through unchanged.
 */
private fun openEndDatePicker(
    controller: LabelPickerController,
    paramState: MutableState<PropertyDetailParam>,
    keywordState: MutableState<String>,
    routeState: MutableState<PropertyDetailRouteData>,
    scope: CoroutineScope,
    pageNo: MutableLongState,
    pageInfoState: MutableState<PropertyDetailPageInfo>,
    rowsState: MutableState<List<PropertyDetailRow>>,
    subjectsState: MutableState<List<String>>,
    loadingState: MutableState<Boolean>,
    refreshingState: MutableState<Boolean>,
    listState: LazyListState,
    requestId: Long,
    logger: Logger,
    showGoTopState: MutableState<Boolean>
) {
    // This forwards every argument in the same order and adds "edate" as the field.
    openDatePicker(
        controller, paramState, keywordState, routeState, scope, pageNo, pageInfoState, rowsState,
        subjectsState, loadingState, refreshingState, listState, requestId, logger, showGoTopState, "edate"
    )
}

