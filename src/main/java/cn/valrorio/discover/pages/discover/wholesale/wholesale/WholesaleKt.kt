/*
 * Loads and shows the wholesale car list and handles its surrounding screen state, stored in
 * Compose state holders that the functions below read and write. wholesaleScreenLoadData fetches
 * page 1, fills the paged data source and the car list, and stores the request parameters.
 * wholesaleScreenRequestSmoothPage reads those stored parameters to fetch later pages. Each
 * backend response is turned into a SmoothPagedListPage of rows keyed by car id, and
 * wholesaleScreenOnSmoothPageLoaded copies the source's loaded items back into state. Other
 * helpers set the no-published-cars flag, time the return shake and normalize loosely typed map
 * values into text and brand items.
 */
package cn.valrorio.discover.pages.discover.wholesale.wholesale

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.components.SmoothPagedListPage
import cn.valrorio.common.services.getUserService
import cn.valrorio.core.utils.Logger
import cn.valrorio.discover.services.asLong
import cn.valrorio.discover.services.asListValue
import cn.valrorio.discover.services.asString
import org.json.JSONObject

private val logger = Logger("WholesalePage")

/**
 * Each accessor from here on reads or writes only the value of the holder it is given.
 */
private fun readRequestParam(it: MutableState<WholesaleParam>): WholesaleParam = it.value

private fun wholesaleScreenLambda40(it: MutableState<List<WholesaleCarRow>>): List<WholesaleCarRow> = it.value

private fun readLastShakeAt(it: MutableLongState): Long = it.longValue

internal fun wholesaleRowKey(row: WholesaleCarRow): Any = row.stableKey()

internal fun currentRequestParam(it: MutableState<WholesaleParam>): WholesaleParam = it.value

private fun readLoading(it: MutableState<Boolean>): Boolean = it.value

private fun setLoading(it: MutableState<Boolean>, value: Boolean) {
    it.value = value
}

private fun readRefreshing(it: MutableState<Boolean>): Boolean = it.value

private fun setRefreshing(it: MutableState<Boolean>, value: Boolean) {
    it.value = value
}

private fun wholesaleScreenLambda49(it: MutableState<Boolean>): Boolean = it.value

private fun wholesaleScreenLambda50(it: MutableState<Boolean>, value: Boolean) {
    it.value = value
}

internal fun wholesaleScreenLambda52(it: MutableState<Boolean>): Boolean = it.value

private fun setHasNoPublishedCars(it: MutableState<Boolean>, value: Boolean) {
    it.value = value
}

internal fun wholesaleScreenLambda55(it: MutableState<Boolean>): Boolean = it.value

private fun setLoadFailed(it: MutableState<Boolean>, value: Boolean) {
    it.value = value
}

/**
 * True once the first visible item index reaches 3, that is, once items 0 to 2 are at least partly
 * above the top of the list.
 */
internal fun isScrolledPastThreeItems(state: LazyListState): Boolean = state.firstVisibleItemIndex >= 3

internal fun wholesaleScreenLambda37(it: MutableState<WholesaleCondition>): WholesaleCondition = it.value

internal fun readReturnTarget(it: MutableState<String>): String = it.value

private fun readLastTriggeredAt(it: MutableLongState): Long = it.longValue

private fun readPublishRedirectPending(it: MutableState<Boolean>): Boolean = it.value

private fun wholesaleScreenLambda71(it: MutableState<Boolean>, value: Boolean) {
    it.value = value
}

private fun wholesaleScreenLambda73(it: MutableState<String>): String = it.value

private fun wholesaleScreenLambda76(it: MutableLongState): Long = it.longValue

/**
 * Does nothing while the return target is blank or a publish redirect is pending. For example,
 * lastTriggeredAt 5000 with lastShakeAt 4000 leaves the timestamp unchanged until the shake side
 * records 5000.
 */
internal fun wholesaleScreenTriggerReturnShake(
    returnTarget: MutableState<String>,
    publishRedirectPending: MutableState<Boolean>,
    lastTriggeredAt: MutableLongState,
    lastShakeAt: MutableLongState
) {
    val target = readReturnTarget(returnTarget)
    if (target.isNotBlank() && !readPublishRedirectPending(publishRedirectPending)) {
        val last = readLastTriggeredAt(lastTriggeredAt)
        val shakeAt = readLastShakeAt(lastShakeAt)
        // Only start a new shake when none was triggered yet or the previous one has been played.
        if (last <= 0L || shakeAt == last) {
            lastTriggeredAt.longValue = System.currentTimeMillis()
        }
    }
}

/**
 * Without a runtime user id (0 or less) the flag is cleared. Otherwise it is set only when the
 * published count is exactly 0.
 */
internal suspend fun wholesaleScreenCheckPublishPermission(hasNoPublishedCars: MutableState<Boolean>) {
    val userId = getUserService().runtimeUserId
    if (userId <= 0L) {
        setHasNoPublishedCars(hasNoPublishedCars, false)
        return
    }
    setHasNoPublishedCars(hasNoPublishedCars, requestPublishedCarsCount(userId) == 0)
}

private fun wholesaleScreenToSmoothPage(
    response: WholesaleCarsResponse,
    requestedPage: Int
): SmoothPagedListPage<WholesaleCarRow> {
    val cars = response.cars.map { car ->
        WholesaleCarRow(car["id"].asLong(car["billId"].asLong(car["carId"].asLong())), car)
    }
    val condition = response.condition
    // A missing or negative totalPages becomes 0.
    val totalPages = condition?.totalPages?.coerceAtLeast(0) ?: 0
    // A page counts as last when the response says so, when the requested page has reached
    // totalPages (page 4 of 4), or when it holds fewer than 10 rows.
    val rawLastPage = response.isLastPage == true || (totalPages > 0 && requestedPage >= totalPages) || cars.size < 10
    // On a short last page the total is exact: page 3 with 7 rows gives 2 * 10 + 7 = 27. Otherwise
    // it is totalPages * 10, such as 40 for 4 pages, or 0 when totalPages is unknown.
    val estimatedSize = if (rawLastPage && cars.size < 10) {
        (requestedPage - 1) * 10 + cars.size
    } else {
        totalPages * 10
    }
    return SmoothPagedListPage(
        items = cars,
        total = estimatedSize,
        totalPage = totalPages,
        pageSize = 10,
        lastPage = rawLastPage,
        payload = response
    )
}

internal suspend fun wholesaleScreenRequestSmoothPage(
    requestParam: MutableState<WholesaleParam>,
    page: Int
): SmoothPagedListPage<WholesaleCarRow>? {
    // Filters come from the parameters stored by the last first-page load, while the user id and
    // page size are filled in again on each call. The result is null when there is no user id or
    // when the request returns null.
    val baseParam = readRequestParam(requestParam)
    val param = baseParam.copy(
        userId = getUserService().runtimeUserId,
        pageIndex = page,
        pageSize = 10
    )
    if (param.userId <= 0L) return null
    val response = requestWholesaleCars(param) ?: return null
    return wholesaleScreenToSmoothPage(response, page)
}

internal fun wholesaleScreenOnSmoothPageLoaded(
    dataSource: SmoothPagedListDataSource<WholesaleCarRow>,
    conditionState: MutableState<WholesaleCondition>,
    carsState: MutableState<List<WholesaleCarRow>>,
    currentPage: Int,
    result: SmoothPagedListPage<WholesaleCarRow>
) {
    (result.payload as? WholesaleCarsResponse)?.condition?.let { conditionState.value = it }
    carsState.value = dataSource.loadedItems()
}

internal suspend fun wholesaleScreenLoadData(
    dataSource: SmoothPagedListDataSource<WholesaleCarRow>,
    requestParam: MutableState<WholesaleParam>,
    isLoading: MutableState<Boolean>,
    isRefreshing: MutableState<Boolean>,
    currentParam: MutableState<WholesaleParam>,
    carsState: MutableState<List<WholesaleCarRow>>,
    loadFailed: MutableState<Boolean>,
    conditionState: MutableState<WholesaleCondition>,
    loadReason: String,
    baseParam: WholesaleParam = currentRequestParam(requestParam)
): Boolean {
    // A load or refresh already in flight makes this return false without a request, so two
    // first-page loads never overlap.
    if (readLoading(isLoading) || readRefreshing(isRefreshing)) {
        return false
    }
    val param = baseParam.copy(
        userId = getUserService().runtimeUserId,
        pageIndex = 1,
        pageSize = 10
    )
    // Both holders get the page-1 parameters, and later page requests read requestParam.
    requestParam.value = param
    currentParam.value = param
    // "refresh" calls beginFirstPage and leaves carsState untouched. It also raises isRefreshing
    // instead of isLoading. Any other reason empties the data source and the list before the
    // request.
    if (loadReason == "refresh") {
        dataSource.beginFirstPage()
    } else {
        dataSource.restoreCached(emptyList())
        carsState.value = emptyList()
    }
    if (loadReason == "refresh") {
        setRefreshing(isRefreshing, true)
    } else {
        setLoading(isLoading, true)
    }
    setLoadFailed(loadFailed, false)
    var loaded = false
    try {
        // A missing user id, a null response or any exception all set loadFailed. The finally
        // block clears both busy flags either way.
        if (param.userId > 0L) {
            val response = requestWholesaleCars(param)
            if (response != null) {
                response.condition?.let { conditionState.value = it }
                val page = wholesaleScreenToSmoothPage(response, 1)
                // The source is initialized with page 1 before the list state is set, so later
                // pages continue from this one.
                dataSource.initialize(page)
                carsState.value = page.items
                setLoadFailed(loadFailed, false)
                loaded = true
            } else {
                setLoadFailed(loadFailed, true)
            }
        } else {
            setLoadFailed(loadFailed, true)
        }
    } catch (e: Exception) {
        setLoadFailed(loadFailed, true)
        logger.error("[WholesalePage] loadData failed", e.message)
    } finally {
        setLoading(isLoading, false)
        setRefreshing(isRefreshing, false)
    }
    // True only when page 1 was fetched and handed to the data source.
    return loaded
}

// Entries with no brand, series or id text at all are dropped.
internal fun List<Map<String, Any?>>.normalizeBrandList(): List<WholesaleBrandItem> {
    return mapNotNull { item ->
        val brand = item.pickText("brand", "brandName", "pinpai")
        val series = item.pickText("series", "seriesName", "chexi")
        val carSeriesId = item.pickText("carSeriesId", "chexiId")
        val carBrandId = item.pickText("carBrandId", "pinpaiId")
        if (brand.isBlank() && series.isBlank() && carSeriesId.isBlank() && carBrandId.isBlank()) {
            null
        } else {
            WholesaleBrandItem(
                carSeriesId = carSeriesId,
                carBrandId = carBrandId,
                brand = brand,
                series = series,
            )
        }
    }
}

// First non-blank text found under the given keys, in order, or "".
private fun Map<String, Any?>.pickText(vararg keys: String): String {
    return keys.firstNotNullOfOrNull { key ->
        this[key].routeText().takeIf { it.isNotBlank() }
    }.orEmpty()
}

internal fun Any?.routeStringList(): List<String> {
    // Entries that are null or turn into blank text are dropped.
    return asListValue(this)
        .mapNotNull { item -> item.routeText().takeIf { it.isNotBlank() } }
}

// Loosely typed value as trimmed text; null, JSONObject.NULL and empty text give defaultValue.
internal fun Any?.routeText(defaultValue: String = ""): String {
    // Numbers and booleans use toString and never fall back to defaultValue, so 0 gives "0". Any
    // other type goes through asString and is trimmed.
    return when (this) {
        null -> defaultValue
        JSONObject.NULL -> defaultValue
        is String -> trim().ifEmpty { defaultValue }
        is Number, is Boolean -> toString()
        else -> asString().trim().ifEmpty { defaultValue }
    }
}
