/*
 * Keeps filter parameters for the all-bills ledger view, one set per book, and sends them as POST
 * requests for list pages, statistics cards, person filter lists and delete filters. currentBookId
 * picks which entry of the two per-book maps is read or written. The getters hand out copies, so
 * stored parameters change only through updateAllParams, resetAllParams or setCurrentBookId.
 * getAllList caches the returned condition per book, and getAllCondition and getLoadingText read
 * that cache later. Network methods return empty results until a positive book id has been set and
 * the user id is positive, and they log any request failure and return an empty result in its
 * place.
 */
package cn.valrorio.book.services

import cn.valrorio.common.models.PersonFilterRef
import cn.valrorio.common.services.getUserService
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.core.utils.Logger
import java.util.Calendar

/**
 * 车辆总账核心服务。
 *
 * 负责：
 * - 维护总账筛选参数（按账本隔离）
 * - 获取总账列表分页数据
 * - 获取总账筛选条件数据
 * - 获取总账统计卡片数据
 * - 获取人员筛选列表
 * - 获取删除筛选项
 */
class BookAllBillService private constructor() {
    private val logger: Logger = Logger("BookAllBillService")

    // 当前正在查看的账本
    private var currentBookId: Long = 0

    // 总账筛选参数（按账本隔离）
    private val allParamsByBook = mutableMapOf<Long, AllQueryParams>()

    // 总账筛选条件（按账本隔离）
    private val allConditionByBook = mutableMapOf<Long, AllCondition>()

    companion object {
        @Volatile
        private var instance: BookAllBillService? = null

        /**
         * 获取总账核心服务单例。
         */
        fun getInstance(): BookAllBillService {
            // The first check runs without the lock. The second check inside synchronized ensures
            // only one instance is built, and @Volatile makes the assignment visible to other
            // threads.
            return instance ?: synchronized(this) {
                instance ?: BookAllBillService().also { instance = it }
            }
        }
    }

    /**
     * 设置当前总账对应的账本 ID，切换账本时重置该账本的筛选参数。
     */
    fun setCurrentBookId(bookId: Long) {
        // Passing the same id again keeps its parameters. Switching away and back resets them: the
        // sequence 5, 7, 5 gives book 5 fresh defaults, while its cached condition in
        // allConditionByBook stays.
        if (currentBookId == bookId) {
            return
        }

        currentBookId = bookId
        allParamsByBook[bookId] = createDefaultParams()
    }

    /**
     * 获取当前账本的总账筛选参数。
     */
    fun getAllParams(): AllQueryParams {
        // Creates defaults lazily, so the lookup below finds an entry. The elvis fallback only
        // covers a null lookup.
        if (!allParamsByBook.containsKey(currentBookId)) {
            allParamsByBook[currentBookId] = createDefaultParams()
        }

        // Returns a copy, so callers such as getAllList can set pageIndex without changing the
        // stored parameters.
        return allParamsByBook[currentBookId]?.let { copyParams(it) } ?: createDefaultParams()
    }

    /**
     * 更新当前账本总账筛选参数。
     */
    fun updateAllParams(editor: (AllQueryParams) -> Unit): AllQueryParams {
        if (!allParamsByBook.containsKey(currentBookId)) {
            allParamsByBook[currentBookId] = createDefaultParams()
        }

        // The editor works on a copy seeded with the current values. The copy is stored after the
        // editor runs, and a second copy is returned so later edits by the caller cannot reach the
        // stored object.
        val current = allParamsByBook[currentBookId]?.let { copyParams(it) } ?: createDefaultParams()
        editor(current)
        allParamsByBook[currentBookId] = current
        return copyParams(current)
    }

    /**
     * 直接使用新的筛选参数覆盖当前账本的总账筛选参数。
     */
    fun updateAllParams(partial: AllQueryParams): AllQueryParams {
        // Overwrites the entry without a containsKey check and stores a copy, so the caller's
        // object stays separate from the stored one.
        allParamsByBook[currentBookId] = copyParams(partial)
        return copyParams(partial)
    }

    /**
     * 重置当前账本的总账筛选参数为默认值。
     */
    fun resetAllParams() {
        // Unlike the other parameter methods, this one ignores book ids of 0 or less instead of
        // writing defaults under them.
        if (currentBookId <= 0) {
            return
        }

        allParamsByBook[currentBookId] = createDefaultParams()
    }

    /**
     * 获取当前账本最近一次接口返回的总账筛选条件。
     */
    fun getAllCondition(): AllCondition {
        // A condition exists only after a successful getAllList for this book. Before that,
        // callers receive defaults.
        return allConditionByBook[currentBookId]?.let { copyCondition(it) } ?: createDefaultCondition()
    }

    /**
     * 获取总账列表分页数据。
     *
     * @param pageNum 当前页码
     * @param pageSize 每页数量
     * @return 总账分页列表、筛选条件和分页信息
     */
    suspend fun getAllList(pageNum: Int, pageSize: Int): AllListResult {
        val currentParams = getAllParams()
        // Changes only the copy. buildRequestBase does not send pageIndex; the page goes out as
        // currentPage below.
        currentParams.pageIndex = pageNum

        // Returned both when the user or book id is not positive and when the request throws.
        val emptyResult = AllListResult(
            pageNum = pageNum,
            pageSize = pageSize
        )

        val userId = getUserService().getUser().userId
        val bookId = currentBookId
        if (userId <= 0 || bookId <= 0) {
            return emptyResult
        }

        return try {
            val response = getHttpManager().post(
                url = "bill/get/statistic/all?",
                data = buildRequestBase(currentParams, userId, bookId) + mapOf(
                    "currentPage" to pageNum,
                    "pageSize" to pageSize
                )
            ) as Map<String, Any?>

            // Missing "data", "bills" or "pageInfo" keys degrade to empty maps or lists instead of
            // throwing.
            val data = mapValue(response, "data") ?: emptyMap()
            val bills = listValue(data, "bills").map { toBill(it) }
            val condition = toAllCondition(mapValue(data, "condition"))
            // Uses bookId captured before the suspending call, so a book switch during the request
            // still files the condition under the book that asked for it.
            allConditionByBook[bookId] = condition

            val pageInfo = mapValue(data, "pageInfo") ?: emptyMap()
            AllListResult(
                list = bills,
                condition = condition,
                data = mapValue(data, "data") ?: emptyMap(),
                total = asInt(pageInfo["total"]),
                pageNum = asInt(pageInfo["pageNum"], pageNum),
                pageSize = asInt(pageInfo["pageSize"], pageSize),
                lastPage = asBoolean(pageInfo["lastPage"]),
                totalPage = asInt(pageInfo["totalPage"])
            )
        } catch (error: Exception) {
            // Only the exception message is logged, not its stack trace.
            logger.error("[BookAllBillService] getAllList error", error.message)
            emptyResult
        }
    }

    /**
     * 获取总账统计卡片数据。
     *
     * @return 原始统计卡片数据，键名与接口返回保持一致。
     */
    suspend fun getAllStatisticsData(): Map<String, Any> {
        // No paging is sent here; the statistics use the same filter body as the list without
        // currentPage or pageSize.
        val currentParams = getAllParams()
        val userId = getUserService().getUser().userId
        val bookId = currentBookId
        if (userId <= 0 || bookId <= 0) {
            return emptyMap()
        }

        return try {
            val response = getHttpManager().post(
                url = "bill/get/statistic/all/data?",
                data = buildRequestBase(currentParams, userId, bookId)
            ) as Map<String, Any?>

            (mapValue(response, "data") ?: emptyMap()) as Map<String, Any>
        } catch (error: Exception) {
            logger.error("[BookAllBillService] getAllStatisticsData error", error.message)
            emptyMap()
        }
    }

    /**
     * 获取当前账本总账收车人员筛选列表。
     */
    suspend fun getAllGetcarPersons(): List<PersonFilterRef> {
        // All five person-list methods differ only in the path and share getPersons for the
        // checks, request and mapping.
        return getPersons("bill/get/statistic/all/getcarPersons")
    }

    /**
     * 获取当前账本总账销售人员筛选列表。
     */
    suspend fun getAllSalePersons(): List<PersonFilterRef> {
        return getPersons("bill/get/statistic/all/salePersons")
    }

    /**
     * 获取当前账本总账付款人员筛选列表。
     */
    suspend fun getAllPayPersons(): List<PersonFilterRef> {
        return getPersons("bill/get/statistic/all/payerPersons")
    }

    /**
     * 获取当前账本总账收款人员筛选列表。
     */
    suspend fun getAllPayeePersons(): List<PersonFilterRef> {
        return getPersons("bill/get/statistic/all/payeePersons")
    }

    /**
     * 获取当前账本总账合车人员筛选列表。
     */
    suspend fun getAllHechePersons(): List<PersonFilterRef> {
        return getPersons("bill/get/statistic/all/hechePersons")
    }

    /**
     * 获取当前账本删除相关筛选数据。
     *
     * @return 接口返回的筛选 data 字段。
     */
    suspend fun getDelFilters(): Map<String, Any> {
        val userId = getUserService().getUser().userId
        val bookId = currentBookId
        if (userId <= 0 || bookId <= 0) {
            return emptyMap()
        }

        return try {
            // Ignores the stored filter parameters and sends only the user, the book and a fixed
            // sale status.
            val response = getHttpManager().post(
                url = "bill/get/delFilters",
                data = mapOf(
                    "userId" to userId,
                    "bookId" to bookId,
                    "saleStatus" to "库存"
                )
            ) as Map<String, Any?>

            (mapValue(response, "data") ?: emptyMap()) as Map<String, Any>
        } catch (error: Exception) {
            logger.error("[BookAllBillService] getDelFilters error", error.message)
            emptyMap()
        }
    }

    /**
     * 根据当前条件获取总账列表加载提示文案。
     *
     * @return 包含“正在拼命拉取...”和“没有更多了”两段提示文案。
     */
    fun getLoadingText(): List<String> {
        // Reads the cached condition from the last getAllList for this book. Both lists share the
        // loading text and differ only in the end-of-list text.
        return if (getAllCondition().nomoreInDate) {
            listOf("正在拼命拉取...", "-- 没有更多了 以上是您可查看的所有车辆 --")
        } else {
            listOf("正在拼命拉取...", "-- 没有更多了 --")
        }
    }

    /**
     * 请求总账人员筛选列表。
     */
    private suspend fun getPersons(path: String): List<PersonFilterRef> {
        val currentParams = getAllParams()
        val userId = getUserService().getUser().userId
        val bookId = currentBookId
        if (userId <= 0 || bookId <= 0) {
            return emptyList()
        }

        return try {
            val response = getHttpManager().post(
                url = path,
                data = buildRequestBase(currentParams, userId, bookId)
            ) as Map<String, Any?>

            val data = mapValue(response, "data") ?: emptyMap()
            // Each entry of data.list becomes one PersonFilterRef. A missing list gives an empty
            // result.
            listValue(data, "list").map { toPersonFilterRef(it) }
        } catch (error: Exception) {
            logger.error("[BookAllBillService] getPersons error", error.message)
            emptyList()
        }
    }

    /**
     * 构建所有总账接口共享的请求基础参数。
     */
    private fun buildRequestBase(params: AllQueryParams, userId: Long, bookId: Long): Map<String, Any?> {
        // Builds a fresh map on every call. Person lists, links and brandInfo go through
        // toMapValue, and the other fields are passed as stored.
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
            "startDate" to params.startDate,
            "endDate" to params.endDate,
            "startInuseDate" to params.startInuseDate,
            "endInuseDate" to params.endInuseDate,
            "selectAll" to params.selectAll,
            "ignore" to params.ignore
        )
    }

    /**
     * 创建当前账本总账默认筛选参数。
     */
    private fun createDefaultParams(): AllQueryParams {
        // The default range runs from the first day of the month two months back to the last day
        // of the current month. If now is in March, that is from the 1st of January to the 31st of
        // March. In January, MONTH becomes -2, and a lenient Calendar rolls it to November of the
        // previous year.
        val now = Calendar.getInstance()
        // YEAR and MONTH are set before getActualMaximum, so the maximum is the day count of the
        // current month.
        val defaultEnd = Calendar.getInstance().apply {
            set(Calendar.YEAR, now.get(Calendar.YEAR))
            set(Calendar.MONTH, now.get(Calendar.MONTH))
            set(Calendar.DAY_OF_MONTH, getActualMaximum(Calendar.DAY_OF_MONTH))
        }
        val defaultStart = Calendar.getInstance().apply {
            set(Calendar.YEAR, now.get(Calendar.YEAR))
            set(Calendar.MONTH, now.get(Calendar.MONTH) - 2)
            set(Calendar.DAY_OF_MONTH, 1)
        }

        // Every list filter starts empty and selectAll starts true. The date range uses the "收车日期"
        // date type, and the in-use range reuses the same months in year-month form.
        return AllQueryParams(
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
            brandInfo = createEmptyBrandInfo(),
            dateType = "收车日期",
            startDate = toDateText(defaultStart),
            endDate = toDateText(defaultEnd),
            startInuseDate = toYearMonthText(defaultStart),
            endInuseDate = toYearMonthText(defaultEnd),
            selectAll = true,
            ignore = emptyList()
        )
    }
}

/**
 * Created when the file's class is first loaded and holds the same object that getInstance
 * returns.
 */
val bookAllBillService: BookAllBillService = BookAllBillService.getInstance()

/**
 * The property above already compiles to a JVM getter named getBookAllBillService, so this
 * function needs a different JVM name to avoid a signature clash.
 */
@JvmName("getBookAllBillServiceCall") fun getBookAllBillService() = bookAllBillService
