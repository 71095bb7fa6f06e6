package cn.valrorio.book.pages.book.customer.customer.components.success

import androidx.compose.runtime.MutableState
import cn.valrorio.book.pages.book.customer.customer.CustomerListUiState
import cn.valrorio.book.pages.book.customer.customer.components.success.components.statistics.CustomerSuccessStatisticsData
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun fetchBookInfo(bookId: Long, logger: Logger): SuccessBookInfo {
    // A non-positive bookId falls back to the service's current book; if that is also
    // non-positive, empty info is returned without any lookup.
    val resolvedBookId = if (bookId > 0) bookId else bookService.getBookId()
    return if (resolvedBookId <= 0) {
        SuccessBookInfo()
    } else {
        try {
            val book = withContext(Dispatchers.IO) {
                bookService.getBookById(resolvedBookId)
            }
            val jsonData = book?.jsonData.asMapFromJson()
            SuccessBookInfo(
                resolvedBookId,
                book?.bookRole ?: "",
                book?.bookType ?: "",
                jsonData["getCustomer"].asBoolean(),
                jsonData["getMycustomer"].asBoolean(),
                (book?.managerRole ?: 0) != 0
            )
        } catch (e: Throwable) {
            logger.error("[CustomerSuccess] fetchBookInfo error", e.message ?: "")
            // On failure the resolved id is still kept and every other field takes its default, so
            // later requests are still sent for this book.
            SuccessBookInfo(bookId = resolvedBookId)
        }
    }
}

// When [isPageActive] is set, the search text is sent with the request as well.
suspend fun requestSoldData(
    logger: Logger,
    bookInfoState: MutableState<SuccessBookInfo>,
    paramState: MutableState<SuccessParam>,
    soldDataState: MutableState<CustomerSuccessStatisticsData>,
    isPageActive: Boolean
) {
    // Returns before the loading event, so no show/hide pair is fired when there is no book or
    // user.
    if (currentBookInfo(bookInfoState).bookId <= 0 || userService.user.userId <= 0) return
    EventUtil.fire("customerSold-loading", mapOf("show" to true))
    try {
        val params = currentParam(paramState)
        val requestData = if (isPageActive) {
            mapOf(
                "userId" to userService.user.userId,
                "bookId" to currentBookInfo(bookInfoState).bookId,
                "type" to "sold",
                "search" to params.search,
                "brandInfo" to params.brandInfo.toRouteMap(),
                "getcarPersons" to params.getcarPersons.map { it.toRouteMap() },
                "salePersons" to params.salePersons.map { it.toRouteMap() },
                "followPersonId" to params.followPersonInfo.userId,
                "dateType" to params.dateType,
                "startDate" to params.startDate,
                "endDate" to params.endDate,
                "positive" to params.positive,
                "followPerson" to params.followPerson,
                "level" to params.level,
                "levels" to params.levels,
                "links" to params.links.map { it.toRouteMap() },
                "types" to params.types,
                "customerSources" to params.customerSources,
            )
        } else {
            // Same body as above minus "search", so the search text is ignored while the page is
            // inactive.
            mapOf(
                "userId" to userService.user.userId,
                "bookId" to currentBookInfo(bookInfoState).bookId,
                "type" to "sold",
                "brandInfo" to params.brandInfo.toRouteMap(),
                "getcarPersons" to params.getcarPersons.map { it.toRouteMap() },
                "salePersons" to params.salePersons.map { it.toRouteMap() },
                "followPersonId" to params.followPersonInfo.userId,
                "dateType" to params.dateType,
                "startDate" to params.startDate,
                "endDate" to params.endDate,
                "positive" to params.positive,
                "followPerson" to params.followPerson,
                "level" to params.level,
                "levels" to params.levels,
                "links" to params.links.map { it.toRouteMap() },
                "types" to params.types,
                "customerSources" to params.customerSources,
            )
        }
        val resp = withContext(Dispatchers.IO) { httpManager.post("customer/get/soldData?", requestData) }
        // Any other response code leaves the previous sold data in place.
        if (resp.responseCode() == 200) {
            setSoldData(soldDataState, resp["data"].asMap().toSoldStatisticsData())
        }
    } catch (e: Throwable) {
        logger.error("[CustomerSuccess] requestSoldData error", e.message ?: "")
    } finally {
        // Always hides the loading indicator after it was shown, including on a thrown error or a
        // non-200 response.
        EventUtil.fire("customerSold-loading", mapOf("show" to false))
    }
}

fun clearFilters(
    customerState: CustomerListUiState,
    refreshList: (Boolean) -> Unit,
    selectedFiltersState: MutableState<List<SuccessSelectedFilterItem>>,
    paramState: MutableState<SuccessParam>,
    immediately: Boolean = true
) {
    customerState.resetForQueryChange()
    setSelectedFilters(selectedFiltersState, emptyList())
    // copy keeps search, startDate, endDate and positive, so those survive clearing.
    val current = currentParam(paramState)
    setParam(
        paramState,
        current.copy(
            dateType = 1,
            followPersonInfo = SuccessPersonInfo(),
            followPerson = "销售日期从近到远",
            level = "全部",
            levels = emptyList(),
            links = emptyList(),
            customerSources = emptyList(),
            types = emptyList(),
            brandInfo = SuccessBrandInfo(),
            getcarPersons = emptyList(),
            salePersons = emptyList(),
            creators = emptyList()
        )
    )
    // Runs last so the refresh reads the cleared filters and params.
    refreshList(immediately)
}
