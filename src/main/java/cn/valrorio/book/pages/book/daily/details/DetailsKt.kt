package cn.valrorio.book.pages.book.daily.details

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R
import cn.valrorio.common.components.LabelPickerController
import cn.valrorio.common.components.Refresher
import cn.valrorio.common.models.DailyFilterParams
import cn.valrorio.common.models.DailyItemData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import cn.valrorio.book.services.BookDailyBillService
import cn.valrorio.common.models.ApprovalInfo
import cn.valrorio.common.models.DailyPersonFilterRef
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Reloads the first page in the default mode, whatever value the event carries.
private fun firstPageReloader(
    coroutineScope: CoroutineScope,
    showError: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    hasLoadedData: MutableState<Boolean>,
    currentSearchJobId: MutableIntState,
    isFirstLoad: MutableState<Boolean>,
    isRefreshing: MutableState<Boolean>,
    hasReachedLoadMoreThreshold: MutableState<Boolean>,
    currentPage: MutableIntState,
    dailyItems: MutableState<List<DailyItemData>>,
    hasNextPage: MutableState<Boolean>,
    isSameSearchCondition: MutableState<Boolean>,
    isSearchOperation: MutableState<Boolean>,
): (Any?) -> Unit = { _ ->
    loadFirstPage(coroutineScope, showError, errorMessage, hasLoadedData, currentSearchJobId, isFirstLoad, isRefreshing, hasReachedLoadMoreThreshold, currentPage, dailyItems, hasNextPage, isSameSearchCondition, isSearchOperation)
}

/**
 * Lays out the daily details list. Header, rows and footer all receive the same state holders, so
 * a change made by any one of them shows up in the others.
 */
@Composable
private fun DailyDetailsContent(
    listState: LazyListState,
    filterController: LabelPickerController,
    coroutineScope: CoroutineScope,
    searchQuery: String,
    currentSort: String,
    detailFilter: DailyFilterParams,
    isVisible: State<Boolean>,
    startTime: String,
    endTime: String,
    currentSearchJobId: MutableIntState,
    showLoading: MutableState<Boolean>,
    showError: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    hasLoadedData: MutableState<Boolean>,
    isFirstLoad: MutableState<Boolean>,
    isRefreshing: MutableState<Boolean>,
    hasReachedLoadMoreThreshold: MutableState<Boolean>,
    currentPage: MutableIntState,
    dailyItems: MutableState<List<DailyItemData>>,
    hasNextPage: MutableState<Boolean>,
    isSameSearchCondition: MutableState<Boolean>,
    isSearchOperation: MutableState<Boolean>,
    isStatisticsOnlyUpdate: MutableState<Boolean>,
    isFakeLoading: MutableState<Boolean>,
    showToTopButton: State<Boolean>,
) {
    // Pull-to-refresh passes LoadMode.REFRESH, unlike firstPageReloader, which always uses the
    // default mode.
    Refresher(
        onRefresh = { loadFirstPage(coroutineScope, showError, errorMessage, hasLoadedData, currentSearchJobId, isFirstLoad, isRefreshing, hasReachedLoadMoreThreshold, currentPage, dailyItems, hasNextPage, isSameSearchCondition, isSearchOperation, LoadMode.REFRESH) },
    ) {
        // The Box lets the to-top button sit over the list instead of taking a place in its
        // layout.
        Box(modifier = Modifier.fillMaxSize()) {
            // The background comes before navigationBarsPadding, so the grey also fills the inset
            // area under the system navigation bar.
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .background(colorResource(R.color.color_F0F0F0))
                    .navigationBarsPadding(),
                state = listState,
            ) {
                // The key carries the search job id, so each new search gives the header a new
                // key. Its item state is then dropped rather than kept from the last search.
                item(key = "daily_details_header_${currentSearchJobId.intValue}") {
                    dailyDetailsHeader(
                        filterController = filterController,
                        coroutineScope = coroutineScope,
                        searchQuery = searchQuery,
                        currentSort = currentSort,
                        detailFilter = detailFilter,
                        listState = listState,
                        isVisible = isVisible,
                        startTime = startTime,
                        endTime = endTime,
                        showLoading = showLoading,
                        showError = showError,
                        errorMessage = errorMessage,
                        hasLoadedData = hasLoadedData,
                        currentSearchJobId = currentSearchJobId,
                        isFirstLoad = isFirstLoad,
                        isRefreshing = isRefreshing,
                        hasReachedLoadMoreThreshold = hasReachedLoadMoreThreshold,
                        currentPage = currentPage,
                        dailyItems = dailyItems,
                        hasNextPage = hasNextPage,
                        isSameSearchCondition = isSameSearchCondition,
                        isSearchOperation = isSearchOperation,
                        isStatisticsOnlyUpdate = isStatisticsOnlyUpdate,
                        isFakeLoading = isFakeLoading,
                    )
                }
                // An empty list shows only the placeholder. The load-more footer is then never
                // composed, so paging cannot start until a first-page load brings in rows.
                if (dailyItems.value.isEmpty()) {
                    item(key = "daily_details_empty") {
                        dailyDetailsEmpty(isFirstLoad = isFirstLoad)
                    }
                } else {
                    // The list is read once here, so the row count and the row contents in this
                    // pass come from the same list even if a load replaces it meanwhile.
                    val currentDailyItems = dailyItems.value
                    itemsIndexed(
                        currentDailyItems,
                        // Keys change with the search job so a new search rebuilds the rows.
                        key = { itemIndex, _ -> "${currentSearchJobId.intValue}_$itemIndex" },
                    ) { _, item ->
                        dailyDetailsListItem(
                            item = item,
                            currentSort = currentSort,
                            detailFilter = detailFilter,
                            listState = listState,
                            isVisible = isVisible,
                            coroutineScope = coroutineScope,
                            isSearchOperation = isSearchOperation,
                            showError = showError,
                            errorMessage = errorMessage,
                            hasLoadedData = hasLoadedData,
                            showLoading = showLoading,
                            dailyItems = dailyItems,
                            hasNextPage = hasNextPage,
                            currentPage = currentPage,
                            isSameSearchCondition = isSameSearchCondition,
                            isStatisticsOnlyUpdate = isStatisticsOnlyUpdate,
                        )
                    }
                    // The footer has a fixed key and always comes after the last row, so it is
                    // composed only once the user scrolls to the end of the rows.
                    item(key = "daily_details_load_more") {
                        dailyDetailsLoadMore(
                            coroutineScope = coroutineScope,
                            isRefreshing = isRefreshing,
                            hasNextPage = hasNextPage,
                            isFirstLoad = isFirstLoad,
                            hasReachedLoadMoreThreshold = hasReachedLoadMoreThreshold,
                            currentPage = currentPage,
                            dailyItems = dailyItems,
                            isSameSearchCondition = isSameSearchCondition,
                        )
                    }
                }
            }
            // The button needs both the visibility flag and at least one row. Scrolling to index 0
            // lands on the header item.
            if (showToTopButton.value && dailyItems.value.isNotEmpty()) {
                // Clipping 45dp of size with a 45dp corner radius gives a circle. Because clip
                // comes before clickable, the touch ripple is bounded by that circle too. The
                // padding keeps the button 16dp from the end and 90dp above the bottom.
                Image(
                    painter = painterResource(R.drawable.totop),
                    contentDescription = null,
                    contentScale = ContentScale.Fit,
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(end = 16.dp, bottom = 90.dp)
                        .size(45.dp)
                        .clip(RoundedCornerShape(45.dp))
                        .clickable { coroutineScope.launch { listState.animateScrollToItem(0) } },
                )
            }
        }
    }
}

private val dailyDetailsTimeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())

internal fun BookDailyBillService.restoreDetailsParams(params: DailyFilterParams) {
    updateDailyParams(
        mapOf(
            "pageIndex" to params.pageIndex,
            "checkDate" to params.checkDate,
            "dateType" to params.dateType,
            "startDate" to params.startDate,
            "endDate" to params.endDate,
            "saleType" to params.saleType,
            "person" to params.person,
            "persons" to params.persons,
            "links" to params.links,
            "item" to params.item,
            "payType" to params.payType,
            "appr" to params.appr,
            "searchVal" to params.searchVal,
        ),
    )
}

// Newest bills first, ordered by their create time.
private fun List<DailyItemData>.sortDailyDetailsBills(): List<DailyItemData> =
    sortedByDescending { it.createTime.toDailyDetailsMs() }

// Unparseable or blank timestamps count as 0.
private fun String.toDailyDetailsMs(): Long {
    // Only the first 19 characters are kept, the length of "yyyy-MM-dd HH:mm:ss", so trailing
    // fractions or zone text are dropped before parsing. A blank value short-circuits to 0.
    val normalized = trim().take(19).takeIf(String::isNotBlank) ?: return 0L
    // Slashes become dashes so "yyyy/MM/dd HH:mm:ss" parses with the same pattern. Any parse
    // failure gives 0, which puts that bill last in the descending sort.
    return runCatching { dailyDetailsTimeFormat.parse(normalized.replace("/", "-"))?.time ?: 0L }
        .getOrDefault(0L)
}

// Bills with a known id replace the existing entry in place; unknown ones are appended.
internal fun mergeDetailsBills(
    current: List<DailyItemData>,
    next: List<DailyItemData>,
): List<DailyItemData> {
    // With nothing new, the same list instance comes back rather than a copy.
    if (next.isEmpty()) return current
    val result = current.toMutableList()
    next.forEach { item ->
        val index = result.indexOfFirst { it.billId == item.billId }
        // Existing entries keep their position. If next repeats an id, the later item overwrites
        // the earlier one, because the first copy was appended and is then found.
        if (index >= 0) result[index] = item else result += item
    }
    return result
}

/**
 * refreshTick and index make every key change after a refresh. The amount, update time and date
 * change it when a bill is edited.
 */
internal fun DailyItemData.dailyDetailsItemKey(index: Int, refreshTick: Int): String =
    listOf(
        "daily_details",
        refreshTick,
        index,
        billId,
        moneyStr,
        updateTime,
        date,
    ).joinToString("_")

internal fun DailyItemData.toDetailsRouteMap(): Map<String, Any?> =
    mapOf(
        "billId" to billId,
        "itemName" to itemName,
        "moneyStr" to moneyStr,
        "saleStatus" to saleStatus,
        "bookkeeper" to bookkeeper,
        "date" to date,
        "createTime" to createTime,
        "createDate" to createDate,
        "updateTime" to updateTime,
        "remarks" to remarks,
        "overview" to overview,
        "refund" to refund,
        "refundId" to refundId,
        "approval" to approval.toDetailsRouteMap(),
        "imgList" to imgList,
        "click" to click,
        "closed" to closed,
    )

internal fun ApprovalInfo.toDetailsRouteMap(): Map<String, Any?> =
    mapOf(
        "status" to status,
        "recheck" to recheck,
    )

internal fun DailyPersonFilterRef.toRouteMap(): Map<String, Any?> =
    mapOf(
        "name" to name,
        "userId" to userId,
        "portrait" to portrait,
    )

/**
 * Accepts a list, a JSONArray, or a map or JSON string whose "list" field holds either. Anything
 * else yields an empty list.
 */
internal fun Any?.toDailyPersonList(): List<DailyPersonFilterRef> = when (this) {
    is List<*> -> mapNotNull { it.toDailyPersonOrNull() }
    is JSONArray -> buildList {
        for (index in 0 until length()) {
            opt(index).toDailyPersonOrNull()?.let(::add)
        }
    }
    else -> asMap()?.get("list")?.toDailyPersonList().orEmpty()
}

private fun Any?.toDailyPersonOrNull(): DailyPersonFilterRef? {
    val map = when (this) {
        is DailyPersonFilterRef -> return this
        else -> asMap()
    } ?: return null
    val name = map["name"].asString()
    val userId = map["userId"].asLong()
    // An entry is dropped only when the name is blank and the userId is not positive.
    return if (name.isBlank() && userId <= 0L) null else DailyPersonFilterRef(
        name = name,
        userId = userId,
        portrait = map["portrait"].asString(),
    )
}

internal fun currentYear(): Int =
    SimpleDateFormat("yyyy", Locale.getDefault()).format(Date()).toIntOrNull() ?: 2026

internal fun Any?.asMap(): Map<String, Any?>? = when (this) {
    is Map<*, *> -> this as Map<String, Any?>
    is JSONObject -> toMap()
    is String -> runCatching { JSONObject(this).toMap() }.getOrNull()
    else -> null
}

internal fun Any?.asString(default: String = ""): String = when (this) {
    null -> default
    is String -> this
    is Number, is Boolean -> toString()
    else -> toString()
}

/**
 * Decimal strings fall back to the default. Other numbers are truncated by toLong.
 */
private fun Any?.asLong(default: Long = 0L): Long = when (this) {
    null -> default
    is Long -> this
    is Int -> toLong()
    is Number -> toLong()
    is String -> toLongOrNull() ?: default
    is Boolean -> if (this) 1L else 0L
    else -> default
}

internal fun Any?.asStringList(): List<String> = when (this) {
    is List<*> -> mapNotNull { it?.toString()?.takeIf(String::isNotBlank) }
    is JSONArray -> buildList {
        for (index in 0 until length()) {
            opt(index)?.toString()
                ?.takeIf(String::isNotBlank)
                ?.let(::add)
        }
    }

    // A string that is not a JSON array is kept as a single entry.
    is String -> if (isBlank()) {
        emptyList()
    } else {
        // Blank array elements are skipped.
        runCatching {
            val array = JSONArray(this)
            buildList {
                for (index in 0 until array.length()) {
                    array.opt(index)?.toString()
                        ?.takeIf(String::isNotBlank)
                        ?.let(::add)
                }
            }
        }.getOrElse { listOf(this) }
    }

    else -> emptyList()
}

internal fun Long?.orZero(): Long = this ?: 0L

private fun JSONObject.toMap(): Map<String, Any?> = buildMap {
    val iterator = keys()

    while (iterator.hasNext()) {
        val key = iterator.next()
        val value = when (val item = opt(key)) {
            // JSONObject.NULL becomes null, and nested objects and arrays are converted
            // recursively into maps and lists.
            JSONObject.NULL -> null
            is JSONObject -> item.toMap()
            is JSONArray -> item.toListValue()
            else -> item
        }
        put(key, value)
    }
}

private fun JSONArray.toListValue(): List<Any?> = (0 until length()).map { index ->
    when (val item = opt(index)) {
        JSONObject.NULL -> null
        is JSONObject -> item.toMap()
        is JSONArray -> item.toListValue()
        else -> item
    }
}
