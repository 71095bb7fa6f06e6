package cn.valrorio.discover.pages.discover.citywide.citywide.components.cars

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.components.SmoothPagedListPage
import cn.valrorio.common.services.userService
import cn.valrorio.discover.pages.discover.citywide.citywide.components.car_item.toCitywideCarItemData
import cn.valrorio.discover.services.CitywideCarParam
import cn.valrorio.discover.services.CitywideCarsResponse
import cn.valrorio.discover.services.citywideService
import cn.valrorio.discover.services.asLong

// 忽略参数的空回调。
internal fun emptyPairCallback(key: String, values: Map<*, *>) = Unit

// 忽略参数的空回调。
internal fun emptyMapCallback(values: Map<*, *>) = Unit

internal fun rowStableKey(row: CitywideCarRow): Any = row.stableKey()

// 读取保存用的参数。
private fun readParamForSave(state: androidx.compose.runtime.MutableState<CitywideCarParam>): CitywideCarParam {
    return state.value
}

// 读取请求用的参数。
private fun readParamForRequest(state: androidx.compose.runtime.MutableState<CitywideCarParam>): CitywideCarParam {
    return state.value
}

// 读取 _state 已加载行。
private fun readLoadedRows(state: androidx.compose.runtime.MutableState<List<CitywideCarRow>>): List<CitywideCarRow> {
    return state.value
}

// 读取 _state 筛选条件。
private fun readCondition(state: androidx.compose.runtime.MutableState<Map<String, List<String>>>): Map<String, List<String>> {
    return state.value
}

// 读取 _state 初始加载态。
private fun readBusy(state: androidx.compose.runtime.MutableState<Boolean>): Boolean {
    return state.value
}

// 写入 _state 是否正在加载。
private fun setBusy(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// 读取列表用的参数。
private fun readParamForList(state: androidx.compose.runtime.MutableState<CitywideCarParam>): CitywideCarParam {
    return state.value
}

// 读取 _state 是否有记录。
private fun readHasMore(state: androidx.compose.runtime.MutableState<Boolean>): Boolean {
    return state.value
}

// 写入 _state 是否有记录。
private fun setHasMore(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// 读取 _state 下拉刷新态。
private fun readRefreshing(state: androidx.compose.runtime.MutableState<Boolean>): Boolean {
    return state.value
}

// 写入 _state 下拉刷新态。
private fun setRefreshing(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// 读取 _state 是否最后一页。
private fun readLastPageFlag(state: androidx.compose.runtime.MutableState<Boolean>): Boolean {
    return state.value
}

// 写入 _state 是否最后一页。
private fun setLastPageFlag(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// 判断列表是否已远离顶部。
internal fun isScrolledPastTop(state: LazyListState): Boolean {
    // This is true once past the first item, or 100 pixels into it.
    return state.firstVisibleItemIndex > 0 || state.firstVisibleItemScrollOffset >= 100
}

// 读取 _state 是否已远离顶部。
private fun readScrolledFlag(state: androidx.compose.runtime.MutableState<Boolean>): Boolean {
    return state.value
}

// 写入 _state 是否已远离顶部。
private fun setScrolledFlag(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// 保存时读取 _state 关键词。
private fun readKeyword(state: androidx.compose.runtime.MutableState<String>): String {
    return state.value
}

// 保存时读取 _state 排序键。
private fun readSortKey(state: androidx.compose.runtime.MutableState<String>): String {
    return state.value
}

// 保存时读取 _state 标签摇动戳。
internal fun readSaveStamp(state: androidx.compose.runtime.MutableLongState): Long {
    return state.longValue
}

// 读取 _state 返回文案。
private fun readReturnText(state: androidx.compose.runtime.MutableState<String>): String {
    return state.value
}

// 读取 _state 待摇动文案。
private fun readPendingText(state: androidx.compose.runtime.MutableState<String>): String {
    return state.value
}

// 读取 _state 已缓存戳。
private fun readCachedStamp(state: androidx.compose.runtime.MutableLongState): Long {
    return state.longValue
}

// 读取 _state 摇动完成态。
private fun readShakeDone(state: androidx.compose.runtime.MutableState<Boolean>): Boolean {
    return state.value
}

// 写入 _state 摇动完成态。
private fun setShakeDone(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// 读取 _state 上次返回文案。
private fun readLastText(state: androidx.compose.runtime.MutableState<String>): String {
    return state.value
}

// 读取 _state 最近触发戳。
private fun readTriggerStamp(state: androidx.compose.runtime.MutableLongState): Long {
    return state.longValue
}

// 条件满足时触发返回后的标签摇动。
private fun triggerReturnShake(
    rowsRevision: Long,
    returnText: androidx.compose.runtime.MutableState<String>,
    doneState: androidx.compose.runtime.MutableState<Boolean>,
    cachedKey: androidx.compose.runtime.MutableLongState,
    shakeState: androidx.compose.runtime.MutableState<String>
) {
    val text = readReturnText(returnText)
    // A blank return text means there is nothing to shake.
    if (text.isBlank()) return
    if (readShakeDone(doneState)) return
    // Nothing happens until the rows have a positive revision.
    if (rowsRevision <= 0L) return
    // The same rows revision never triggers the shake twice.
    if (readCachedStamp(cachedKey) == rowsRevision) return
    setShakeText(shakeState, text)
}

// 保存瀑布流返回快照。
internal fun saveReturnState(
    source: SmoothPagedListDataSource<CitywideCarRow>,
    listState: LazyListState,
    paramState: androidx.compose.runtime.MutableState<CitywideCarParam>,
    conditionState: androidx.compose.runtime.MutableState<Map<String, List<String>>>,
    lastPageState: androidx.compose.runtime.MutableState<Boolean>,
    keywordState: androidx.compose.runtime.MutableState<String>,
    sortState: androidx.compose.runtime.MutableState<String>,
    shakeLastState: androidx.compose.runtime.MutableLongState,
    returnTextState: androidx.compose.runtime.MutableState<String>
) {
    // Only the first 10 contiguous loaded rows, one page, are stored as rows. The first visible
    // index and its pixel offset are saved alongside so the list position can be restored.
    CitywideCarsReturnCache.save(
        CitywideCarsCachedState(
            readParamForSave(paramState),
            source.contiguousLoadedItems().take(10),
            readCondition(conditionState),
            readLastPageFlag(lastPageState),
            source,
            readKeyword(keywordState),
            readSortKey(sortState),
            readSaveStamp(shakeLastState),
            readReturnText(returnTextState)
        ),
        listState.firstVisibleItemIndex,
        listState.firstVisibleItemScrollOffset
    )
}

// 将瀑布流业务响应转换为分页契约页。
private fun toSmoothPage(restored: Boolean, response: CitywideCarsResponse, pageIndex: Int): SmoothPagedListPage<CitywideCarRow> {
    // The row key comes from "id", with "billId" given to asLong as the second argument.
    val rows = response.cars.map { row ->
        CitywideCarRow(
            asLong(row["id"], asLong(row["billId"])),
            row,
            row.toCitywideCarItemData()
        )
    }
    // Negative page counts from the response are treated as 0.
    val rawTotalPages = response.totalPages.coerceAtLeast(0)
    // 非恢复时总页数最多取 5 页，每页 10 条。
    val totalPages = if (!restored && rawTotalPages > 0) rawTotalPages.coerceAtMost(5) else rawTotalPages
    // A page ends the list when it is page 5 or later outside a restore, when it reaches the known
    // total page count, or when it holds fewer than 10 rows. A totalPages of 0 counts as unknown,
    // so only the cap or a short page can end the list then.
    val isLastPage = (!restored && pageIndex >= 5) || (totalPages > 0 && pageIndex >= totalPages) || rows.size < 10
    // A short last page gives the exact count: page 3 with 4 rows gives 2 * 10 + 4 = 24. Otherwise
    // the total is estimated as totalPages * 10, so a reported 8 pages capped to 5 gives 50.
    val total = if (isLastPage && rows.size < 10) (pageIndex - 1) * 10 + rows.size else totalPages * 10
    return SmoothPagedListPage(rows, total, totalPages, 10, isLastPage, response)
}

// 请求一页瀑布流车源数据。
internal suspend fun requestSmoothPage(
    paramState: androidx.compose.runtime.MutableState<CitywideCarParam>,
    restored: Boolean,
    pageIndex: Int
): SmoothPagedListPage<CitywideCarRow>? {
    // The user id, page number and page size 10 always override whatever the saved parameter
    // holds.
    val requestParam = readParamForRequest(paramState).copy(
        userId = userService.runtimeUserId,
        pageNo = pageIndex,
        pageSize = 10
    )
    // A null response yields a null page with no fallback.
    val response = citywideService.getCars(requestParam) ?: return null
    return toSmoothPage(restored, response, pageIndex)
}

// 处理瀑布流分页页加载回调。
internal fun onSmoothPageLoaded(
    source: SmoothPagedListDataSource<CitywideCarRow>,
    conditionState: androidx.compose.runtime.MutableState<Map<String, List<String>>>,
    rowsState: androidx.compose.runtime.MutableState<List<CitywideCarRow>>,
    lastPageState: androidx.compose.runtime.MutableState<Boolean>,
    pageIndex: Int,
    page: SmoothPagedListPage<CitywideCarRow>
) {
    val response = page.payload as? CitywideCarsResponse
    val nextCondition = response?.condition
    // A missing or empty condition keeps the previous filter options instead of clearing them.
    if (nextCondition != null && nextCondition.isNotEmpty()) setCondition(conditionState, response?.condition.orEmpty())
    // This mirrors every loaded item, not only the contiguous run used for saving. The last-page
    // flag is read after the source has taken in this page.
    setLoadedRows(rowsState, source.loadedItems())
    setLastPageFlag(lastPageState, source.lastPage)
}
