/*
 * Keeps per-book filter and sort state for the sold-bills list and turns it into request bodies
 * for the sold-bill endpoints. The filter values live on the current book's soldParams, which is
 * read through bookManagerService on each access. Sort and filter option lists and the
 * keyword-search toggle sit in in-memory maps keyed by book id. Date ranges move among soldParams,
 * the book's soldDate and the "lastSaleDates" entry in local storage: persistCurrentDateSelection
 * writes all three, and loadAndApplySoldDate reads them back in priority order. Each API method
 * checks the user and book ids, posts a map built from soldParams, and turns failures into empty
 * defaults instead of throwing.
 */
package cn.valrorio.book.services

import cn.valrorio.common.models.Bill
import cn.valrorio.common.models.DateRange
import cn.valrorio.common.models.PersonFilterRef
import cn.valrorio.common.models.SoldData
import cn.valrorio.common.models.SoldFilterParams
import cn.valrorio.common.services.bookManagerService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.DateUtils
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.Calendar
import java.util.Date

/**
 * 已售账单管理服务
 */
class BookSoldBillService private constructor() {
    companion object {
        @Volatile
        private var instance: BookSoldBillService? = null
        fun getInstance(): BookSoldBillService =
            instance ?: synchronized(this) { instance ?: BookSoldBillService().also { instance = it } }
    }

    private val logger = Logger("BookSoldBillService")

    // -----------------------------------------------------------------------
    // Part 1: 已售账单条件管理
    // -----------------------------------------------------------------------
    private val soldConditionByBook = mutableMapOf<Long, SoldCondition>()

    /**
     * Per-book keyword-search toggle. A book with no entry counts as true in
     * shouldUseSoldKeywordSearch, and resetSoldParams stores false.
     */
    private val soldKeywordSearchOnlyByBook = mutableMapOf<Long, Boolean>()

    /** 已售账单筛选状态，存储在当前账本的 soldParams */
    val soldParams get() = bookManagerService.getBook().soldParams

    /** 编辑已售筛选参数 */
    fun editSoldParams(editor: (SoldFilterParams) -> Unit) {
        // The editor changes the current book's live SoldFilterParams object in place. Later
        // soldParams reads and every request builder see the change without any save step.
        editor(bookManagerService.getBook().soldParams)
    }

    /** 同 editSoldParams */
    fun updateSoldParams(editor: (SoldFilterParams) -> Unit) = editSoldParams(editor)

    /** 按当前账本设置关键字搜索模式 */
    fun setSoldKeywordSearchOnly(enabled: Boolean) {
        // brandId holds the value of getCurrentBookId(). Ids of zero or below are ignored, so no
        // toggle is recorded without a positive book id.
        val brandId = bookManagerService.getCurrentBookId()
        if (brandId > 0) {
            soldKeywordSearchOnlyByBook[brandId] = enabled
        }
    }

    /** 是否使用关键字搜索：关键字非空且当前账本未关闭该模式时走搜索接口 */
    fun shouldUseSoldKeywordSearch(): Boolean {
        // A blank search always turns keyword search off, whatever the toggle holds.
        if (soldParams.search.isBlank()) return false
        // A missing entry defaults to true, so a fresh book with a non-blank search uses the
        // search endpoint. After resetSoldParams this returns false until
        // setSoldKeywordSearchOnly(true) is called again.
        return soldKeywordSearchOnlyByBook[bookManagerService.getCurrentBookId()] ?: true
    }

    /** 重置已售筛选条件 */
    fun resetSoldParams() {
        // Clears brand, the list filters, sort, search and profit, and returns to page 1.
        // startDate, endDate, location and dateType are not touched, so the chosen date range
        // survives a reset.
        editSoldParams { p ->
            p.brand = "全部"
            p.brandInfo.brand = ""
            p.brandInfo.carBrandId = ""
            p.brandInfo.series = ""
            p.brandInfo.carSeriesId = ""
            p.carports = emptyList()
            p.getcarChannels = emptyList()
            p.customerSources = emptyList()
            p.payAccounts = emptyList()
            p.items = emptyList()
            p.filters = emptyList()
            p.getcarPersons = emptyList()
            p.salePersons = emptyList()
            p.carLabels = emptyList()
            p.links = emptyList()
            p.kaipiaos = emptyList()
            p.hechePersons = emptyList()
            p.churus = emptyList()
            p.reports = emptyList()
            p.saletype = ""
            p.loan = emptyList()
            p.positive = "销售日期从近到远"
            p.search = ""
            p.profit = "全部"
            p.pageIndex = 1
        }
        // Storing false means a keyword typed after a reset does not route to the search endpoint
        // until the toggle is set again.
        setSoldKeywordSearchOnly(false)
    }

    /**
     * Returns the stored condition for the current book, or a fresh default holding only the sort
     * options. The default is built on each call and never saved, so this method never adds a map
     * entry.
     */
    fun getSoldCondition(): SoldCondition = soldConditionByBook[bookManagerService.getCurrentBookId()] ?: SoldCondition(
        positive = listOf(
            "销售日期从近到远",
            "销售日期从远到近",
            "收车日期从近到远",
            "收车日期从远到近",
            "总利润从高到低",
            "总利润从低到高",
            "我的利润从高到低",
            "我的利润从低到高",
            "总业绩从高到低",
            "总业绩从低到高",
            "我的提成从高到低",
            "我的提成从低到高",
            "销售价从高到低",
            "销售价从低到高",
            "首次上牌日期从近到远",
            "首次上牌日期从远到近",
            "车辆编号从小到大",
            "车辆编号从大到小"
        )
    )

    /** 保存当前账本的条件；新条件中为空的列表沿用已有条件 */
    fun updateSoldCondition(condition: SoldCondition) {
        // brandId is the current book id; nothing is stored unless it is positive.
        val brandId = bookManagerService.getCurrentBookId()
        if (brandId <= 0L) return
        // When no entry exists, the default supplies the fallback lists. A response with an empty
        // positive list therefore still keeps the default sort options.
        val current = soldConditionByBook[brandId] ?: getSoldCondition()
        // copy keeps every other field of the incoming condition exactly as sent; only the nine
        // listed lists fall back when empty. Example: an incoming empty brand list and a carport
        // list of two entries keeps the earlier brand list and takes the two new carports.
        soldConditionByBook[brandId] = condition.copy(
            filter = condition.filter.ifEmpty { current.filter },
            positive = condition.positive.ifEmpty { current.positive },
            brand = condition.brand.ifEmpty { current.brand },
            location = condition.location.ifEmpty { current.location },
            carport = condition.carport.ifEmpty { current.carport },
            getcarChannel = condition.getcarChannel.ifEmpty { current.getcarChannel },
            customerSource = condition.customerSource.ifEmpty { current.customerSource },
            carLabel = condition.carLabel.ifEmpty { current.carLabel },
            loan = condition.loan.ifEmpty { current.loan }
        )
    }

    /**
     * 持久化当前选中的日期范围：写入账本 soldDate 和本地存储，
     * 用户与账本有效时再异步保存用户级日期选择。
     */
    fun persistCurrentDateSelection() {
        // Slashes become dashes, so the saved values use the same dash form as the month check and
        // the server save.
        val start = soldParams.startDate.trim().replace('/', '-')
        val end = soldParams.endDate.trim().replace('/', '-')
        // Dates that are blank or contain "----" stop the method early. Nothing is written to the
        // book, to storage or to the server.
        if (start.isBlank()) return
        if (end.isBlank()) return
        if (start.contains("----") || end.contains("----")) return
        // DateRange 先传结束日期，后传开始日期
        bookManagerService.getBook().soldDate = DateRange(end, start)
        // 同时写入本地存储
        val json = JSONObject().put("startDate", start).put("endDate", end).toString()
        // A storage write failure is only logged and does not stop the user-level save below.
        runCatching { StorageUtil.getInstance().put("lastSaleDates", json) }
            .onFailure { logger.warn("[BookSoldBillService] persistCurrentDateSelection failed", it.message) }
        // 写入用户级日期选择
        val userId = userService.getRuntimeUserId()
        val brandId = bookManagerService.getCurrentBookId()
        if (userId > 0L && brandId > 0L) {
            // The launch is not awaited, so this method returns before the server save finishes. A
            // failure there is only logged inside saveSoldDateSelection.
            CoroutineScope(Dispatchers.IO).launch {
                saveSoldDateSelection(userId, brandId, start, end)
            }
        }
    }

    /** 保存用户在该账本的已售日期选择（accountBook/set/selectDate，type 已售），失败只记日志。 */
    private suspend fun saveSoldDateSelection(userId: Long, bookId: Long, start: String, end: String) {
        // The response body is ignored. Only a thrown exception is noticed, and it is logged.
        runCatching {
            httpManager.post<Map<String, Any?>>(
                "accountBook/set/selectDate",
                mapOf("userId" to userId, "bookId" to bookId, "type" to "已售", "startDate" to start, "endDate" to end)
            )
        }.onFailure { logger.warn("[BookSoldBillService] saveSoldDateSelection failed", it.message) }
    }

    /**
     * 加载保存的日期并应用到 soldParams。
     * 优先使用本地保存且落在本月内的范围，其次账本 soldDate，最后本地保存的范围。
     */
    fun loadAndApplySoldDate() {
        // First choice is the locally stored range, but only when both dates fall in the current
        // month; then the whole month replaces it. A parse or storage error gives null and falls
        // through to the next choice.
        val saved = runCatching {
            val stored = StorageUtil.getInstance().get("lastSaleDates", "") as? String
            if (!stored.isNullOrBlank()) {
                val o = JSONObject(stored)
                getCurrentMonthRangeIfContained(o.optString("startDate"), o.optString("endDate"))
            } else null
        }.getOrNull()
        if (saved != null) {
            // The book's soldDate and local storage are rewritten with the whole-month range
            // before it is applied, so the next call reads the widened range.
            persistRestartAdjustedSoldDate(saved)
            applySoldDateRange(saved.startDate, saved.endDate)
            return
        }
        val latestBook = bookManagerService.getBook()
        val latestSoldDate = latestBook.soldDate
        // Second choice is the book's soldDate, used when both ends are present and are not "----"
        // placeholders.
        if (latestSoldDate != null &&
            isValidSoldDateRange(latestSoldDate.startDate, latestSoldDate.endDate)
        ) {
            val adjusted =
                getCurrentMonthRangeIfContained(latestSoldDate.startDate, latestSoldDate.endDate)
            // If the range lies within this month, it is widened to the whole month and persisted,
            // as in the first branch. Otherwise the book's range is applied unchanged and nothing
            // is written.
            if (adjusted != null) {
                persistRestartAdjustedSoldDate(adjusted)
                applySoldDateRange(adjusted.startDate, adjusted.endDate)
                return
            }
            applySoldDateRange(latestSoldDate.startDate, latestSoldDate.endDate)
            return
        }
        // 每次调用都从本地存储重新读取最新值
        val raw: String = runCatching {
            (StorageUtil.getInstance().get("lastSaleDates", "") as? String) ?: ""
        }.getOrDefault("")
        // Last choice is the stored range, read fresh. Invalid or unparsable values leave
        // soldParams as they were, and errors are logged rather than thrown.
        if (raw.isNotBlank()) {
            runCatching {
                val o = JSONObject(raw)
                var start = o.optString("startDate")
                var end = o.optString("endDate")
                if (isValidSoldDateRange(start, end)) {
                    val now = Calendar.getInstance()
                    val adjusted = getCurrentMonthRangeIfContained(start, end)
                    if (adjusted != null) {
                        start = adjusted.startDate
                        end = adjusted.endDate
                        bookManagerService.getBook().soldDate = adjusted
                        val json = JSONObject().put("startDate", start).put("endDate", end).toString()
                        StorageUtil.getInstance().put("lastSaleDates", json)
                    } else if (now.get(Calendar.DAY_OF_MONTH) == 1) {
                        start = SoldFilterParams.defaultStartDate()
                        val json = JSONObject().put("startDate", start).put("endDate", end).toString()
                        StorageUtil.getInstance().put("lastSaleDates", json)
                    }
                    // Runs for any valid stored range, whether or not it was adjusted above.
                    applySoldDateRange(start, end)
                }
            }.onFailure { logger.warn("[BookSoldBillService] loadAndApplySoldDate failed", it.message) }
        }
    }

    /** 开始与结束日期都在本月内时返回整月范围，否则返回 null */
    private fun getCurrentMonthRangeIfContained(startDate: String, endDate: String): DateRange? {
        // Inputs are normalised the same way as in persistCurrentDateSelection, so slash and dash
        // forms compare alike.
        val start = startDate.trim().replace('/', '-')
        val end = endDate.trim().replace('/', '-')
        val now = Calendar.getInstance()
        // Clones leave now unchanged while the first and last day of the month are set.
        // getActualMaximum gives 28 to 31 depending on the month, for example 30 for a 30-day
        // month.
        val monthStart = (now.clone() as Calendar)
            .apply { set(Calendar.DAY_OF_MONTH, 1) }
        val monthEnd = (now.clone() as Calendar)
            .apply { set(Calendar.DAY_OF_MONTH, getActualMaximum(Calendar.DAY_OF_MONTH)) }
        val monthStartStr = DateUtils.formatDate(monthStart.time)
        val monthEndStr = DateUtils.formatDate(monthEnd.time)
        // The bounds are compared as strings, character by character, against the formatDate
        // output, and a start after the end is rejected. Example for a 30-day month: day 5 to day
        // 12 is contained and gives day 1 to day 30. Day 12 to day 5 gives null, as does any day
        // of the previous month.
        val contained = start >= monthStartStr && start <= monthEndStr &&
            end >= monthStartStr && end <= monthEndStr && start <= end
        // The end goes first to match DateRange's argument order, so the result's startDate is the
        // first of the month.
        return if (contained) DateRange(monthEndStr, monthStartStr) else null
    }

    /**
     * Writes the range to the book's soldDate and to local storage under "lastSaleDates". If the
     * storage write fails, it is logged, but the book has already been updated.
     */
    private fun persistRestartAdjustedSoldDate(dateRange: DateRange) {
        val latestBook = bookManagerService.getBook()
        latestBook.soldDate = dateRange
        val json = JSONObject().put("startDate", dateRange.startDate).put("endDate", dateRange.endDate).toString()
        runCatching { StorageUtil.getInstance().put("lastSaleDates", json) }
            .onFailure { logger.warn("[BookSoldBillService] persistRestartAdjustedSoldDate failed", it.message) }
    }

    /**
     * Makes the same blank and "----" checks as persistCurrentDateSelection, but without trimming
     * or slash normalisation.
     */
    private fun isValidSoldDateRange(startDate: String, endDate: String): Boolean {
        return startDate.isNotBlank() &&
            endDate.isNotBlank() &&
            !startDate.contains("----") &&
            !endDate.contains("----")
    }

    /**
     * Sets both dates and derives the in-use month bounds from them.
     */
    private fun applySoldDateRange(startDate: String, endDate: String) {
        editSoldParams { params ->
            params.startDate = startDate
            params.endDate = endDate
            // Keeps the first seven characters, the year-month part of a yyyy-MM-dd value. A value
            // shorter than seven characters gives an empty string, so substring cannot throw.
            params.startInuseDate = if (startDate.length < 7) "" else startDate.substring(0, 7)
            params.endInuseDate = if (endDate.length < 7) "" else endDate.substring(0, 7)
        }
    }

    /** 列表加载文案 */
    fun getLoadingText(): List<String> {
        // The second string depends on the condition's nomoreInDate flag. When it is false, the
        // list is said to end at the date range; when true, at every car the user may view.
        val s = getSoldCondition()
        if (!s.nomoreInDate) {
            return listOf("正在拼命拉取...", "-- 没有更多了 以上是日期范围内的所有车辆 --")
        }
        return listOf("正在拼命拉取...", "-- 没有更多了 以上是您可查看的所有车辆 --")
    }

    // -----------------------------------------------------------------------
    // Part 2: 已售账单 API
    // -----------------------------------------------------------------------

    /**
     * 获取已售账单列表
     * POST bill/get/sold
     */
    suspend fun getSoldList(pageIndex: Int, pageSize: Int): SoldBillListResult {
        // With no user or book, an empty result that echoes the page numbers is returned without a
        // request.
        val userId = userService.getUser().userId
        val brandId = bookManagerService.getCurrentBookId()
        if (userId <= 0L || brandId <= 0L) return SoldBillListResult(pageNum = pageIndex, pageSize = pageSize)

        return try {
            val params = buildSoldRequestParams(pageIndex = pageIndex, pageSize = pageSize)
            val res = httpManager.post<Map<String, Any?>>("bill/get/sold", params)
            // Success needs both code 200 and a data object. Every other outcome, exceptions
            // included, gives the same empty result, so callers check success instead of catching.
            val code = responseCode(res)
            if (code == 200) {
                val data = mapValue(res, "data")
                if (data != null) {
                    val result = toSoldBillListResult(data, pageIndex, pageSize).copy(success = true)
                    // Refreshes the stored condition for the current book from the response, so
                    // getSoldCondition and getLoadingText reflect the latest list call.
                    updateSoldCondition(result.condition)
                    result
                } else SoldBillListResult(pageNum = pageIndex, pageSize = pageSize)
            } else {
                SoldBillListResult(pageNum = pageIndex, pageSize = pageSize)
            }
        } catch (e: Exception) {
            logger.error("[BookSoldBillService] getSoldList error", e.message)
            SoldBillListResult(pageNum = pageIndex, pageSize = pageSize)
        }
    }

    /**
     * 获取已售账单统计数据
     * POST bill/get/sold/data?
     */
    suspend fun getSoldStatistics(): SoldData {
        val userId = userService.getUser().userId
        val brandId = bookManagerService.getCurrentBookId()
        if (userId <= 0L || brandId <= 0L) return SoldData()

        return try {
            // Sends the same filters as the list, always as page 1 of 20. The response code is not
            // checked, so any body with a data object is parsed.
            val params = buildSoldRequestParams(pageIndex = 1, pageSize = 20)
            val res = httpManager.post<Map<String, Any?>>("bill/get/sold/data?", params)
            val data = mapValue(res, "data")?.let { toSoldData(it) }
            data ?: SoldData()
        } catch (e: Exception) {
            logger.error("[BookSoldBillService] getSoldStatistics error", e.message)
            SoldData()
        }
    }

    /**
     * 获取本月利润和个人提成
     * 用已售统计接口 + 本月日期范围，取 SoldData.myMoney / allMoney
     */
    suspend fun getStockStaffMonthData(bookId: Long): Pair<String, String> {
        val userId = userService.getUser().userId
        // Returns "0" to "0" without a request when either id is not positive.
        if (userId <= 0L || bookId <= 0L) return "0" to "0"
        return try {
            // Filters come from the current book's soldParams even when bookId names another book.
            // Only the date fields are replaced with the current month.
            val params = buildStaffMonthRequestParams(userId = userId, bookId = bookId)
            val res = httpManager.post<Map<String, Any?>>("bill/get/sold/data?", params)
            val data = mapValue(res, "data")?.let { toSoldData(it) } ?: SoldData()
            // The first value is myMoney and the second is allMoney.
            data.myMoney to data.allMoney
        } catch (e: Exception) {
            logger.error("[BookSoldBillService] getStockStaffMonthData error", e.message)
            "0" to "0"
        }
    }

    /**
     * 搜索已售账单
     * POST bill/search/sold/noenc?
     */
    suspend fun searchSoldList(search: String, pageIndex: Int, pageSize: Int): SoldBillListResult {
        val userId = userService.getUser().userId
        val brandId = bookManagerService.getCurrentBookId()
        if (userId <= 0L || brandId <= 0L) return SoldBillListResult(pageNum = pageIndex, pageSize = pageSize)

        return try {
            // Only the ids, the search text and paging are sent; the filters in soldParams play no
            // part in this call.
            val params = mapOf(
                "userId" to userId,
                "bookId" to brandId,
                "search" to search,
                "currentPage" to pageIndex,
                "pageSize" to pageSize
            )
            val res = httpManager.post<Map<String, Any?>>("bill/search/sold/noenc?", params)
            val code = responseCode(res)
            if (code == 200) {
                val data = mapValue(res, "data")
                if (data != null) {
                    val result = toSoldBillListResult(data, pageIndex, pageSize)
                        .copy(success = true)
                    // Replaces the result's data with the data object nested inside the response
                    // data, parsed as SoldData, or null when it is absent.
                    val withMeta = result.copy(
                        data = mapValue(data, "data")?.let(::toSoldData)
                    )
                    updateSoldCondition(withMeta.condition)
                    withMeta
                } else SoldBillListResult(pageNum = pageIndex, pageSize = pageSize)
            } else {
                SoldBillListResult(pageNum = pageIndex, pageSize = pageSize)
            }
        } catch (e: Exception) {
            logger.error("[BookSoldBillService] searchSoldList error", e.message)
            SoldBillListResult(pageNum = pageIndex, pageSize = pageSize)
        }
    }

    /**
     * 根据账单ID列表获取账单信息
     * POST bill/getBills/byIds
     */
    suspend fun getSoldBillsByIds(billIds: List<Long>): List<Bill> {
        val userId = userService.getUser().userId
        val brandId = bookManagerService.getCurrentBookId()
        // An empty id list returns at once without a request.
        if (userId <= 0L || brandId <= 0L || billIds.isEmpty()) return emptyList()

        return try {
            val params = mapOf(
                "userId" to userId,
                "userName" to "",
                "bookId" to brandId,
                "billIds" to billIds,
                "saleStatus" to "已售"
            )
            val res = httpManager.post<Map<String, Any?>>("bill/getBills/byIds", params)
            val code = responseCode(res)
            if (code == 200) {
                // A missing data object or list gives an empty list rather than an error.
                mapValue(res, "data")?.let { listValue(it, "list") }
                    ?.map { toBill(it) }
                    ?: emptyList()
            } else {
                emptyList()
            }
        } catch (e: Exception) {
            logger.error("[BookSoldBillService] getSoldBillsByIds error", e.message)
            emptyList()
        }
    }

    /**
     * 已售获车人列表
     * POST bill/get/sold/getcarPersons
     */
    suspend fun getSoldGetcarPersons(): List<PersonFilterRef> =
        requestPersonList("bill/get/sold/getcarPersons", "getSoldGetcarPersons")

    /**
     * 已售销售人员列表
     * POST bill/get/sold/salePersons
     */
    suspend fun getSoldSalePersons(): List<PersonFilterRef> =
        requestPersonList("bill/get/sold/salePersons", "getSoldSalePersons")

    /**
     * 已售删除筛选
     * POST bill/get/delFilters
     */
    suspend fun getDelFilters(): SoldDelFilters {
        val userId = userService.getUser().userId
        val brandId = bookManagerService.getCurrentBookId()
        if (userId <= 0L || brandId <= 0L) return SoldDelFilters()

        return try {
            val params = mapOf(
                "userId" to userId,
                "bookId" to brandId,
                "saleStatus" to "已售"
            )
            // The response code is not checked; a missing data object gives an empty
            // SoldDelFilters.
            val res = httpManager.post<Map<String, Any?>>("bill/get/delFilters", params)
            mapValue(res, "data")?.let { toSoldDelFilters(it) } ?: SoldDelFilters()
        } catch (e: Exception) {
            logger.error("[BookSoldBillService] getDelFilters error", e.message)
            SoldDelFilters()
        }
    }

    /**
     * 已售账单金融公司列表
     * POST bill/get/sold/loans?
     */
    suspend fun getSoldLoans(): List<String> {
        val userId = userService.getUser().userId
        val brandId = bookManagerService.getCurrentBookId()
        if (userId <= 0L || brandId <= 0L) return emptyList()

        return try {
            // Page 1 with a page size of 1 is sent along with the full filter set. Only the string
            // list under data is read.
            val params = buildSoldRequestParams(pageIndex = 1, pageSize = 1)
            val res = httpManager.post<Map<String, Any?>>("bill/get/sold/loans?", params)
            listStringValue(res, "data")
        } catch (e: Exception) {
            logger.error("[BookSoldBillService] getSoldLoans error", e.message)
            emptyList()
        }
    }

    /**
     * 已售账单合盘人列表
     * POST bill/get/sold/hechePersons
     */
    suspend fun getSoldHechePersonList(): List<SoldHechePersonRef> {
        val userId = userService.getUser().userId
        val brandId = bookManagerService.getCurrentBookId()
        if (userId <= 0L || brandId <= 0L) return emptyList()

        return try {
            // Uses the default paging of page 1 with a size of 20.
            val params = buildSoldRequestParams()
            val res = httpManager.post<Map<String, Any?>>("bill/get/sold/hechePersons", params)
            mapValue(res, "data")?.let { listValue(it, "list") }
                ?.map { toSoldHechePersonRef(it) }
                ?: emptyList()
        } catch (e: Exception) {
            logger.error("[BookSoldBillService] getSoldHechePersonList error", e.message)
            emptyList()
        }
    }

    /**
     * 修改利润
     * POST bill/modify/profit?
     */
    suspend fun modifyProfit(): Boolean {
        val userId = userService.getUser().userId
        val brandId = bookManagerService.getCurrentBookId()
        if (userId <= 0L || brandId <= 0L) return false

        return try {
            val params = buildModifyProfitRequestParams()
            val res = httpManager.post<Map<String, Any?>>("bill/modify/profit?", params)
            // True only when the response code is 200; any exception gives false.
            responseCode(res) == 200
        } catch (e: Exception) {
            logger.error("[BookSoldBillService] modifyProfit error", e.message)
            false
        }
    }

    /**
     * Shared body of the two person-list calls; action only labels the log message.
     */
    private suspend fun requestPersonList(api: String, action: String): List<PersonFilterRef> {
        val userId = userService.getUser().userId
        val brandId = bookManagerService.getCurrentBookId()
        if (userId <= 0L || brandId <= 0L) return emptyList()
        return try {
            val params = buildSoldPersonRequestParams()
            val res = httpManager.post<Map<String, Any?>>(api, params)
            mapValue(res, "data")?.let { listValue(it, "list") }
                ?.map { toPersonFilterRef(it) }
                ?: emptyList()
        } catch (e: Exception) {
            logger.error("[BookSoldBillService] $action error", e.message)
            emptyList()
        }
    }

    /**
     * Same filter set as buildSoldRequestParams, but without brand and paging, and with brandInfo
     * sent as a map rather than a JSON string.
     */
    private fun buildSoldPersonRequestParams(): Map<String, Any?> {
        val params = soldParams
        return mapOf(
            "userId" to userService.getUser().userId,
            "userName" to "",
            "bookId" to bookManagerService.getCurrentBookId(),
            "brandInfo" to toMapValue(params.brandInfo),
            "location" to params.location,
            "carports" to params.carports,
            "getcarChannels" to params.getcarChannels,
            "customerSources" to params.customerSources,
            "getcarPersons" to params.getcarPersons.map { toMapValue(it) },
            "salePersons" to params.salePersons.map { toMapValue(it) },
            "dateType" to params.dateType,
            "startDate" to params.startDate,
            "endDate" to params.endDate,
            "startInuseDate" to params.startInuseDate,
            "endInuseDate" to params.endInuseDate,
            "positive" to params.positive,
            "filters" to params.filters,
            "carLabels" to params.carLabels,
            "links" to params.links.map { toMapValue(it) },
            "kaipiaos" to params.kaipiaos,
            "hechePersons" to params.hechePersons.map { toMapValue(it) },
            "churus" to params.churus,
            "reports" to params.reports,
            "items" to params.items,
            "payAccounts" to params.payAccounts,
            "saletype" to params.saletype,
            "loan" to params.loan,
            "search" to params.search,
            "profit" to params.profit
        )
    }

    /**
     * Full filter set plus paging. brandInfo is sent as a JSON string here, while the person and
     * profit bodies send it as a map.
     */
    private fun buildSoldRequestParams(
        pageIndex: Int = 1,
        pageSize: Int = 20
    ): Map<String, Any?> {
        val params = soldParams
        return mapOf(
            "userId" to userService.getUser().userId,
            "userName" to "",
            "bookId" to bookManagerService.getCurrentBookId(),
            "brand" to params.brand,
            "brandInfo" to toJSONObjectString(params.brandInfo),
            "location" to params.location,
            "carports" to params.carports,
            "getcarChannels" to params.getcarChannels,
            "customerSources" to params.customerSources,
            "getcarPersons" to params.getcarPersons.map { toMapValue(it) },
            "salePersons" to params.salePersons.map { toMapValue(it) },
            "dateType" to params.dateType,
            "startDate" to params.startDate,
            "endDate" to params.endDate,
            "startInuseDate" to params.startInuseDate,
            "endInuseDate" to params.endInuseDate,
            "positive" to params.positive,
            "filters" to params.filters,
            "carLabels" to params.carLabels,
            "links" to params.links.map { toMapValue(it) },
            "kaipiaos" to params.kaipiaos,
            "hechePersons" to params.hechePersons.map { toMapValue(it) },
            "churus" to params.churus,
            "reports" to params.reports,
            "items" to params.items,
            "payAccounts" to params.payAccounts,
            "saletype" to params.saletype,
            "loan" to params.loan,
            "search" to params.search,
            "profit" to params.profit,
            "currentPage" to pageIndex,
            "pageSize" to pageSize
        )
    }

    /**
     * A smaller set: no userName, brand or paging, and churus, reports, items, payAccounts,
     * saletype and loan are left out.
     */
    private fun buildModifyProfitRequestParams(): Map<String, Any?> {
        val params = soldParams
        return mapOf(
            "userId" to userService.getUser().userId,
            "bookId" to bookManagerService.getCurrentBookId(),
            "location" to params.location,
            "carports" to params.carports,
            "getcarChannels" to params.getcarChannels,
            "customerSources" to params.customerSources,
            "brandInfo" to toMapValue(params.brandInfo),
            "getcarPersons" to params.getcarPersons.map { toMapValue(it) },
            "salePersons" to params.salePersons.map { toMapValue(it) },
            "dateType" to params.dateType,
            "startDate" to params.startDate,
            "endDate" to params.endDate,
            "startInuseDate" to params.startInuseDate,
            "endInuseDate" to params.endInuseDate,
            "positive" to params.positive,
            "filters" to params.filters,
            "carLabels" to params.carLabels,
            "links" to params.links.map { toMapValue(it) },
            "kaipiaos" to params.kaipiaos,
            "hechePersons" to params.hechePersons.map { toMapValue(it) },
            "profit" to params.profit,
            "search" to params.search
        )
    }

    /**
     * Copies the current filters but pins the dates to the current month. startDate and endDate
     * come from getMonthSEDate of today, and both in-use bounds are set to today's year-month.
     */
    private fun buildStaffMonthRequestParams(userId: Long, bookId: Long): Map<String, Any?> {
        val params = soldParams
        val now = DateUtils.formatDate(Date())
        val monthRange = DateUtils.getMonthSEDate(now)
        val yearMonth = DateUtils.getDateYearMonth(now)
        return mapOf(
            "userId" to userId,
            "bookId" to bookId,
            "brandInfo" to toJSONObjectString(params.brandInfo),
            "location" to params.location,
            "carports" to params.carports,
            "getcarChannels" to params.getcarChannels,
            "customerSources" to params.customerSources,
            "getcarPersons" to params.getcarPersons.map { toMapValue(it) },
            "salePersons" to params.salePersons.map { toMapValue(it) },
            "dateType" to params.dateType,
            "startDate" to monthRange.start,
            "endDate" to monthRange.end,
            "startInuseDate" to yearMonth,
            "endInuseDate" to yearMonth,
            "positive" to params.positive,
            "filters" to params.filters,
            "carLabels" to params.carLabels,
            "links" to params.links.map { toMapValue(it) },
            "kaipiaos" to params.kaipiaos,
            "hechePersons" to params.hechePersons.map { toMapValue(it) },
            "churus" to params.churus,
            "reports" to params.reports,
            "items" to params.items,
            "payAccounts" to params.payAccounts,
            "saletype" to params.saletype,
            "loan" to params.loan,
            "search" to params.search,
            "profit" to params.profit
        )
    }

}

/**
 * Top-level shortcut to the singleton, resolved once when this property is first initialised.
 */
val bookSoldBillService: BookSoldBillService = BookSoldBillService.getInstance()
