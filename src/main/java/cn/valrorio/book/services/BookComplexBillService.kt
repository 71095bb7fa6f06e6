/*
 * Keeps one set of complex-statistics filter parameters per account book and sends them to server
 * endpoints that return a page of bills, aggregate data, person filter options or delete filters.
 * A single shared instance holds two maps keyed by book id, and setCurrentBookId chooses which
 * entry the other methods read and write. Callers read copies through getComplexParams, change
 * them through updateComplexParams, and the suspend fetchers build a request body from the current
 * copy plus the user id and book id. Each fetcher returns an empty result when either id is not
 * positive or when the request throws.
 */
package cn.valrorio.book.services

import cn.valrorio.common.models.BrandFilterInfo
import cn.valrorio.common.models.LinkBookFilterRef
import cn.valrorio.common.models.PersonFilterRef
import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import java.util.Calendar

class BookComplexBillService private constructor() {
    /**
     * Starts at 0, which the fetchers and resetComplexParams treat as no book selected.
     */
    private var currentBookId: Long = 0L
    private val logger = Logger("BookComplexBillService")
    private val complexParamsByBook: MutableMap<Long, ComplexQueryParams> = mutableMapOf()
    /**
     * Filled only by getComplexList, from the condition block of the server response.
     */
    private val complexConditionByBook: MutableMap<Long, ComplexCondition> = mutableMapOf()

    companion object {
        @Volatile
        private var instance: BookComplexBillService? = null

        // Double-checked locking. @Volatile makes a published instance visible to other threads,
        // and the second null check inside synchronized stops two threads that both saw null from
        // each creating one.
        fun getInstance(): BookComplexBillService {
            return instance ?: synchronized(this) {
                instance ?: BookComplexBillService().also { instance = it }
            }
        }
    }

    fun setCurrentBookId(bookId: Long) {
        // Choosing the same book again keeps its edited params. Switching books overwrites the new
        // book's entry with defaults, so selecting book 5, editing, switching to 7 and back to 5
        // leaves book 5 with defaults.
        if (currentBookId == bookId) {
            return
        }
        currentBookId = bookId
        complexParamsByBook[bookId] = createDefaultParams()
    }

    fun getComplexParams(): ComplexQueryParams {
        // Creates defaults on first access, including under id 0 before any book is set.
        if (!complexParamsByBook.containsKey(currentBookId)) {
            complexParamsByBook[currentBookId] = createDefaultParams()
        }
        // Returns a copy, so changing the result does not touch the stored entry until it is
        // passed back through updateComplexParams.
        return complexParamsByBook[currentBookId]?.let { copyParams(it) } ?: createDefaultParams()
    }

    fun updateComplexParams(editor: (ComplexQueryParams) -> Unit): ComplexQueryParams {
        if (!complexParamsByBook.containsKey(currentBookId)) {
            complexParamsByBook[currentBookId] = createDefaultParams()
        }
        // The editor works on a copy that is stored only if it returns normally, so an editor that
        // throws leaves the stored params unchanged.
        val next = complexParamsByBook[currentBookId]?.let { copyParams(it) } ?: createDefaultParams()
        editor(next)
        complexParamsByBook[currentBookId] = next
        // Returns a second copy, so later edits to the returned object do not reach the stored
        // entry.
        return copyParams(next)
    }

    fun updateComplexParams(params: ComplexQueryParams): ComplexQueryParams {
        // Stores a copy, so the caller's object stays detached. Like the getters, this writes
        // under id 0 when no book is set.
        complexParamsByBook[currentBookId] = copyParams(params)
        return copyParams(params)
    }

    fun resetComplexParams() {
        if (currentBookId <= 0L) {
            return
        }
        complexParamsByBook[currentBookId] = createDefaultParams()
    }

    fun getComplexCondition(): ComplexCondition {
        // Before the first successful getComplexList for this book, a fresh ComplexCondition is
        // returned.
        return complexConditionByBook[currentBookId]?.let { copyCondition(it) } ?: ComplexCondition()
    }

    suspend fun getComplexList(pageNum: Int, pageSize: Int): ComplexListResult {
        val params = getComplexParams()
        // Sets the page on the local copy only; the stored pageIndex is not changed.
        params.pageIndex = pageNum
        val empty = ComplexListResult(pageNum = pageNum, pageSize = pageSize)
        val userId = userService.user.userId
        val bookId = currentBookId
        if (userId <= 0L || bookId <= 0L) {
            return empty
        }
        return try {
            // Request body is the shared filter body plus the two paging keys.
            val payload = buildRequestBase(params, userId, bookId).plus(
                mapOf("currentPage" to pageNum, "pageSize" to pageSize)
            )
            val resp = httpManager.post<Map<String, Any?>>("bill/get/statistic/complex?", payload)
            val data = mapValue(resp, "data") ?: emptyMap<String, Any>()
            // Each bill element is cast to a map, and a non-map element throws, which the catch
            // turns into the empty page.
            val items = listValue(data, "bills").map { toBill(it as Map<*, *>) }
            val condition = toComplexCondition(mapValue(data, "condition"))
            // Uses the bookId captured before the suspend call, so the condition is filed under
            // the book that was requested even if the current book changes meanwhile.
            complexConditionByBook[bookId] = condition
            val pageInfo = mapValue(data, "pageInfo") ?: emptyMap<String, Any?>()
            // pageNum and pageSize fall back to the requested values when pageInfo omits them. The
            // nested data map comes from data.data.
            ComplexListResult(
                list = items,
                condition = condition,
                data = (mapValue(data, "data") ?: emptyMap()) as Map<String, Any>,
                total = asInt(pageInfo["total"]),
                pageNum = asInt(pageInfo["pageNum"], pageNum),
                pageSize = asInt(pageInfo["pageSize"], pageSize),
                lastPage = asBoolean(pageInfo["lastPage"]),
                totalPage = asInt(pageInfo["totalPage"])
            )
        } catch (e: Exception) {
            logger.error("[BookComplexBillService] getComplexList error", e.message)
            empty
        }
    }

    suspend fun getComplexStatisticsData(): Map<String, Any?> {
        val params = getComplexParams()
        val userId = userService.user.userId
        val bookId = currentBookId
        if (userId <= 0L || bookId <= 0L) {
            return emptyMap()
        }
        return try {
            // Same body as the list request, without paging keys.
            val resp = httpManager.post<Map<String, Any?>>("bill/get/statistic/complex/data?", buildRequestBase(params, userId, bookId))
            mapValue(resp, "data") ?: emptyMap()
        } catch (e: Exception) {
            logger.error("[BookComplexBillService] getComplexStatisticsData error", e.message)
            emptyMap()
        }
    }

    /**
     * The five person lookups share getPersons and differ only in endpoint path.
     */
    suspend fun getComplexGetcarPersons(): List<PersonFilterRef> = getPersons("bill/get/statistic/complex/getcarPersons")

    suspend fun getComplexSalePersons(): List<PersonFilterRef> = getPersons("bill/get/statistic/complex/salePersons")

    suspend fun getComplexPayPersons(): List<PersonFilterRef> = getPersons("bill/get/statistic/complex/payerPersons")

    suspend fun getComplexPayeePersons(): List<PersonFilterRef> = getPersons("bill/get/statistic/complex/payeePersons")

    suspend fun getComplexHechePersons(): List<PersonFilterRef> = getPersons("bill/get/statistic/complex/hechePersons")

    /**
     * Sends no filter params, only user, book and a fixed sale status value.
     */
    suspend fun getDelFilters(): Map<String, Any?> {
        val userId = userService.user.userId
        val bookId = currentBookId
        if (userId <= 0L || bookId <= 0L) {
            return emptyMap()
        }
        return try {
            val resp = httpManager.post<Map<String, Any?>>(
                "bill/get/delFilters",
                mapOf("userId" to userId, "bookId" to bookId, "saleStatus" to "库存")
            )
            mapValue(resp, "data") ?: emptyMap()
        } catch (e: Exception) {
            logger.error("[BookComplexBillService] getDelFilters error", e.message)
            emptyMap()
        }
    }

    /**
     * First string is the in-progress text. The closing text switches on nomoreInDate from the
     * cached condition, so it reflects the last loaded page.
     */
    fun getLoadingText(): List<String> {
        val condition = getComplexCondition()
        return if (condition.nomoreInDate) {
            listOf("正在拼命拉取...", "-- 没有更多了 以上是您可查看的所有记录 --")
        } else {
            listOf("正在拼命拉取...", "-- 没有更多了 --")
        }
    }

    /**
     * Reads data.list from the response and casts each element to a map. A non-map element, like
     * any other failure, yields an empty list.
     */
    private suspend fun getPersons(url: String): List<PersonFilterRef> {
        val params = getComplexParams()
        val userId = userService.user.userId
        val bookId = currentBookId
        if (userId <= 0L || bookId <= 0L) {
            return emptyList()
        }
        return try {
            val resp = httpManager.post<Map<String, Any?>>(url, buildRequestBase(params, userId, bookId))
            val data = mapValue(resp, "data") ?: emptyMap<String, Any>()
            listValue(data, "list").map { toPersonFilterRef(it as Map<*, *>) }
        } catch (e: Exception) {
            logger.error("[BookComplexBillService] getPersons error", e.message)
            emptyList()
        }
    }

    /**
     * Person lists, links, brandInfo and dateRange are converted through toMapValue, and the other
     * fields are sent as stored. pageIndex is not included, since paging is added by
     * getComplexList.
     */
    private fun buildRequestBase(params: ComplexQueryParams, userId: Long, bookId: Long): Map<String, Any?> {
        return mapOf(
            "userId" to userId,
            "bookId" to bookId,
            "priceType" to params.priceType,
            "startPrice" to params.startPrice,
            "endPrice" to params.endPrice,
            "getcarPersons" to params.getcarPersons.map { toMapValue(it) },
            "salePersons" to params.salePersons.map { toMapValue(it) },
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
            "dateRange" to toMapValue(params.dateRange),
            "startDate" to params.startDate,
            "endDate" to params.endDate,
            "selectAll" to params.selectAll,
            "ignore" to params.ignore
        )
    }

    // Default range: first day of the month two months back through the last day of the current month.
    private fun createDefaultParams(): ComplexQueryParams {
        val iniDate = Calendar.getInstance()
        val stDate = Calendar.getInstance()
        stDate.set(Calendar.YEAR, iniDate.get(Calendar.YEAR))
        stDate.set(Calendar.MONTH, iniDate.get(Calendar.MONTH))
        // stDate already holds the current year and month, so this picks that month's last day; on
        // 15 March it becomes 31 March.
        stDate.set(Calendar.DAY_OF_MONTH, stDate.getActualMaximum(Calendar.DAY_OF_MONTH))

        val scDate = Calendar.getInstance()
        scDate.set(Calendar.YEAR, iniDate.get(Calendar.YEAR))
        // A negative month is rolled back by the lenient Calendar into the previous year, so in
        // January the month value -2 resolves to November of last year.
        scDate.set(Calendar.MONTH, iniDate.get(Calendar.MONTH) - 2)
        scDate.set(Calendar.DAY_OF_MONTH, 1)

        // Defaults: page 1, every list filter empty, selectAll true and the receive-car date type.
        return ComplexQueryParams(
            pageIndex = 1,
            priceType = 0,
            startPrice = "",
            endPrice = "",
            getcarPersons = emptyList(),
            salePersons = emptyList(),
            payPersons = emptyList(),
            payeePersons = emptyList(),
            payAccounts = emptyList(),
            carLabels = emptyList(),
            links = emptyList(),
            kaipiaos = emptyList(),
            hechePersons = emptyList(),
            churus = emptyList(),
            reports = emptyList(),
            profits = emptyList(),
            items = emptyList(),
            filters = emptyList(),
            customerSources = emptyList(),
            carports = emptyList(),
            getcarChannels = emptyList(),
            saletype = "",
            loan = emptyList(),
            brandInfo = BrandFilterInfo(),
            dateType = "收车日期",
            dateRange = ComplexDateRange(),
            startDate = toDateText(scDate),
            endDate = toDateText(stDate),
            selectAll = true,
            ignore = emptyList()
        )
    }
}

/**
 * Same object that getInstance returns, created when this file's top-level class is initialised.
 */
val bookComplexBillService: BookComplexBillService = BookComplexBillService.getInstance()

/**
 * JvmName gives Java callers a distinct method name, because the getter generated for the property
 * above already has the JVM name getBookComplexBillService.
 */
@JvmName("getBookComplexBillServiceCall") fun getBookComplexBillService() = bookComplexBillService
