/*
 * Keeps per-book state for an assessment view of stock bills and fetches that data from the
 * server. A process-wide instance holds filter params, the last server-returned condition, cached
 * list pages, statistics and person lists, each in a map keyed by book id. setCurrentBookId picks
 * the entry that every getter, cache write and request body uses, so it must be called before the
 * other methods give meaningful results. The suspend methods build a body from the current params
 * plus assessId, post it, and turn the reply into result objects. Exceptions caught inside their
 * try blocks are logged and returned as error fields, empty values or null.
 */
package cn.valrorio.book.services

import cn.valrorio.common.services.toBill
import cn.valrorio.common.models.Bill
import cn.valrorio.common.models.PersonFilterRef
import cn.valrorio.common.models.StockFilterParams
import cn.valrorio.common.models.StockStatisticsData
import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger

/**
 * The private constructor means the only instance comes from getInstance.
 */
class BookAssessBillService private constructor() {
    companion object {
        @Volatile
        private var instance: BookAssessBillService? = null

        fun getInstance(): BookAssessBillService {
            // Double-checked locking: @Volatile makes the assigned instance visible to other
            // threads, and the second null check inside synchronized stops two racing callers from
            // each creating one.
            return instance ?: synchronized(this) {
                instance ?: BookAssessBillService().also { instance = it }
            }
        }
    }

    private val logger = Logger("BookAssessBillService")
    /**
     * The getters hand out copies of these params, so a caller's edits only take effect once they
     * are written back through updateStockParams.
     */
    private val stockParamsByBook = mutableMapOf<Long, StockFilterParams>()
    /**
     * Filled by parseListResult after each successful list or search reply, and by
     * cacheStockState.
     */
    private val stockConditionByBook = mutableMapOf<Long, StockCondition>()
    private val stockListByBook = mutableMapOf<Long, List<Bill>>()
    private val stockStatisticsByBook = mutableMapOf<Long, StockStatisticsData>()
    private val stockGetcarPersonByBook = mutableMapOf<Long, List<PersonFilterRef>>()
    private val stockPageNumByBook = mutableMapOf<Long, Int>()
    private val stockNoMoreByBook = mutableMapOf<Long, Boolean>()
    /**
     * Records which books have had cacheStockState called, so an empty cached list can be told
     * apart from a book that was never cached.
     */
    private val loadedStockBooks = mutableSetOf<Long>()
    /**
     * Zero means no book is selected, and each network method returns early when it is zero.
     */
    private var currentBookId: Long = 0

    /**
     * Sent as assessId in the list, search and statistics requests. The default of -1 goes out
     * unchanged unless a caller sets it.
     */
    var assessId: Long = -1

    /**
     * Null means no reload is pending. Otherwise it holds whether that reload should show loading.
     */
    private var pendingReloadShowLoading: Boolean? = null

    fun setCurrentBookId(bookId: Long) {
        currentBookId = bookId
        // Revisiting a book keeps the params it already had instead of resetting them.
        if (!stockParamsByBook.containsKey(bookId)) {
            stockParamsByBook[bookId] = createDefaultStockParams()
        }
    }

    fun getStockParams(): StockFilterParams {
        if (!stockParamsByBook.containsKey(currentBookId)) {
            stockParamsByBook[currentBookId] = createDefaultStockParams()
        }
        // Returns a copy, so mutating the result leaves the stored params untouched.
        return stockParamsByBook[currentBookId]?.copyParams() ?: createDefaultStockParams()
    }

    fun updateStockParams(editor: (StockFilterParams) -> Unit): StockFilterParams {
        if (!stockParamsByBook.containsKey(currentBookId)) {
            stockParamsByBook[currentBookId] = createDefaultStockParams()
        }
        // The editor works on a copy that is stored only after it returns. If the editor throws,
        // the stored params stay as they were.
        val params = stockParamsByBook[currentBookId]?.copyParams() ?: createDefaultStockParams()
        editor(params)
        stockParamsByBook[currentBookId] = params
        return params.copyParams()
    }

    fun updateStockParams(params: StockFilterParams): StockFilterParams {
        // Stores one copy and returns another, so neither the caller's object nor the returned one
        // is shared with the map.
        stockParamsByBook[currentBookId] = params.copyParams()
        return params.copyParams()
    }

    fun resetStockParams() {
        // Only runs for a positive book id. With id 0 nothing is reset, although getStockParams
        // may still have created a default entry for 0.
        if (currentBookId > 0) {
            stockParamsByBook[currentBookId] = createDefaultStockParams()
        }
    }

    fun markPendingReload(showLoading: Boolean) {
        // The flag is sticky: once any mark asks for loading, later false marks keep it true until
        // consumed. For example, false then true then false leaves true.
        pendingReloadShowLoading = pendingReloadShowLoading == true || showLoading
    }

    fun consumePendingReload(): Boolean? {
        // Reading clears the flag, so each pending reload is reported to one caller only. Null
        // means none was marked.
        val showLoading = pendingReloadShowLoading
        pendingReloadShowLoading = null
        return showLoading
    }

    fun getStockCondition(): StockCondition {
        // Falls back to an empty default until a list reply or cacheStockState has stored a
        // condition for this book.
        return stockConditionByBook[currentBookId]?.copyCondition() ?: createDefaultCondition()
    }

    fun getCachedStockList(): List<Bill> {
        return stockListByBook[currentBookId]?.toList() ?: emptyList()
    }

    fun getCachedStatistics(): StockStatisticsData {
        // Unlike the other cached getters, this returns the stored instance itself, not a copy.
        return stockStatisticsByBook[currentBookId] ?: StockStatisticsData()
    }

    fun getCachedGetcarPersons(): List<PersonFilterRef> {
        return stockGetcarPersonByBook[currentBookId]?.map { it.copy() } ?: emptyList()
    }

    fun getCachedPageNum(): Int {
        // Page 1 is assumed when nothing is cached for the book.
        return stockPageNumByBook[currentBookId] ?: 1
    }

    fun getCachedNoMore(): Boolean {
        return stockNoMoreByBook[currentBookId] ?: false
    }

    fun hasCachedStockState(): Boolean {
        return loadedStockBooks.contains(currentBookId)
    }

    fun cacheStockState(
        list: List<Bill>,
        condition: StockCondition,
        statistics: StockStatisticsData,
        getcarPersons: List<PersonFilterRef>,
        pageNum: Int,
        noMore: Boolean
    ) {
        // The list and person refs are copied so later changes to the caller's lists do not alter
        // the cache. Statistics are stored as given.
        stockListByBook[currentBookId] = list.toList()
        stockConditionByBook[currentBookId] = condition.copyCondition()
        stockStatisticsByBook[currentBookId] = statistics
        stockGetcarPersonByBook[currentBookId] = getcarPersons.map { it.copy() }
        stockPageNumByBook[currentBookId] = pageNum
        stockNoMoreByBook[currentBookId] = noMore
        // The book counts as loaded even when the list is empty.
        loadedStockBooks.add(currentBookId)
    }

    fun getLoadingText(): List<String> {
        // Both variants share the first text for loading. The end-of-list text gets an extra
        // clause when the stored condition's nomoreInDate is true.
        val noMoreInDate = getStockCondition().nomoreInDate
        return if (noMoreInDate) {
            listOf(
                "正在拼命拉取...",
                "-- 没有更多了 以上是您可查看的所有车辆 --"
            )
        } else {
            listOf(
                "正在拼命拉取...",
                "-- 没有更多了 --"
            )
        }
    }

    private fun createDefaultStockParams(): StockFilterParams {
        // Only dateType is given a value here; every other field keeps the StockFilterParams
        // defaults.
        return StockFilterParams(
            dateType = "评估日期"
        )
    }

    private fun createDefaultCondition(): StockCondition {
        return StockCondition()
    }

    private fun buildBaseBody(params: StockFilterParams, userId: Long): Map<String, Any?> {
        // Shared by the list, person and statistics requests. brandInfo is sent as a JSON string,
        // and getcarPersons and links as map values. getAssess is always true, and bookId is read
        // from currentBookId when the body is built.
        return mapOf(
            "userId" to userId,
            "bookId" to currentBookId,
            "brand" to params.brand,
            "brandInfo" to params.brandInfo.toJSONObjectString(),
            "location" to params.location,
            "carports" to params.carports,
            "getcarChannels" to params.getcarChannels,
            "customerSources" to params.customerSources,
            "getcarPersons" to params.getcarPersons.map { it.toMapValue() },
            "positive" to params.positive,
            "filters" to params.filters,
            "carLabels" to params.carLabels,
            "links" to params.links.map { it.toMapValue() },
            "kaipiaos" to params.kaipiaos,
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
            "getAssess" to true,
            "assessId" to assessId
        )
    }

    suspend fun getStockList(pageIndex: Int, pageSize: Int): BookAssessBillServiceBillListResult {
        val userId = userService.user.userId
        // Without a user or a book, no request is sent. The result echoes the requested paging
        // with a fixed error text.
        if (userId == 0L || currentBookId == 0L) {
            return BookAssessBillServiceBillListResult(
                pageNum = pageIndex,
                pageSize = pageSize,
                errorMessage = "账本信息尚未初始化"
            )
        }

        // The book id is captured before the suspending post. If setCurrentBookId runs while the
        // request is in flight, the returned condition is still stored under the book that asked
        // for it.
        val bookId = currentBookId
        return try {
            val params = getStockParams()
            // Map plus appends the paging keys. pageIndex 2 with pageSize 20 adds currentPage 2
            // and pageSize 20 to the filter body.
            val body = buildBaseBody(params, userId) + mapOf(
                "currentPage" to pageIndex,
                "pageSize" to pageSize
            )
            val response = httpManager.post<Map<String, Any?>>("bill/get/stock/noenc", body)
            // A reply without success data returns an error result right away. Its message comes
            // from apiMessage, which is given a fixed fallback text.
            val result = response.successDataOrNull() ?: return BookAssessBillServiceBillListResult(
                pageNum = pageIndex,
                pageSize = pageSize,
                errorMessage = response.apiMessage("评估车辆加载失败")
            )
            parseListResult(result, pageIndex, pageSize, bookId)
        } catch (error: Exception) {
            logger.error("[BookAssessBillService] getStockList error", error.message)
            BookAssessBillServiceBillListResult(
                pageNum = pageIndex,
                pageSize = pageSize,
                errorMessage = error.message.orEmpty()
            )
        }
    }

    suspend fun searchStockList(search: String?, pageIndex: Int, pageSize: Int): BookAssessBillServiceBillListResult {
        val userId = userService.user.userId
        if (userId == 0L || currentBookId == 0L) {
            return BookAssessBillServiceBillListResult(
                pageNum = pageIndex,
                pageSize = pageSize,
                errorMessage = "账本信息尚未初始化"
            )
        }

        val bookId = currentBookId
        return try {
            // Search ignores the stored filter params and sends only the search text, paging and
            // the assess fields. A null search is passed through as is.
            val response = httpManager.post<Map<String, Any?>>("bill/search/stock?", mapOf(
                "userId" to userId,
                "bookId" to currentBookId,
                "search" to search,
                "currentPage" to pageIndex,
                "pageSize" to pageSize,
                "getAssess" to true,
                "assessId" to assessId
            ))
            val result = response.successDataOrNull() ?: return BookAssessBillServiceBillListResult(
                pageNum = pageIndex,
                pageSize = pageSize,
                errorMessage = response.apiMessage("评估车辆搜索失败")
            )
            parseListResult(result, pageIndex, pageSize, bookId)
        } catch (error: Exception) {
            logger.error("[BookAssessBillService] searchStockList error", error.message)
            BookAssessBillServiceBillListResult(
                pageNum = pageIndex,
                pageSize = pageSize,
                errorMessage = error.message.orEmpty()
            )
        }
    }

    /**
     * Uses the current filters and asks for page 1 with up to 1000 entries in one request.
     */
    suspend fun getStockGetcarPersons(): List<PersonFilterRef> {
        val userId = userService.user.userId
        if (userId == 0L || currentBookId == 0L) {
            return emptyList()
        }

        return try {
            val params = getStockParams()
            val body = buildBaseBody(params, userId) + mapOf(
                "currentPage" to 1,
                "pageSize" to 1000
            )
            val response = httpManager.post<Map<String, Any?>>("bill/get/stock/getcarPersons", body)
            // Reads data.list without a success check. A missing data map or list gives an empty
            // result.
            response.mapValue("data")
                ?.listValue("list")
                ?.map { it.toPersonFilterRef() }
                ?: emptyList()
        } catch (error: Exception) {
            logger.error("[BookAssessBillService] getStockGetcarPersons error", error.message)
            emptyList()
        }
    }

    suspend fun getDelFilters(): AssessDelFiltersResponse {
        val userId = userService.user.userId
        if (userId == 0L || currentBookId == 0L) {
            return AssessDelFiltersResponse()
        }

        return try {
            // Sends a fixed saleStatus value and uses neither the filter params nor assessId.
            val response = httpManager.post<Map<String, Any?>>("bill/get/delFilters", mapOf(
                "userId" to userId,
                "bookId" to currentBookId,
                "saleStatus" to "库存"
            ))
            response.mapValue("data")?.toAssessDelFiltersResponse() ?: AssessDelFiltersResponse()
        } catch (error: Exception) {
            logger.error("[BookAssessBillService] getDelFilters error", error.message)
            AssessDelFiltersResponse()
        }
    }

    /**
     * Returns null both before initialization and on failure, so a caller cannot tell the two
     * apart.
     */
    suspend fun getStockStatistics(): StockStatisticsData? {
        val userId = userService.user.userId
        if (userId == 0L || currentBookId == 0L) {
            return null
        }

        return try {
            val params = getStockParams()
            // Unlike the list request, the body carries no paging keys.
            val body = buildBaseBody(params, userId)
            val response = httpManager.post<Map<String, Any?>>("bill/get/stock/data?", body)
            response.successDataOrNull()?.toStockStatisticsData()
        } catch (error: Exception) {
            logger.error("[BookAssessBillService] getStockStatistics error", error.message)
            null
        }
    }

    // Parses a page of bills and remembers the returned filter condition for the book that was requested.
    private fun parseListResult(result: Map<String, Any?>, pageIndex: Int, pageSize: Int, bookId: Long): BookAssessBillServiceBillListResult {
        // A missing condition or pageInfo becomes an empty map, so every lookup below falls to its
        // default. The requested pageIndex and pageSize are passed as the defaults for pageNum and
        // pageSize.
        val condition = result.mapValue("condition") ?: emptyMap()
        val pageInfo = result.mapValue("pageInfo") ?: emptyMap()
        val list = result.listValue("bills").map { it.toBill() }

        // Stores a condition under the requested bookId rather than currentBookId. In it the
        // person lists keep only non-blank names, and loan is read straight from the raw condition
        // because the result itself has no loan field.
        return BookAssessBillServiceBillListResult(
            list = list,
            total = pageInfo["total"].asInt(),
            pageNum = pageInfo["pageNum"].asInt(pageIndex),
            pageSize = pageInfo["pageSize"].asInt(pageSize),
            lastPage = pageInfo["lastPage"].asBoolean(),
            totalPage = pageInfo["totalPage"].asInt(),
            condition = condition as Map<String, Any>,
            nomoreInDate = condition["nomoreInDate"].asBoolean(),
            filter = condition.listStringValue("filter"),
            positive = condition.listStringValue("positive"),
            brand = condition.listStringValue("brand"),
            location = condition.listStringValue("location"),
            carport = condition.listStringValue("carport"),
            getcarChannel = condition.listStringValue("getcarChannel"),
            getcarPerson = condition.listValue("getcarPerson").map { it.toPersonFilterRef() },
            salePerson = condition.listValue("salePerson").map { it.toPersonFilterRef() },
            carLabel = condition.listStringValue("carLabel"),
            successful = true
        ).also { parsed ->
            stockConditionByBook[bookId] = StockCondition(
                filter = parsed.filter,
                positive = parsed.positive,
                brand = parsed.brand,
                location = parsed.location,
                carport = parsed.carport,
                getcarChannel = parsed.getcarChannel,
                getcarPerson = parsed.getcarPerson.mapNotNull { it.name.takeIf(String::isNotBlank) },
                salePerson = parsed.salePerson.mapNotNull { it.name.takeIf(String::isNotBlank) },
                carLabel = parsed.carLabel,
                loan = condition.listStringValue("loan"),
                isLastPage = parsed.lastPage,
                nomoreInDate = parsed.nomoreInDate
            )
        }
    }
}
