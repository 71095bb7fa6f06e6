/*
 * Holds per-book state for a list of stock bills fetched with "getExits" set to true, and wraps
 * the HTTP calls that load that list, its search results, its statistics and its filter options.
 * Every per-book map is keyed by currentBookId, so setCurrentBookId should run before the other
 * calls; each read or write then targets that book. The network methods return empty results when
 * the user id or book id is not positive, or when the request throws. parseListResult also writes
 * the condition cache as a side effect, and getLoadingText reads that cache. Two flags,
 * pendingReloadMode and returningFromChild, are shared across books and are read once through
 * their consume methods.
 */
package cn.valrorio.book.pages.book.exits

import cn.valrorio.common.models.Bill
import cn.valrorio.common.models.BrandFilterInfo
import cn.valrorio.common.models.PersonFilterRef
import cn.valrorio.common.models.StockFilterParams
import cn.valrorio.common.models.StockStatisticsData
import cn.valrorio.book.services.asBoolean
import cn.valrorio.book.services.asInt
import cn.valrorio.book.services.copyParams
import cn.valrorio.book.services.listValue
import cn.valrorio.book.services.mapValue
import cn.valrorio.book.services.toJSONObjectString
import cn.valrorio.book.services.toMapValue
import cn.valrorio.book.services.toPersonFilterRef
import cn.valrorio.book.services.toStockStatisticsData
import cn.valrorio.common.services.getUserService
import cn.valrorio.common.services.toBill
import cn.valrorio.core.services.getHttpManager

import java.time.LocalDate

internal class BookExitBillService {
  /**
   * Starts at 0, which every network method treats as "no book" and answers with an empty result.
   */
  private var currentBookId = 0L
  /**
   * Null means no reload is queued. Queued modes are combined through mergeLoadMode rather than
   * overwritten.
   */
  private var pendingReloadMode: LoadMode? = null
  private var returningFromChild = false
  private val stockParamsByBook = mutableMapOf<Long, StockFilterParams>()
  private val stockConditionByBook = mutableMapOf<Long, ExitsStockCondition>()
  private val stockListByBook = mutableMapOf<Long, List<Bill>>()
  private val stockStatisticsByBook = mutableMapOf<Long, StockStatisticsData>()
  private val stockPageNumByBook = mutableMapOf<Long, Int>()
  private val stockLastPageByBook = mutableMapOf<Long, Boolean>()
  /**
   * Holds a (list index, pixel-or-item offset) pair. Unlike the other maps, it is keyed by an
   * explicit bookId passed by the caller, not by currentBookId.
   */
  private val stockListPositionByBook = mutableMapOf<Long, Pair<Int, Int>>()
  /**
   * Marks books that cacheStockState has stored. hasCachedStockState checks this set instead of
   * the list map, so a book whose cached list is empty still counts as loaded.
   */
  private val loadedStockBooks = mutableSetOf<Long>()

  fun setCurrentBookId(bookId: Long) {
    currentBookId = bookId
    // Defaults are seeded only when the book has none, so switching back to a book keeps the
    // filters already chosen for it.
    if (!stockParamsByBook.containsKey(bookId)) {
      stockParamsByBook[bookId] = createDefaultStockParams()
    }
  }

  fun getStockParams(): StockFilterParams {
    if (!stockParamsByBook.containsKey(currentBookId)) {
      stockParamsByBook[currentBookId] = createDefaultStockParams()
    }
    // Callers should not mutate the returned value to change filters. updateStockParams is the
    // path that writes edits back into the map.
    return stockParamsByBook[currentBookId]?.copyParams() ?: createDefaultStockParams()
  }

  fun updateStockParams(editor: (StockFilterParams) -> Unit): StockFilterParams {
    if (!stockParamsByBook.containsKey(currentBookId)) {
      stockParamsByBook[currentBookId] = createDefaultStockParams()
    }
    // The editor works on a copy, and the copy replaces the stored entry only after the editor
    // returns. If the editor throws, the stored params stay unchanged.
    val next = stockParamsByBook[currentBookId]?.copyParams() ?: createDefaultStockParams()
    editor(next)
    stockParamsByBook[currentBookId] = next
    return next.copyParams()
  }

  fun markPendingReload(mode: LoadMode) {
    // For example, queuing REFRESH and then another non-DIALOG mode keeps REFRESH, while queuing
    // DIALOG afterwards turns the pending mode into DIALOG.
    pendingReloadMode = mergeLoadMode(pendingReloadMode, mode)
  }

  fun consumePendingReload(): LoadMode? {
    // Reading and clearing together means a queued reload is handed out once; a second call
    // returns null.
    val mode = pendingReloadMode
    pendingReloadMode = null
    return mode
  }

  fun markReturningFromChild() {
    returningFromChild = true
  }

  fun consumeReturningFromChild(): Boolean {
    val value = returningFromChild
    returningFromChild = false
    return value
  }

  /**
   * This drops every cached value for the current book plus both shared flags. The next
   * getStockParams or updateStockParams call re-seeds the default filters.
   */
  fun clearCurrentPageState() {
    stockParamsByBook.remove(currentBookId)
    stockConditionByBook.remove(currentBookId)
    stockListByBook.remove(currentBookId)
    stockStatisticsByBook.remove(currentBookId)
    stockPageNumByBook.remove(currentBookId)
    stockLastPageByBook.remove(currentBookId)
    stockListPositionByBook.remove(currentBookId)
    loadedStockBooks.remove(currentBookId)
    pendingReloadMode = null
    returningFromChild = false
  }

  /**
   * toList returns a separate list, so the caller cannot alter the cached one.
   */
  fun getCachedStockList(): List<Bill> = stockListByBook[currentBookId]?.toList() ?: emptyList()

  fun getCachedCondition(): ExitsStockCondition = stockConditionByBook[currentBookId] ?: ExitsStockCondition()

  fun getCachedStatistics(): StockStatisticsData = stockStatisticsByBook[currentBookId] ?: StockStatisticsData()

  /**
   * When nothing is cached, page 1 is assumed.
   */
  fun getCachedPageNum(): Int = stockPageNumByBook[currentBookId] ?: 1

  fun getCachedLastPage(): Boolean = stockLastPageByBook[currentBookId] ?: false

  fun getCachedListPosition(bookId: Long): Pair<Int, Int> = stockListPositionByBook[bookId] ?: (0 to 0)

  fun cacheListPosition(bookId: Long, index: Int, offset: Int) {
    // Non-positive book ids are ignored, and negative values are clamped to 0. For example, (-3,
    // 12) is stored as (0, 12).
    if (bookId <= 0L) return
    stockListPositionByBook[bookId] = index.coerceAtLeast(0) to offset.coerceAtLeast(0)
  }

  fun hasCachedStockState(): Boolean = loadedStockBooks.contains(currentBookId)

  fun cacheStockState(
    list: List<Bill>,
    condition: ExitsStockCondition,
    statistics: StockStatisticsData,
    pageNum: Int,
    lastPage: Boolean,
  ) {
    // The list is stored as a separate copy, so later changes to the caller's list do not reach
    // the cache.
    stockListByBook[currentBookId] = list.toList()
    stockConditionByBook[currentBookId] = condition
    stockStatisticsByBook[currentBookId] = statistics
    stockPageNumByBook[currentBookId] = pageNum
    stockLastPageByBook[currentBookId] = lastPage
    loadedStockBooks.add(currentBookId)
  }

  // DIALOG outranks REFRESH, which outranks any other mode.
  private fun mergeLoadMode(current: LoadMode?, next: LoadMode): LoadMode {
    if (current == LoadMode.DIALOG || next == LoadMode.DIALOG) return LoadMode.DIALOG
    if (current == LoadMode.REFRESH || next == LoadMode.REFRESH) return LoadMode.REFRESH
    return next
  }

  fun getLoadingText(): List<String> {
    val condition = stockConditionByBook[currentBookId] ?: ExitsStockCondition()
    // nomoreInDate chooses the longer end-of-list message. The first element of the returned list
    // is the in-progress loading text.
    val text = if (condition.nomoreInDate) "-- 没有更多了 以上是您可查看的所有车辆 --" else "-- 没有更多了 --"
    return listOf("正在拼命拉取...", text)
  }

  suspend fun getStockList(pageIndex: Int, pageSize: Int): ExitsBillListResult {
    val currentUserId = getUserService().getUser().userId
    if (currentUserId <= 0L || currentBookId <= 0L) {
      return ExitsBillListResult(pageNum = pageIndex, pageSize = pageSize)
    }

    try {
      val httpManager = getHttpManager()
      // The paging keys are appended to the filter body. The base body has no currentPage or
      // pageSize key, so nothing in it is overridden.
      val body = buildBaseBody(getStockParams(), currentUserId) +
        mapOf(
          "currentPage" to pageIndex,
          "pageSize" to pageSize,
        )
      val response = httpManager.post<Map<String, Any?>>("bill/get/stock", body)
      // A failed response returns the requested paging with no bills. requestSucceeded is set to
      // true only by parseListResult.
      if (!isSuccessfulResponse(response)) return ExitsBillListResult(pageNum = pageIndex, pageSize = pageSize)
      return parseListResult(response.mapValue("data") ?: emptyMap(), pageIndex, pageSize)
    } catch (error: Exception) {
      exitsLogger.error("[BookExitBillService] getStockList error", error.message)
      return ExitsBillListResult(pageNum = pageIndex, pageSize = pageSize)
    }
  }

  suspend fun searchStockList(search: String, pageIndex: Int, pageSize: Int): ExitsBillListResult {
    val currentUserId = getUserService().getUser().userId
    if (currentUserId <= 0L || currentBookId <= 0L) {
      return ExitsBillListResult(pageNum = pageIndex, pageSize = pageSize)
    }

    try {
      val httpManager = getHttpManager()
      // A search sends only the user, the book, the text and paging. The stored filter params are
      // not included, unlike getStockList.
      val body = mapOf(
        "userId" to currentUserId,
        "bookId" to currentBookId,
        "search" to search,
        "currentPage" to pageIndex,
        "pageSize" to pageSize,
        "getExits" to true,
      )
      val response = httpManager.post<Map<String, Any?>>("bill/search/stock?", body)
      if (!isSuccessfulResponse(response)) return ExitsBillListResult(pageNum = pageIndex, pageSize = pageSize)
      return parseListResult(response.mapValue("data") ?: emptyMap(), pageIndex, pageSize)
    } catch (error: Exception) {
      exitsLogger.error("[BookExitBillService] searchStockList error", error.message)
      return ExitsBillListResult(pageNum = pageIndex, pageSize = pageSize)
    }
  }

  suspend fun getStockGetcarPersons(): List<PersonFilterRef> {
    val currentUserId = getUserService().getUser().userId
    if (currentUserId <= 0L || currentBookId <= 0L) return emptyList()

    try {
      val httpManager = getHttpManager()
      // The current filters are reused, and a single page of up to 1000 entries is requested to
      // fill the person options.
      val body = buildBaseBody(getStockParams(), currentUserId) + mapOf(
        "currentPage" to 1,
        "pageSize" to 1000,
      )
      val response = httpManager.post<Map<String, Any?>>("bill/get/stock/getcarPersons", body)
      // There is no success check here; a response without a data map simply yields an empty list.
      val data = response.mapValue("data") ?: return emptyList()
      return data.listValue("list").map { it.toPersonFilterRef() }
    } catch (error: Exception) {
      exitsLogger.error("[BookExitBillService] getStockGetcarPersons error", error.message)
      return emptyList()
    }
  }

  suspend fun getDelFilters(): ExitsDelFilters {
    val currentUserId = getUserService().getUser().userId
    if (currentUserId <= 0L || currentBookId <= 0L) return ExitsDelFilters()

    try {
      val httpManager = getHttpManager()
      // The sale status sent here is fixed and does not depend on the stored filter params.
      val body = mapOf(
        "userId" to currentUserId,
        "bookId" to currentBookId,
        "saleStatus" to "库存",
      )
      val response = httpManager.post<Map<String, Any?>>("bill/get/delFilters", body)
      return response.mapValue("data")?.toExitsDelFilters() ?: ExitsDelFilters()
    } catch (error: Exception) {
      exitsLogger.error("[BookExitBillService] getDelFilters error", error.message)
      return ExitsDelFilters()
    }
  }

  suspend fun getStockStatistics(): StockStatisticsData {
    val currentUserId = getUserService().getUser().userId
    if (currentUserId <= 0L || currentBookId <= 0L) return StockStatisticsData()

    try {
      val httpManager = getHttpManager()
      // Statistics use the same filter body as the list, but without paging keys, so they cover
      // the whole filtered set.
      val body = buildBaseBody(getStockParams(), currentUserId)
      val response = httpManager.post<Map<String, Any?>>("bill/get/stock/data?", body)
      return response.mapValue("data")?.toStockStatisticsData() ?: StockStatisticsData()
    } catch (error: Exception) {
      exitsLogger.error("[BookExitBillService] getStockStatistics error", error.message)
      return StockStatisticsData()
    }
  }

  /**
   * Person refs and links are converted to maps and brandInfo to a JSON string before sending. The
   * other filter values are sent as stored, and getExits is always true.
   */
  private fun buildBaseBody(params: StockFilterParams, currentUserId: Long): Map<String, Any?> {
    return mapOf(
      "userId" to currentUserId,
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
      "getExits" to true,
    )
  }

  private fun parseListResult(data: Map<String, Any?>, pageIndex: Int, pageSize: Int): ExitsBillListResult {
    val pageInfo = data.mapValue("pageInfo") ?: emptyMap()
    val conditionData = data.mapValue("condition") ?: emptyMap()
    // The same lastPage flag feeds both the returned result and the condition built from it.
    val lastPage = pageInfo["lastPage"].asBoolean()
    val condition = conditionData.toExitsStockCondition(lastPage, conditionData["nomoreInDate"].asBoolean())
    // This overwrites the cached condition for the current book even if the caller never calls
    // cacheStockState, and getLoadingText reads it immediately.
    stockConditionByBook[currentBookId] = condition

    val list = data.listValue("bills").map { it.toBill() }
    return ExitsBillListResult(
      list = list,
      total = pageInfo["total"].asInt(),
      pageNum = pageInfo["pageNum"].asInt(pageIndex),
      pageSize = pageInfo["pageSize"].asInt(pageSize),
      lastPage = lastPage,
      totalPage = pageInfo["totalPage"].asInt(),
      nomoreInDate = condition.nomoreInDate,
      condition = condition,
      requestSucceeded = true,
    )
  }

  private fun createDefaultStockParams(): StockFilterParams {
    val today = LocalDate.now()
    // Taking the first of next month and subtracting one day gives the last day of the current
    // month, whatever its length. The default range therefore runs from the first day of last
    // month to the end of this month.
    val startDate = today.minusMonths(1).withDayOfMonth(1)
    val endDate = today.plusMonths(1).withDayOfMonth(1).minusDays(1)
    // The constructor is positional. The two date bounds appear twice near the end, first
    // formatted with dateFormatter and then as year-month text.
    return StockFilterParams(
      1,
      "全部",
      BrandFilterInfo(),
      "全部",
      "全部",
      emptyList(),
      "全部",
      emptyList(),
      emptyList(),
      emptyList(),
      emptyList(),
      "全部",
      emptyList(),
      PersonFilterRef(),
      emptyList(),
      emptyList(),
      emptyList(),
      emptyList(),
      emptyList(),
      emptyList(),
      "",
      emptyList(),
      emptyList(),
      emptyList(),
      "收车日期从近到远",
      "",
      "退库日期",
      startDate.format(dateFormatter),
      endDate.format(dateFormatter),
      startDate.toYearMonthText(),
      endDate.toYearMonthText(),
    )
  }
}
