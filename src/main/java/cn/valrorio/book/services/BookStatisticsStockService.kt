/*
 * Keeps stock statistics query filters per book, along with the condition the server last returned
 * for each book, and turns them into POST requests for the stock list, summary data, person filter
 * lists and deleted filters. One shared instance tracks the current book id, and setCurrentBookId
 * must get a positive id before any request is sent. Until then, or while the user id is not
 * positive, every request method returns an empty result. Callers change filters only through
 * updateStockStatParams, which stores the edited object back under the current book. Network and
 * parsing exceptions are logged and turned into empty results.
 */
package cn.valrorio.book.services

import cn.valrorio.common.models.PersonFilterRef
import cn.valrorio.common.models.StockFilterParams
import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import java.util.Calendar

class BookStatisticsStockService private constructor() {

    private val logger = Logger("BookStatisticsStockService")
    /**
     * Zero means no book is selected, and every request method returns early while it stays at
     * zero.
     */
    private var currentBookId: Long = 0
    /**
     * Entries are never removed, so each book selected so far keeps its own filter set under its
     * id.
     */
    private val paramsByBook = linkedMapOf<Long, StockStatQueryParams>()
    /**
     * Filled only from successful list responses; re-selecting a different book drops that book's
     * entry.
     */
    private val conditionByBook = linkedMapOf<Long, StockStatCondition?>()

    companion object {
        @Volatile
        private var instance: BookStatisticsStockService? = null

        // The unlocked read relies on the @Volatile field, and the second null check inside
        // synchronized stops two threads from each constructing an instance.
        fun getInstance(): BookStatisticsStockService {
            return instance ?: synchronized(this) {
                instance ?: BookStatisticsStockService().also {
                    instance = it
                }
            }
        }
    }

    fun setCurrentBookId(bookId: Long) {
        // Non-positive ids are ignored. Switching to another book, even one seen before, resets
        // its params to defaults. For example, with current 5, calling with 7 resets book 7, but
        // calling with 7 again changes nothing.
        if (bookId > 0 && currentBookId != bookId) {
            currentBookId = bookId
            paramsByBook[bookId] = createDefaultParams()
            conditionByBook.remove(bookId)
        }
    }

    fun getStockStatParams(): StockStatQueryParams {
        // getOrPut creates defaults on first access, so a call made while currentBookId is 0
        // stores an entry under key 0.
        return (paramsByBook.getOrPut(currentBookId) { createDefaultParams() }).copyData()
    }

    /**
     * The editor mutates the object from getStockStatParams, which is then stored for the current
     * book. If the editor throws, nothing is stored.
     */
    fun updateStockStatParams(editor: (StockStatQueryParams) -> Unit): StockStatQueryParams {
        val nextParams = getStockStatParams()
        editor(nextParams)
        paramsByBook[currentBookId] = nextParams
        return nextParams.copyData()
    }

    // Applies only the fields that are set in the partial update.
    fun updateStockStatParams(partial: StockStatQueryParamsUpdate): StockStatQueryParams {
        // Because null means "leave as is", this overload can replace a field but never clear it
        // to null.
        return updateStockStatParams { params ->
            partial.pageIndex?.let { params.pageIndex = it }
            partial.priceType?.let { params.priceType = it }
            partial.startPrice?.let { params.startPrice = it }
            partial.endPrice?.let { params.endPrice = it }
            partial.getcarPersons?.let { params.getcarPersons = it }
            partial.payPersons?.let { params.payPersons = it }
            partial.payeePersons?.let { params.payeePersons = it }
            partial.payAccounts?.let { params.payAccounts = it }
            partial.carLabels?.let { params.carLabels = it }
            partial.links?.let { params.links = it }
            partial.kaipiaos?.let { params.kaipiaos = it }
            partial.hechePersons?.let { params.hechePersons = it }
            partial.churus?.let { params.churus = it }
            partial.reports?.let { params.reports = it }
            partial.profits?.let { params.profits = it }
            partial.items?.let { params.items = it }
            partial.filters?.let { params.filters = it }
            partial.customerSources?.let { params.customerSources = it }
            partial.carports?.let { params.carports = it }
            partial.getcarChannels?.let { params.getcarChannels = it }
            partial.saletype?.let { params.saletype = it }
            partial.loan?.let { params.loan = it }
            partial.brandInfo?.let { params.brandInfo = it }
            partial.dateType?.let { params.dateType = it }
            partial.startDate?.let { params.startDate = it }
            partial.endDate?.let { params.endDate = it }
            partial.startInuseDate?.let { params.startInuseDate = it }
            partial.endInuseDate?.let { params.endInuseDate = it }
            partial.selectAll?.let { params.selectAll = it }
            partial.ignore?.let { params.ignore = it }
        }
    }

    fun updateStockStatParamsFromStock(stockParams: StockFilterParams): StockStatQueryParams {
        // Paging goes back to page 1 and selectAll to true, while only the date fields come from
        // the stock filter; every other filter keeps its stored value.
        return updateStockStatParams(StockStatQueryParamsUpdate(
            pageIndex = 1,
            dateType = stockParams.dateType,
            startDate = stockParams.startDate,
            endDate = stockParams.endDate,
            startInuseDate = stockParams.startInuseDate,
            endInuseDate = stockParams.endInuseDate,
            selectAll = true,
        ))
    }

    fun resetStockStatParams() {
        // With no book selected nothing is written, so unlike getStockStatParams no entry is
        // created under key 0.
        if (currentBookId > 0) {
            paramsByBook[currentBookId] = createDefaultParams()
        }
    }

    fun getStockStatCondition(): StockStatCondition {
        // Before any successful list response for this book, a freshly constructed condition is
        // returned.
        return conditionByBook[currentBookId]?.copyData() ?: StockStatCondition()
    }

    suspend fun getStockStatList(pageNum: Int, pageSize: Int): StockStatListResult {
        val currentParams = getStockStatParams()
        // This pageIndex is not stored and buildRequestBase does not send it; the page travels as
        // currentPage below.
        currentParams.pageIndex = pageNum

        val emptyResult = StockStatListResult(pageNum = pageNum, pageSize = pageSize)
        val userId = userService.user.userId
        // Captured before the suspending call, so the condition is stored under the book the
        // request was made for even if the current book changes meanwhile.
        val bookId = currentBookId
        if (userId <= 0 || bookId <= 0) {
            return emptyResult
        }

        return try {
            val requestBody = buildRequestBase(currentParams, userId, bookId) + mapOf(
                "currentPage" to pageNum,
                "pageSize" to pageSize,
            )

            val result = httpManager.post<Map<String, Any?>>("bill/get/statistic/stock?", requestBody)
            val data = mapValue(result, "data") ?: emptyMap()
            val bills = listValue(data, "bills").map { toBill(it) }
            val condition = toStockStatCondition(mapValue(data, "condition"))
            // Only a successful parse replaces the cached condition; on failure the previous one
            // stays.
            conditionByBook[bookId] = condition

            val pageInfo = mapValue(data, "pageInfo") ?: emptyMap()
            // pageNum and pageSize fall back to the requested values when pageInfo lacks them. For
            // example, {"total": 40} with page 2 and size 20 yields pageNum 2, pageSize 20 and
            // total 40.
            StockStatListResult(
                list = bills,
                condition = condition,
                data = (mapValue(data, "data") ?: emptyMap()) as Map<String, Any>,
                total = asInt(pageInfo["total"]),
                pageNum = asInt(pageInfo["pageNum"], pageNum),
                pageSize = asInt(pageInfo["pageSize"], pageSize),
                lastPage = asBoolean(pageInfo["lastPage"]),
                totalPage = asInt(pageInfo["totalPage"]),
            )
        } catch (e: Exception) {
            // Any exception, including one thrown while mapping a bill, discards the whole page
            // and returns emptyResult with the requested page values.
            logger.error("[BookStatisticsStockService] getStockStatList error", e.message)
            emptyResult
        }
    }

    suspend fun getStockStatStatisticsData(): Map<String, Any?> {
        val currentParams = getStockStatParams()
        val userId = userService.user.userId
        val bookId = currentBookId
        if (userId <= 0 || bookId <= 0) {
            return emptyMap()
        }

        return try {
            val requestBody = buildRequestBase(currentParams, userId, bookId)
            // Sends the same filter body as the list request, without the paging keys.
            val result = httpManager.post<Map<String, Any?>>("bill/get/statistic/stock/data?", requestBody)
            mapValue(result, "data") ?: emptyMap()
        } catch (e: Exception) {
            logger.error("[BookStatisticsStockService] getStockStatStatisticsData error", e.message)
            emptyMap()
        }
    }

    /**
     * The four person lookups differ only in endpoint; all share getPersons and the current
     * filters.
     */
    suspend fun getStockStatGetcarPersons(): List<PersonFilterRef> {
        return getPersons("bill/get/statistic/stock/getcarPersons")
    }

    suspend fun getStockStatPayPersons(): List<PersonFilterRef> {
        return getPersons("bill/get/statistic/stock/payerPersons")
    }

    suspend fun getStockStatPayeePersons(): List<PersonFilterRef> {
        return getPersons("bill/get/statistic/stock/payeePersons")
    }

    suspend fun getStockStatHechePersons(): List<PersonFilterRef> {
        return getPersons("bill/get/statistic/stock/hechePersons")
    }

    suspend fun getDelFilters(): Map<String, Any?> {
        val userId = userService.user.userId
        val bookId = currentBookId
        if (userId <= 0 || bookId <= 0) {
            return emptyMap()
        }

        return try {
            // Only the user, the book and a fixed sale status are sent; the stored filters play no
            // part here.
            val result = httpManager.post<Map<String, Any?>>("bill/get/delFilters", mapOf(
                "userId" to userId,
                "bookId" to bookId,
                "saleStatus" to "库存",
            ))
            mapValue(result, "data") ?: emptyMap()
        } catch (e: Exception) {
            logger.error("[BookStatisticsStockService] getDelFilters error", e.message)
            emptyMap()
        }
    }

    fun getLoadingText(): List<String> {
        val condition = getStockStatCondition()
        // The first entry is the loading text; nomoreInDate selects the longer end-of-list
        // message.
        return if (condition.nomoreInDate) {
            listOf("正在拼命拉取...", "-- 没有更多了 以上是您可查看的所有车辆 --")
        } else {
            listOf("正在拼命拉取...", "-- 没有更多了 --")
        }
    }

    /**
     * Reads data.list from the response and maps each element with toPersonFilterRef.
     */
    private suspend fun getPersons(url: String): List<PersonFilterRef> {
        val currentParams = getStockStatParams()
        val userId = userService.user.userId
        val bookId = currentBookId
        if (userId <= 0 || bookId <= 0) {
            return emptyList()
        }

        return try {
            val requestBody = buildRequestBase(currentParams, userId, bookId)
            val result = httpManager.post<Map<String, Any?>>(url, requestBody)
            val data = mapValue(result, "data") ?: emptyMap()
            listValue(data, "list").map { toPersonFilterRef(it) }
        } catch (e: Exception) {
            logger.error("[BookStatisticsStockService] getPersons error", e.message)
            emptyList()
        }
    }

    /**
     * Person and link lists are converted element by element with toMapValue, and brandInfo as a
     * single value. All other fields go out as stored, and pageIndex is never included.
     */
    private fun buildRequestBase(params: StockStatQueryParams, userId: Long, bookId: Long): Map<String, Any?> {
        return mapOf(
            "userId" to userId,
            "bookId" to bookId,
            "priceType" to params.priceType,
            "startPrice" to params.startPrice,
            "endPrice" to params.endPrice,
            "getcarPersons" to params.getcarPersons.map { toMapValue(it) },
            "payPersons" to params.payPersons.map { toMapValue(it) },
            "payeePersons" to params.payeePersons.map { toMapValue(it) },
            "payAccounts" to params.payAccounts,
            "carLabels" to params.carLabels,
            "links" to params.links.map { toMapValue(it) },
            "kaipiaos" to params.kaipiaos,
            "hechePersons" to params.hechePersons.map { toMapValue(it) },
            "churus" to params.churus,
            "reports" to params.reports,
            "profits" to params.profits,
            "items" to params.items,
            "filters" to params.filters,
            "customerSources" to params.customerSources,
            "carports" to params.carports,
            "getcarChannels" to params.getcarChannels,
            "saletype" to params.saletype,
            "loan" to params.loan,
            "brandInfo" to toMapValue(params.brandInfo),
            "dateType" to params.dateType,
            "startDate" to params.startDate,
            "endDate" to params.endDate,
            "startInuseDate" to params.startInuseDate,
            "endInuseDate" to params.endInuseDate,
            "selectAll" to params.selectAll,
            "ignore" to params.ignore,
        )
    }

    private fun createDefaultParams(): StockStatQueryParams {
        val calendar = Calendar.getInstance()
        // Moves the date to the last day of the current month, for example day 28 during February
        // of a non-leap year. Both end dates come from this calendar, and the other fields keep
        // their constructor defaults.
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH))
        return StockStatQueryParams(
            endDate = toDateText(calendar),
            endInuseDate = toYearMonthText(calendar),
            selectAll = true,
        )
    }
}

/**
 * Resolves the singleton once, when this file's top-level properties are initialized.
 */
val bookStatisticsStockService: BookStatisticsStockService = BookStatisticsStockService.getInstance()

/**
 * The property above already compiles to a JVM getter named getBookStatisticsStockService, so
 * without this JvmName the function's JVM signature would clash with it.
 */
@JvmName("getBookStatisticsStockServiceCall") fun getBookStatisticsStockService() = bookStatisticsStockService
