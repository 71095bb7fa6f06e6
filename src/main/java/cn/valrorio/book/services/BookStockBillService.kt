/*
 * Serves the in-stock bill screens of the current book. It keeps the stock filter parameters,
 * which live on the current book object, plus in-memory per-book state for sort/filter options and
 * keyword-search mode, and it posts filtered requests to the stock bill endpoints. Each network
 * method first reads the user id and the current book id, and returns an empty result when either
 * is not positive. List and statistics requests share the parameters from buildStockRequestParams.
 * The condition returned with a list is merged back through updateStockCondition, so later
 * getStockCondition calls see it. Exceptions are logged and turned into empty results.
 */
package cn.valrorio.book.services

import cn.valrorio.common.services.toBill
import cn.valrorio.common.models.PersonFilterRef
import cn.valrorio.common.models.StockFilterParams
import cn.valrorio.common.models.StockStatisticsData
import cn.valrorio.common.services.bookManagerService
import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger

/**
 * 账本在库账单服务 (BookStockBillService)
 *
 * 在库账单（出售状态=库存）的服务层。
 * 职责：
 * - 维护"在库账单"所需的筛选条件（StockFilterParams），按账本保存排序/筛选选项
 * - 加载状态与列表请求（分页、搜索）
 * - 按 ID 获取在库账单
 */
class BookStockBillService private constructor() {
    /**
     * Lazily created singleton using double-checked locking. The outer null check skips the lock
     * once an instance exists, and the inner check stops two threads that both saw null from
     * creating two instances.
     */
    companion object {
        /**
         * Volatile makes a write from one thread visible to threads that read without taking the
         * lock.
         */
        @Volatile
        private var instance: BookStockBillService? = null

        fun getInstance(): BookStockBillService {
            return instance ?: synchronized(this) {
                instance ?: BookStockBillService().also { instance = it }
            }
        }
    }

    private val logger = Logger("BookStockBillService")
    /**
     * Sort and filter options keyed by book id, kept only in memory for the life of this
     * singleton. Entries are written only by updateStockCondition and only for positive book ids.
     */
    private val stockConditionByBook = mutableMapOf<Long, StockCondition>()
    /**
     * Keyword-search mode keyed by book id. A missing entry counts as enabled in
     * shouldUseStockKeywordSearch.
     */
    private val stockKeywordSearchOnlyByBook = mutableMapOf<Long, Boolean>()

    // ==================== 高级筛选参数 ====================

    fun getStockParams(): StockFilterParams {
        // Reads the parameters from whichever book is current at call time, so a book switch
        // between calls changes which object is returned.
        return bookManagerService.book.stockParams
    }

    /**
     * Passes the book's parameter object to the editor to change in place. Nothing is copied or
     * stored by this method.
     */
    fun editStockParams(editor: (StockFilterParams) -> Unit) {
        val params = bookManagerService.book.stockParams
        editor(params)
    }

    fun setStockKeywordSearchOnly(enabled: Boolean) {
        val bookId = bookManagerService.currentBookId
        // With no valid current book the flag is dropped, not stored under a non-positive key.
        if (bookId <= 0) return
        stockKeywordSearchOnlyByBook[bookId] = enabled
    }

    fun shouldUseStockKeywordSearch(): Boolean {
        // A blank search text always means no keyword search, whatever flag is stored.
        if (getStockParams().search.isBlank()) return false
        val bookId = bookManagerService.currentBookId
        // Only an explicit false disables keyword search. For example, search "abc" with no stored
        // entry returns true, and an entry set to false returns false.
        return stockKeywordSearchOnlyByBook[bookId] != false
    }

    fun resetStockParams() {
        // Clears the brand and person filters and lists, restores the default sort option, clears
        // the search text and goes back to page 1. Fields not assigned here, such as location,
        // dateType, the date ranges, customerSources and profits, keep their values.
        editStockParams { params ->
            params.brand = "全部"
            params.brandInfo.brand = ""
            params.brandInfo.carBrandId = ""
            params.brandInfo.series = ""
            params.brandInfo.carSeriesId = ""
            params.carports = emptyList()
            params.getcarChannels = emptyList()
            params.getcarPersons = emptyList()
            params.positive = "收车日期从近到远"
            params.filters = emptyList()
            params.carLabels = emptyList()
            params.links = emptyList()
            params.kaipiaos = emptyList()
            params.hechePersons = emptyList()
            params.payAccounts = emptyList()
            params.churus = emptyList()
            params.reports = emptyList()
            params.items = emptyList()
            params.saletype = ""
            params.loan = emptyList()
            params.search = ""
            params.pageIndex = 1
        }
        // Runs after the edit, for the book current at that moment, and does nothing when there is
        // no valid book.
        setStockKeywordSearchOnly(false)
    }

    /**
     * Returns the in-progress text first and the end-of-list text second. The end text has its
     * longer form when the stored condition has nomoreInDate set.
     */
    fun getLoadingText(): List<String> {
        val condition = getStockCondition()
        return if (condition.nomoreInDate)
            listOf("正在拼命拉取...", "-- 没有更多了 以上是您可查看的所有车辆 --")
        else
            listOf("正在拼命拉取...", "-- 没有更多了 --")
    }

    // ==================== StockCondition 筛选条件 ====================

    fun getStockCondition(): StockCondition {
        // Falls back to a default with ten sort options when the current book has no stored entry.
        // That default is built on every call and is not saved into the map.
        val bookId = bookManagerService.currentBookId
        return stockConditionByBook[bookId] ?: StockCondition(
            positive = listOf(
                "收车日期从近到远",
                "收车日期从远到近",
                "成本价从高到低",
                "成本价从低到高",
                "零售标价从高到低",
                "零售标价从低到高",
                "首次上牌日期从近到远",
                "首次上牌日期从远到近",
                "车辆编号从小到大",
                "车辆编号从大到小",
            ),
        )
    }

    /**
     * Merges a new condition into the stored one. The filter, positive, brand, location, carport,
     * getcarChannel, getcarPerson, salePerson, carLabel and loan fields keep their previous value
     * when the new value is empty. Every other field comes straight from the new condition.
     */
    fun updateStockCondition(condition: StockCondition) {
        val bookId = bookManagerService.currentBookId
        if (bookId <= 0) return
        // With nothing stored yet, the previous value is the default condition. So a first update
        // with an empty positive field still ends up with the ten default sort options.
        val previous = stockConditionByBook[bookId] ?: getStockCondition()
        // For example, a new condition with an empty brand and a non-empty carport keeps the old
        // brand and takes the new carport.
        stockConditionByBook[bookId] = condition.copy(
            filter = condition.filter.ifEmpty { previous.filter },
            positive = condition.positive.ifEmpty { previous.positive },
            brand = condition.brand.ifEmpty { previous.brand },
            location = condition.location.ifEmpty { previous.location },
            carport = condition.carport.ifEmpty { previous.carport },
            getcarChannel = condition.getcarChannel.ifEmpty { previous.getcarChannel },
            getcarPerson = condition.getcarPerson.ifEmpty { previous.getcarPerson },
            salePerson = condition.salePerson.ifEmpty { previous.salePerson },
            carLabel = condition.carLabel.ifEmpty { previous.carLabel },
            loan = condition.loan.ifEmpty { previous.loan },
        )
    }

    // ==================== 网络请求 ====================

    /**
     * 获取在库账单列表
     */
    suspend fun getStockList(pageIndex: Int, pageSize: Int, ids: List<Long> = emptyList()): StockBillListResult {
        // Both ids are read once, before the request, so the whole call is tied to the book that
        // was current when it started.
        val userId = userService.user.userId
        val bookId = bookManagerService.currentBookId
        if (userId <= 0 || bookId <= 0) {
            return StockBillListResult(pageNum = pageIndex, pageSize = pageSize)
        }
        return try {
            // All current filter parameters go into the request, together with the requested page,
            // page size and optional ids.
            val params = buildStockRequestParams(pageIndex, pageSize, ids)
            // A response that is not a Map throws ClassCastException here, which the catch below
            // turns into an empty result.
            val responseData = httpManager.post("bill/get/stock", params) as Map<String, Any?>
            val code = responseCode(responseData)
            // A non-200 code gives the same fallback result as a failure, carrying the requested
            // page number and size.
            if (code != 200) return StockBillListResult(pageNum = pageIndex, pageSize = pageSize)
            val data = mapValue(responseData, "data") ?: return StockBillListResult(pageNum = pageIndex, pageSize = pageSize)
            // Only this path marks the result as successful.
            val result = data.toStockBillListResult(pageIndex, pageSize).copy(success = true)
            // The post suspends, so the user may switch books while it runs. The condition is
            // merged only if the same book is still current, because updateStockCondition writes
            // under the current book id.
            if (bookManagerService.currentBookId == bookId) updateStockCondition(result.condition)
            result
        } catch (e: Exception) {
            logger.error("[BookStockBillService] getStockList error", e.message)
            StockBillListResult(pageNum = pageIndex, pageSize = pageSize)
        }
    }

    /**
     * 获取在库账单统计数据
     */
    suspend fun getStockStatisticsResult(): StockStatisticsResult {
        // Uses the same filter parameters as the list, with the default page 1 and size 20, so the
        // totals match what getStockList filters.
        val userId = userService.user.userId
        val bookId = bookManagerService.currentBookId
        if (userId <= 0 || bookId <= 0) {
            return StockStatisticsResult()
        }
        return try {
            val params = buildStockRequestParams(pageIndex = 1, pageSize = 20)
            val responseData = httpManager.post("bill/get/stock/data", params) as Map<String, Any?>
            val code = responseCode(responseData)
            if (code != 200) return StockStatisticsResult()
            val data = mapValue(responseData, "data") ?: return StockStatisticsResult()
            // Success is set only when a data map is present and the code is 200.
            StockStatisticsResult(true, data.toStockStatisticsData())
        } catch (e: Exception) {
            logger.error("[BookStockBillService] getStockStatistics error", e.message)
            StockStatisticsResult()
        }
    }

    /**
     * Returns only the data part. A caller that must tell a failure apart from empty statistics
     * should call getStockStatisticsResult instead.
     */
    suspend fun getStockStatistics(): StockStatisticsData? {
        return getStockStatisticsResult().data
    }

    /**
     * 搜索在库账单
     */
    suspend fun searchStockList(search: String, pageIndex: Int, pageSize: Int): StockBillListResult {
        val userId = userService.user.userId
        val bookId = bookManagerService.currentBookId
        if (userId <= 0 || bookId <= 0) {
            return StockBillListResult(pageNum = pageIndex, pageSize = pageSize)
        }
        return try {
            // Sends only the keyword and paging, not the advanced filters held in the stock
            // parameters.
            val params = mapOf(
                "userId" to userId,
                "bookId" to bookId,
                "search" to search,
                "currentPage" to pageIndex,
                "pageSize" to pageSize
            )
            val responseData = httpManager.post("bill/search/stock/noenc", params) as Map<String, Any?>
            val code = responseCode(responseData)
            if (code != 200) return StockBillListResult(pageNum = pageIndex, pageSize = pageSize)
            val data = mapValue(responseData, "data") ?: return StockBillListResult(pageNum = pageIndex, pageSize = pageSize)
            val base = data.toStockBillListResult(pageIndex, pageSize).copy(success = true)
            // The statistics sit in a nested data map inside the response data. When that nested
            // map is absent, the copy below sets the result's data to null.
            val statData = mapValue(data, "data")?.toStockStatisticsData()
            val result = base.copy(data = statData)
            // Merges the returned condition under whichever book is current when the response
            // arrives.
            updateStockCondition(result.condition)
            result
        } catch (e: Exception) {
            logger.error("[BookStockBillService] searchStockList error", e.message)
            StockBillListResult(pageNum = pageIndex, pageSize = pageSize)
        }
    }

    /**
     * 根据 ID 列表获取在库账单
     */
    suspend fun getStockBillsByIds(billIds: List<Long>): StockBillsByIdsResult {
        val userId = userService.user.userId
        val bookId = bookManagerService.currentBookId
        // An empty id list returns early without a request.
        if (userId <= 0 || bookId <= 0 || billIds.isEmpty()) {
            return StockBillsByIdsResult()
        }
        return try {
            // Restricts the lookup to the stock sale status, with the same value getDelFilters
            // sends.
            val params = mapOf(
                "userId" to userId,
                "bookId" to bookId,
                "billIds" to billIds,
                "saleStatus" to "库存",
            )
            val responseData = httpManager.post("bill/getBills/byIds", params) as Map<String, Any?>
            val code = responseCode(responseData)
            if (code != 200) return StockBillsByIdsResult()
            // A missing data map becomes an empty map, so a 200 response without data still
            // reaches the parsing below rather than returning early.
            val data = mapValue(responseData, "data") ?: emptyMap()
            val bills = listValue(data, "list").map { it.toBill() }
            // bookRole is taken from the same data map as the bill list.
            StockBillsByIdsResult(bills = bills, bookRole = data["bookRole"].asString())
        } catch (e: Exception) {
            logger.error("[BookStockBillService] getStockBillsByIds error", e.message)
            StockBillsByIdsResult()
        }
    }

    /**
     * 获取在库收车人列表
     */
    suspend fun getStockGetcarPersons(): List<PersonFilterRef> {
        val userId = userService.user.userId
        val bookId = bookManagerService.currentBookId
        if (userId <= 0 || bookId <= 0) return emptyList()
        return try {
            // Sends the current stock filters with a fixed first page of 1000 rows.
            val params = buildStockPersonRequestParams()
            val responseData = httpManager.post("bill/get/stock/getcarPersons", params) as Map<String, Any?>
            // There is no response-code check here. A person list is parsed whenever a data map is
            // present.
            val data = mapValue(responseData, "data") ?: return emptyList()
            listValue(data, "list").map { it.toPersonFilterRef() }
        } catch (e: Exception) {
            logger.error("[BookStockBillService] getStockGetcarPersons error", e.message)
            emptyList()
        }
    }

    /**
     * 获取在库账单的 delFilters 筛选数据
     */
    suspend fun getDelFilters(): StockDelFilters {
        val userId = userService.user.userId
        val bookId = bookManagerService.currentBookId
        if (userId <= 0 || bookId <= 0) {
            return StockDelFilters()
        }
        return try {
            val params = mapOf(
                "userId" to userId,
                "bookId" to bookId,
                "saleStatus" to "库存",
            )
            val responseData = httpManager.post("bill/get/delFilters", params) as Map<String, Any?>
            // A missing data map, or a parse that yields null, falls back to an empty
            // StockDelFilters.
            val data = mapValue(responseData, "data")?.toStockDelFilters()
            data ?: StockDelFilters()
        } catch (e: Exception) {
            logger.error("[BookStockBillService] getDelFilters error", e.message)
            StockDelFilters()
        }
    }

    /**
     * 获取在库合车人列表
     */
    suspend fun getHechePersonList(): List<HechePersonRef> {
        val userId = userService.user.userId
        val bookId = bookManagerService.currentBookId
        if (userId <= 0 || bookId <= 0) return emptyList()
        return try {
            // The person params give page 1 with 1000 rows, so one request covers the name list.
            val params = buildStockPersonRequestParams()
            val responseData = httpManager.post("bill/get/stock/hechePersons", params) as Map<String, Any?>
            val data = mapValue(responseData, "data") ?: return emptyList()
            // Each entry of the data list is converted to a HechePersonRef. Without a data map the
            // list is empty.
            listValue(data, "list").map { it.toHechePersonRef() }
        } catch (e: Exception) {
            logger.error("[BookStockBillService] getHechePersonList error", e.message)
            emptyList()
        }
    }

    // ==================== 内部构建请求参数 ====================

    private fun buildStockPersonRequestParams(): Map<String, Any> {
        // Same fields as buildStockRequestParams except ids, with paging fixed to page 1 and 1000
        // rows.
        val params = getStockParams()
        // The brand info is sent as a JSON string, and the person and link lists are sent as lists
        // of maps.
        return mapOf(
            "userId" to userService.user.userId,
            "bookId" to bookManagerService.currentBookId,
            "brand" to params.brand,
            "brandInfo" to params.brandInfo.toJSONObjectString(),
            "location" to params.location,
            "carports" to params.carports,
            "getcarChannels" to params.getcarChannels,
            "customerSources" to params.customerSources,
            "getcarPersons" to params.getcarPersons.map { it.toMap() },
            "positive" to params.positive,
            "filters" to params.filters,
            "carLabels" to params.carLabels,
            "links" to params.links.map { it.toMap() },
            "kaipiaos" to params.kaipiaos,
            "hechePersons" to params.hechePersons.map { it.toMap() },
            "churus" to params.churus,
            "reports" to params.reports,
            "profits" to params.profits,
            "items" to params.items,
            "payAccounts" to params.payAccounts,
            "saletype" to params.saletype,
            "loan" to params.loan,
            "dateType" to params.dateType,
            "startDate" to params.startDate,
            "endDate" to params.endDate,
            "startInuseDate" to params.startInuseDate,
            "endInuseDate" to params.endInuseDate,
            "search" to params.search,
            "currentPage" to 1,
            "pageSize" to 1000,
        )
    }

    /**
     * The defaults of page 1, 20 rows and no ids are what the statistics request uses. The user
     * and book ids are read again at build time.
     */
    private fun buildStockRequestParams(pageIndex: Int = 1, pageSize: Int = 20, ids: List<Long> = emptyList()): Map<String, Any> {
        val params = getStockParams()
        return mapOf(
            "userId" to userService.user.userId,
            "bookId" to bookManagerService.currentBookId,
            "ids" to ids,
            "brand" to params.brand,
            "brandInfo" to params.brandInfo.toJSONObjectString(),
            "location" to params.location,
            "carports" to params.carports,
            "getcarChannels" to params.getcarChannels,
            "customerSources" to params.customerSources,
            "getcarPersons" to params.getcarPersons.map { it.toMap() },
            "positive" to params.positive,
            "filters" to params.filters,
            "carLabels" to params.carLabels,
            "links" to params.links.map { it.toMap() },
            "kaipiaos" to params.kaipiaos,
            "hechePersons" to params.hechePersons.map { it.toMap() },
            "churus" to params.churus,
            "reports" to params.reports,
            "profits" to params.profits,
            "items" to params.items,
            "payAccounts" to params.payAccounts,
            "saletype" to params.saletype,
            "loan" to params.loan,
            "dateType" to params.dateType,
            "startDate" to params.startDate,
            "endDate" to params.endDate,
            "startInuseDate" to params.startInuseDate,
            "endInuseDate" to params.endInuseDate,
            "search" to params.search,
            "currentPage" to pageIndex,
            "pageSize" to pageSize,
        )
    }
}

/**
 * Created when this file's top-level state is first initialized, and always the same instance that
 * getInstance returns.
 */
val bookStockBillService: BookStockBillService = BookStockBillService.getInstance()

/**
 * The JVM name is needed because the property above already compiles to a getter named
 * getBookStockBillService, which would clash with this function's default name.
 */
@JvmName("getBookStockBillServiceCall") fun getBookStockBillService() = bookStockBillService
