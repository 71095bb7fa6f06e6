/*
 * Performs the initial load of the success customer list. It fetches the book info, and if its id
 * differs from the last one seen, it resets the filter state. It then applies, in this order, a
 * saved filter snapshot, sale persons passed from the route, and a route date filter onto `param`,
 * keeping the `selectedList` chips in step. Finally it reloads the list when it has never loaded
 * or a reload was deferred, and always refreshes the alarm count. All shared state lives in the
 * `MutableState` holders that the caller passes in.
 */
package cn.valrorio.book.pages.book.customer.customer.components.success

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.book.pages.book.customer.customer.CustomerFilterStateStore
import cn.valrorio.book.pages.book.customer.customer.CustomerListUiState
import cn.valrorio.book.pages.book.customer.customer.components.customer_item.CustomerListItem
import cn.valrorio.book.pages.book.customer.customer.components.success.components.statistics.CustomerSuccessStatisticsData
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.services.getUserService
import cn.valrorio.core.utils.Logger

/**
 * Suspends on the network-backed helpers it calls, so callers must run it from a coroutine.
 */
internal suspend fun successInitialLoad(
    listUiState: CustomerListUiState,
    initialDateType: String?,
    initialStartDate: String?,
    initialEndDate: String?,
    preserveFilterState: Boolean,
    initialSalePersons: List<SuccessPersonInfo>?,
    filterStateTabType: Int,
    isLoading: MutableState<Boolean>,
    firstLoading: MutableState<Boolean>,
    bookId: Long,
    logger: Logger,
    book: MutableState<SuccessBookInfo>,
    lastBookId: MutableState<Long>,
    pageState: SuccessPageState,
    param: MutableState<SuccessParam>,
    condition: MutableState<SuccessCondition>,
    soldData: MutableState<CustomerSuccessStatisticsData>,
    dataList: MutableState<List<CustomerListItem>>,
    selectedList: MutableState<List<SuccessSelectedFilterItem>>,
    keyword: MutableState<String>,
    pendingInitializationReload: MutableState<Boolean>,
    listState: LazyListState,
    pendingReload: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    showStatistics: Boolean,
    bindMode: Boolean,
    smoothList: MutableState<SmoothPagedListDataSource<CustomerListItem>>,
    tipMode: Boolean,
    errIndex: MutableIntState,
    alarmNum: MutableIntState,
) {
    // `firstLoading` is cleared early only when the list has loaded before and no load is running;
    // otherwise the first-load indicator stays on until the reload below handles it.
    if (listUiState.loadedOnce && !isLoading.value) {
        firstLoading.value = false
    }
    // The fetched book's id, not the `bookId` argument, is used below for both the snapshot lookup
    // and change detection.
    val bookInfo = successFetchBookInfo(bookId, logger)
    val hasRouteFilter = initialDateType != null || initialStartDate != null || initialEndDate != null
    // The snapshot is read only when preservation is requested and the route supplies neither sale
    // persons nor any date field; for example, a non-null `initialStartDate` makes this null, so
    // route arguments win over saved state.
    val restoredFilterSnapshot = if (preserveFilterState && initialSalePersons == null && !hasRouteFilter) {
        CustomerFilterStateStore.get(
            userId = getUserService().user.userId,
            bookId = bookInfo.bookId,
            tabType = filterStateTabType,
        )
    } else {
        null
    }
    // `book` is set before the comparison, while `lastBookId` still holds the previous id.
    book.value = bookInfo

    // Filters are reset and restored only when the book changes.
    if (bookInfo.bookId != lastBookId.value) {
        lastBookId.value = bookInfo.bookId
        // The reset runs before any restore, so the `ifBlank` fallbacks below read the reset
        // defaults rather than the previous book's values.
        successResetByBook(listUiState, pageState, param, condition, soldData, dataList, selectedList, keyword)
        restoredFilterSnapshot?.let { snapshot ->
            successApplyFilter(
                listUiState,
                param,
                keyword,
                selectedList,
                SuccessFilterResultData(
                    types = snapshot.types,
                    levels = snapshot.levels,
                    customerSources = snapshot.customerSources,
                    links = snapshot.links.map { link ->
                        SuccessLinkInfo(
                            bookId = link.bookId,
                            name = link.name,
                        )
                    },
                ),
            )
            // Overwrites the fields `successApplyFilter` does not set. Blank snapshot values for
            // `followPerson`, `positive`, `brand` and `dateType` keep the current value, but
            // `startDate`, `endDate` and `search` are copied even when blank.
            param.value = param.value.copy(
                page = 1,
                brandInfo = SuccessBrandInfo(
                    brand = snapshot.brandInfo.brand,
                    series = snapshot.brandInfo.series,
                    carBrandId = snapshot.brandInfo.carBrandId,
                    carSeries = snapshot.brandInfo.carSeries,
                    carSeriesId = snapshot.brandInfo.carSeriesId,
                ),
                getcarPersons = snapshot.getcarPersons.map { person ->
                    SuccessPersonInfo(
                        userId = person.userId,
                        name = person.name,
                        portrait = person.portrait,
                    )
                },
                salePersons = snapshot.salePersons.map { person ->
                    SuccessPersonInfo(
                        userId = person.userId,
                        name = person.name,
                        portrait = person.portrait,
                    )
                },
                followPerson = snapshot.followPerson.ifBlank { param.value.followPerson },
                followPersonInfo = normalizeFollowPerson(
                    SuccessPersonInfo(
                        userId = snapshot.followPersonInfo.userId,
                        name = snapshot.followPersonInfo.name,
                        portrait = snapshot.followPersonInfo.portrait,
                    ),
                ),
                positive = snapshot.positive.ifBlank { param.value.positive },
                brand = snapshot.brand.ifBlank { param.value.brand },
                dateType = snapshot.dateType.ifBlank { param.value.dateType },
                startDate = snapshot.startDate,
                endDate = snapshot.endDate,
                search = snapshot.search,
            )
            // Keeps the search box text equal to the restored `search` value in `param`.
            keyword.value = snapshot.search
            // A brand chip is shown only for a non-blank value other than "全部"; in every other
            // case this group is synced to an empty list, which clears it.
            successSyncSelected(selectedList, "车辆品牌", snapshot.brand.takeIf { it.isNotBlank() && it != "全部" }?.let { listOf(it) } ?: emptyList())
            successSyncSelected(selectedList, "收车人", snapshot.getcarPersons.map { it.name })
            successSyncSelected(selectedList, "销售人", snapshot.salePersons.map { it.name })
            // This chip group is always cleared, even though `followPersonInfo` is restored above.
            successSyncSelected(selectedList, "跟进人", emptyList())
            // No chip is shown for the default sort value "销售日期从近到远".
            successSyncSelected(selectedList, "排序方式", snapshot.positive.takeIf { it.isNotBlank() && it != "销售日期从近到远" }?.let { listOf(it) } ?: emptyList())
        }
        // This is non-null only when the snapshot is null, because the snapshot requires
        // `initialSalePersons == null`; it replaces `salePersons` and restarts at page 1.
        initialSalePersons?.let { salePersons ->
            param.value = param.value.copy(
                page = 1,
                salePersons = salePersons,
            )
            successSyncSelected(selectedList, "销售人", salePersons.map { it.name })
        }

        if (hasRouteFilter) {
            // Applied last, so route dates take priority. `dateType` is accepted only if it is one
            // of the two listed values. For example, `initialDateType` "X" with `initialStartDate`
            // "a" keeps the current `dateType` but sets `startDate` to "a".
            param.value = param.value.copy(
                page = 1,
                dateType = initialDateType?.takeIf { it == "销售日期" || it == "收车日期" } ?: param.value.dateType,
                startDate = initialStartDate ?: param.value.startDate,
                endDate = initialEndDate ?: param.value.endDate,
            )
        }
    }

    // This is computed before the flag below is cleared, so a deferred request still triggers this
    // reload.
    val shouldReloadAfterInitialization = !listUiState.loadedOnce ||
        pendingInitializationReload.value
    // The deferred request is consumed here, so it causes at most one reload from this call.
    pendingInitializationReload.value = false
    if (shouldReloadAfterInitialization) {
        successReload(
            listState,
            pageState,
            dataList,
            book,
            pendingInitializationReload,
            isLoading,
            pendingReload,
            condition,
            refreshing,
            loadingMore,
            listUiState,
            logger,
            showStatistics,
            bindMode,
            param,
            smoothList,
            tipMode,
            firstLoading,
            soldData,
            errIndex,
            false,
            false,
        )
    }
    // Runs whether or not a reload happened, using the `book` value set above.
    successRefreshAlarmNum(logger, book, alarmNum, bindMode)
}
