/*
 * Keeps history-query filters for the selected book and turns them into POST requests for history
 * bill pages, statistics, person filter options and deletion filters. Callers select a book with
 * setCurrentBookId, change filters through updateHistoryParams, then call the suspend fetchers.
 * Each fetcher reads the current params, builds its body with buildRequestBase, and returns an
 * empty result if the user or book id is not positive or the request throws. getHistoryList also
 * stores the server's condition for that book, which getHistoryCondition and getLoadingText read
 * back.
 */
package cn.valrorio.book.services

import cn.valrorio.common.services.toBill
import cn.valrorio.common.models.PersonFilterRef
import cn.valrorio.common.services.getUserService
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.core.utils.Logger
import java.util.Calendar

/**
 * 历史车辆服务类
 * 
 * 负责历史车辆页面的数据逻辑处理
 */
class BookHistoryBillService private constructor() {
    
    companion object {
        @Volatile
        private var instance: BookHistoryBillService? = null
        
        fun getInstance(): BookHistoryBillService {
            return instance ?: synchronized(this) {
                // The second null check inside the lock means two threads that both passed the
                // first check still create only one instance.
                instance ?: BookHistoryBillService().also { instance = it }
            }
        }
    }
    
    private val logger = Logger("BookHistoryBillService")
    
    /**
     * Starts at 0, which every fetcher treats as no book selected, though getHistoryParams will
     * still create a params entry under key 0.
     */
    private var currentBookId: Long = 0
    
    /**
     * Keyed by book, but setCurrentBookId replaces the entry whenever the book changes, so edited
     * filters last only while the same book stays selected.
     */
    private val historyParamsByBook = mutableMapOf<Long, HistoryQueryParams>()
    
    /**
     * Unlike the params map, this is not reset on a book switch; it holds whatever condition the
     * last getHistoryList returned for each book.
     */
    private val historyConditionByBook = mutableMapOf<Long, HistoryCondition>()
    
    fun setCurrentBookId(bookId: Long) {
        // Selecting the same book again keeps its edited filters; only a different id resets them
        // to the default of yesterday with selectAll set.
        if (currentBookId == bookId) return
        currentBookId = bookId
        historyParamsByBook[bookId] = createDefaultParams()
    }
    
    fun getHistoryParams(): HistoryQueryParams {
        if (!historyParamsByBook.containsKey(currentBookId)) {
            historyParamsByBook[currentBookId] = createDefaultParams()
        }
        // Hands out copyParams() of the stored entry rather than the entry itself, so writes must
        // go through updateHistoryParams.
        return historyParamsByBook[currentBookId]?.copyParams() ?: createDefaultParams()
    }
    
    fun updateHistoryParams(editor: (HistoryQueryParams) -> Unit): HistoryQueryParams {
        if (!historyParamsByBook.containsKey(currentBookId)) {
            historyParamsByBook[currentBookId] = createDefaultParams()
        }
        // The editor runs on copyParams() of the stored entry, that object replaces the entry, and
        // the caller gets a further copyParams() of it.
        val updated = (historyParamsByBook[currentBookId]?.copyParams() ?: createDefaultParams()).also(editor)
        historyParamsByBook[currentBookId] = updated
        return updated.copyParams()
    }
    
    fun resetHistoryParams() {
        // Ignored while no positive book id is selected, whereas getHistoryParams would create an
        // entry under that id.
        if (currentBookId <= 0) return
        historyParamsByBook[currentBookId] = createDefaultParams()
    }
    
    fun getHistoryCondition(): HistoryCondition {
        return historyConditionByBook[currentBookId]?.copyCondition() ?: HistoryCondition()
    }
    
    suspend fun getHistoryList(pageNum: Int, pageSize: Int): HistoryListResult {
        val params = getHistoryParams()
        params.pageIndex = pageNum
        
        // The fallback echoes the requested page number and size, so callers keep their paging
        // state when nothing is loaded.
        val empty = HistoryListResult(
            pageNum = pageNum,
            pageSize = pageSize
        )
        
        val user = getUserService().user
        // Captured before the suspending call, so the condition is stored under the book the
        // request was made for even if the selection changes meanwhile.
        val bookId = currentBookId
        if (user.userId <= 0 || bookId <= 0) return empty
        
        return try {
            // buildRequestBase holds only filters, so paging is sent as currentPage and pageSize
            // added here.
            val requestBody = buildRequestBase(params, user.userId, bookId).toMutableMap().apply {
                this["currentPage"] = pageNum
                this["pageSize"] = pageSize
            }
            val response = getHttpManager().post<Map<String, Any?>>(
                "bill/get/statistic/stock/history?",
                requestBody
            )
            
            val data = response.mapValue("data") ?: emptyMap<String, Any?>()
            val bills = data.listValue("bills").map { it.toBill() }
            val condition = data.mapValue("condition").toHistoryCondition()
            // Overwritten on every page fetched, so the stored condition reflects the latest
            // response.
            historyConditionByBook[bookId] = condition
            
            val pageInfo = data.mapValue("pageInfo") ?: emptyMap<String, Any?>()
            val total = pageInfo["total"].asInt()
            // Missing page fields fall back to the requested values; asking for page 3 with no
            // pageNum in pageInfo yields pageNum 3.
            val pageNumValue = pageInfo["pageNum"].asInt(pageNum)
            val pageSizeValue = pageInfo["pageSize"].asInt(pageSize)
            val lastPage = pageInfo["lastPage"].asBoolean()
            val totalPage = pageInfo["totalPage"].asInt()
            
            // The result's data field is the "data" map nested inside the response's data object,
            // or an empty map if it is absent.
            HistoryListResult(
                list = bills,
                condition = condition,
                data = (data.mapValue("data") ?: emptyMap()) as Map<String, Any>,
                total = total,
                pageNum = pageNumValue,
                pageSize = pageSizeValue,
                lastPage = lastPage,
                totalPage = totalPage
            )
        } catch (e: Exception) {
            // Only the message is logged, and callers get the same empty result as for no user or
            // book, so they cannot tell a failure from an empty history.
            logger.error("[BookHistoryBillService] getHistoryList error", e.message)
            empty
        }
    }
    
    /**
     * Sends the same filters as the list request but without paging, and returns the raw data map.
     */
    suspend fun getHistoryStatisticsData(): Map<String, Any?> {
        val params = getHistoryParams()
        val user = getUserService().user
        val bookId = currentBookId
        if (user.userId <= 0 || bookId <= 0) return emptyMap()
        
        return try {
            val response = getHttpManager().post<Map<String, Any?>>(
                "bill/get/statistic/stock/history/data?",
                buildRequestBase(params, user.userId, bookId)
            )
            val data = response.mapValue("data")
            data ?: emptyMap()
        } catch (e: Exception) {
            logger.error("[BookHistoryBillService] getHistoryStatisticsData error", e.message)
            emptyMap()
        }
    }
    
    /**
     * The five person-list methods differ only in endpoint and all share getPersons, so they use
     * the same filters and empty-result rules.
     */
    suspend fun getHistoryGetcarPersons(): List<PersonFilterRef> {
        return getPersons("bill/get/statistic/stock/history/getcarPersons")
    }
    
    suspend fun getHistorySalePersons(): List<PersonFilterRef> {
        return getPersons("bill/get/statistic/stock/history/salePersons")
    }
    
    suspend fun getHistoryPayPersons(): List<PersonFilterRef> {
        return getPersons("bill/get/statistic/stock/history/payerPersons")
    }
    
    suspend fun getHistoryPayeePersons(): List<PersonFilterRef> {
        return getPersons("bill/get/statistic/stock/history/payeePersons")
    }
    
    suspend fun getHistoryHechePersons(): List<PersonFilterRef> {
        return getPersons("bill/get/statistic/stock/history/hechePersons")
    }
    
    /**
     * Does not read the history params; the body carries only the user, the book and a fixed
     * saleStatus string.
     */
    suspend fun getDelFilters(): Map<String, Any?> {
        val user = getUserService().user
        val bookId = currentBookId
        if (user.userId <= 0 || bookId <= 0) return emptyMap()
        
        return try {
            val response = getHttpManager().post<Map<String, Any?>>(
                "bill/get/delFilters",
                mapOf(
                    "userId" to user.userId,
                    "bookId" to bookId,
                    "saleStatus" to "库存"
                )
            )
            val data = response.mapValue("data")
            data ?: emptyMap()
        } catch (e: Exception) {
            logger.error("[BookHistoryBillService] getDelFilters error", e.message)
            emptyMap()
        }
    }
    
    fun getLoadingText(): List<String> {
        val condition = getHistoryCondition()
        // The first line is the same in both cases; only the end-of-list message depends on the
        // nomoreInDate flag in the last stored condition.
        return if (condition.nomoreInDate) {
            listOf("正在拼命拉取...", "-- 没有更多了 以上是您可查看的所有记录 --")
        } else {
            listOf("正在拼命拉取...", "-- 没有更多了 --")
        }
    }
    
    private suspend fun getPersons(url: String): List<PersonFilterRef> {
        val params = getHistoryParams()
        val user = getUserService().user
        val bookId = currentBookId
        if (user.userId <= 0 || bookId <= 0) return emptyList()
        
        return try {
            val response = getHttpManager().post<Map<String, Any?>>(
                url,
                buildRequestBase(params, user.userId, bookId)
            )
            val data = response.mapValue("data") ?: emptyMap<String, Any?>()
            // Reads the list under data.list and converts each entry with toPersonFilterRef.
            data.listValue("list").map { it.toPersonFilterRef() }
        } catch (e: Exception) {
            logger.error("[BookHistoryBillService] getPersons error", e.message)
            emptyList()
        }
    }
    
    /**
     * Person selections, links and brandInfo are converted with toMapValue, and the other
     * collections are passed as they are.
     */
    private fun buildRequestBase(params: HistoryQueryParams, userId: Long, bookId: Long): Map<String, Any?> {
        return mapOf(
            "userId" to userId,
            "bookId" to bookId,
            "priceType" to params.priceType,
            "startPrice" to params.startPrice,
            "endPrice" to params.endPrice,
            "getcarPersons" to params.getcarPersons.map { it.toMapValue() },
            "salePersons" to params.salePersons.map { it.toMapValue() },
            "payPersons" to params.payPersons.map { it.toMapValue() },
            "payeePersons" to params.payeePersons.map { it.toMapValue() },
            "payAccounts" to params.payAccounts,
            "carLabels" to params.carLabels,
            "links" to params.links.map { it.toMapValue() },
            "kaipiaos" to params.kaipiaos,
            "hechePersons" to params.hechePersons.map { it.toMapValue() },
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
            "brandInfo" to params.brandInfo.toMapValue(),
            "startDate" to params.startDate,
            "endDate" to params.endDate,
            "selectAll" to params.selectAll,
            "ignore" to params.ignore
        )
    }
    
    private fun createDefaultParams(): HistoryQueryParams {
        // Default range is yesterday
        val now = Calendar.getInstance()
        // Calendar day arithmetic rolls across month and year boundaries, so on 1 March this gives
        // the last day of February.
        now.add(Calendar.DATE, -1)
        val date = now.toDateText()
        
        // Start and end dates are equal, so the default query covers a single day.
        return HistoryQueryParams(
            selectAll = true,
            startDate = date,
            endDate = date
        )
    }
}

/**
 * Top-level alias for the singleton, created the first time the file's top-level members are
 * accessed.
 */
val bookHistoryBillService: BookHistoryBillService = BookHistoryBillService.getInstance()

/**
 * The JVM name keeps this function from clashing with the property getter, which would otherwise
 * have the same Java signature.
 */
@JvmName("getBookHistoryBillServiceCall") fun getBookHistoryBillService() = bookHistoryBillService
