/*
 * Keeps sold-statistics query parameters in memory for each book and posts them to statistic
 * endpoints through the shared HTTP manager. setCurrentBookId picks the book that all later calls
 * use. Each network method reads the current parameters, checks that the user and book ids are
 * positive, and returns an empty or fallback value when an id is invalid or the request throws.
 * Edits go through a copy, modify and store cycle, so callers get copyData results rather than the
 * stored object. The list call also caches the server's condition for each book, which
 * getSoldStatCondition and getLoadingText read later.
 */
package cn.valrorio.book.services

import cn.valrorio.common.services.toBill
import cn.valrorio.common.models.PersonFilterRef
import cn.valrorio.common.models.SoldFilterParams
import cn.valrorio.common.services.getUserService
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.core.utils.Logger
import java.util.Calendar

/**
 * The private constructor leaves getInstance as the only way to create an instance.
 */
class BookStatisticsSoldService private constructor() {
  private val logger = Logger("BookStatisticsSoldService")
  /**
   * Entries are created lazily with defaults the first time the current book's parameters are read
   * or edited.
   */
  private val paramsByBook = mutableMapOf<Long, SoldStatQueryParams>()
  private val conditionByBook = mutableMapOf<Long, SoldStatCondition>()
  /**
   * Zero means no book is chosen; getters still store defaults under key 0, while network calls
   * return fallbacks for it.
   */
  private var currentBookId = 0L

  /**
   * Non-positive ids are ignored. Switching to a different id replaces that book's parameters with
   * defaults and drops its cached condition, so going from A to B and back to A discards A's
   * earlier edits, while repeating the same id keeps everything.
   */
  fun setCurrentBookId(bookId: Long) {
    if (bookId <= 0L) return
    if (currentBookId != bookId) {
      currentBookId = bookId
      paramsByBook[bookId] = createDefaultParams()
      conditionByBook.remove(bookId)
    }
  }

  fun getSoldStatParams(): SoldStatQueryParams {
    val params = paramsByBook[currentBookId] ?: createDefaultParams().also {
      paramsByBook[currentBookId] = it
    }
    return params.copyData()
  }

  /**
   * A null field in the update leaves the stored value unchanged, so only the fields the caller
   * sets are overwritten.
   */
  fun updateSoldStatParams(partial: SoldStatQueryParamsUpdate): SoldStatQueryParams {
    return updateSoldStatParams { params ->
      partial.pageIndex?.let { params.pageIndex = it }
      partial.priceType?.let { params.priceType = it }
      partial.startPrice?.let { params.startPrice = it }
      partial.endPrice?.let { params.endPrice = it }
      partial.getcarPersons?.let { params.getcarPersons = it }
      partial.salePersons?.let { params.salePersons = it }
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

  /**
   * The editor works on a copy, which is stored only after the editor returns, so an exception
   * inside the editor leaves the stored parameters untouched.
   */
  fun updateSoldStatParams(editor: (SoldStatQueryParams) -> Unit): SoldStatQueryParams {
    val params = paramsByBook[currentBookId] ?: createDefaultParams().also {
      paramsByBook[currentBookId] = it
    }
    val next = params.copyData()
    editor(next)
    paramsByBook[currentBookId] = next
    return next.copyData()
  }

  /**
   * Only the date fields come from the sold filter; the page resets to 1 and selectAll is forced
   * on, while all other filters are kept.
   */
  fun updateSoldStatParamsFromSold(soldParams: SoldFilterParams): SoldStatQueryParams {
    return updateSoldStatParams(
      SoldStatQueryParamsUpdate(
        pageIndex = 1,
        dateType = soldParams.dateType,
        startDate = soldParams.startDate,
        endDate = soldParams.endDate,
        startInuseDate = soldParams.startInuseDate,
        endInuseDate = soldParams.endInuseDate,
        selectAll = true
      )
    )
  }

  /**
   * Unlike a book switch, this keeps the cached condition for the book.
   */
  fun resetSoldStatParams() {
    if (currentBookId <= 0L) return
    paramsByBook[currentBookId] = createDefaultParams()
  }

  fun getSoldStatCondition(): SoldStatCondition {
    // Returns an empty default condition until a list request has succeeded for this book.
    return conditionByBook[currentBookId]?.copyData() ?: SoldStatCondition()
  }

  suspend fun getSoldStatList(pageNum: Int, pageSize: Int): SoldStatListResult {
    // The page index is set only on the local copy, so the stored parameters keep their own page.
    val params = getSoldStatParams().also { it.pageIndex = pageNum }
    val fallback = SoldStatListResult(
      pageNum = pageNum,
      pageSize = pageSize
    )
    val userId = getUserService().getUser().userId
    // The book id is captured before the suspending call, so the condition is cached under the
    // book the request was made for, even if the current book changes while the request is
    // waiting.
    val bookId = currentBookId
    if (userId <= 0 || bookId <= 0) return fallback

    return try {
      val response = getHttpManager().post<Map<String, Any?>>(
        "bill/get/statistic/sold?",
        buildRequestBase(params, userId, bookId) + mapOf(
          "currentPage" to pageNum,
          "pageSize" to pageSize
        )
      )
      // A missing data object becomes an empty map, which gives an empty bill list and zero totals
      // instead of an error.
      val data = response.mapValue("data").orEmpty()
      val bills = data.listValue("bills").map { it.toBill() }
      val condition = data.mapValue("condition").toSoldStatCondition()
      conditionByBook[bookId] = condition
      val pageInfo = data.mapValue("pageInfo").orEmpty()
      // pageNum and pageSize default to the requested values; for example, asking for page 3 with
      // size 20 and getting no pageInfo back yields pageNum 3 and pageSize 20.
      SoldStatListResult(
        list = bills,
        condition = condition,
        data = data.mapValue("data").orEmpty(),
        total = pageInfo["total"].asInt(),
        pageNum = pageInfo["pageNum"].asInt(pageNum),
        pageSize = pageInfo["pageSize"].asInt(pageSize),
        lastPage = pageInfo["lastPage"].asBoolean(),
        totalPage = pageInfo["totalPage"].asInt()
      )
    } catch (e: Exception) {
      // Any failure, including a parsing failure, returns the fallback and leaves the cached
      // condition as it was.
      logger.error("[BookStatisticsSoldService] getSoldStatList error", e.message)
      fallback
    }
  }

  suspend fun getSoldStatStatisticsData(): Map<String, Any?> {
    // Sends the same filter body as the list call, but without the paging fields.
    val params = getSoldStatParams()
    val userId = getUserService().getUser().userId
    val bookId = currentBookId
    if (userId <= 0 || bookId <= 0) return emptyMap()
    return try {
      val response = getHttpManager().post<Map<String, Any?>>(
        "bill/get/statistic/sold/data?",
        buildRequestBase(params, userId, bookId)
      )
      response.mapValue("data").orEmpty()
    } catch (e: Exception) {
      logger.error("[BookStatisticsSoldService] getSoldStatStatisticsData error", e.message)
      emptyMap()
    }
  }

  /**
   * The five person lookups differ only in their endpoint path, and each one sends the full
   * current filter.
   */
  suspend fun getSoldStatGetcarPersons(): List<PersonFilterRef> = getPersons("bill/get/statistic/sold/getcarPersons")

  suspend fun getSoldStatSalePersons(): List<PersonFilterRef> = getPersons("bill/get/statistic/sold/salePersons")

  suspend fun getSoldStatPayPersons(): List<PersonFilterRef> = getPersons("bill/get/statistic/sold/payerPersons")

  suspend fun getSoldStatPayeePersons(): List<PersonFilterRef> = getPersons("bill/get/statistic/sold/payeePersons")

  suspend fun getSoldStatHechePersons(): List<PersonFilterRef> = getPersons("bill/get/statistic/sold/hechePersons")

  /**
   * Ignores the current parameters and sends only the user, the book and a fixed sale status.
   */
  suspend fun getDelFilters(): Map<String, Any?> {
    val userId = getUserService().getUser().userId
    val bookId = currentBookId
    if (userId <= 0 || bookId <= 0) return emptyMap()
    return try {
      getHttpManager().post<Map<String, Any?>>(
        "bill/get/delFilters",
        mapOf(
          "userId" to userId,
          "bookId" to bookId,
          "saleStatus" to "库存"
        )
      ).mapValue("data").orEmpty()
    } catch (e: Exception) {
      logger.error("[BookStatisticsSoldService] getDelFilters error", e.message)
      emptyMap()
    }
  }

  fun getLoadingText(): List<String> {
    val condition = getSoldStatCondition()
    // The footer text depends on the last cached condition; before any list call, this reads the
    // default condition.
    return if (condition.nomoreInDate) {
      listOf("正在拼命拉取...", "-- 没有更多了 以上是您可查看的所有车辆 --")
    } else {
      listOf("正在拼命拉取...", "-- 没有更多了 --")
    }
  }

  private suspend fun getPersons(path: String): List<PersonFilterRef> {
    val params = getSoldStatParams()
    val userId = getUserService().getUser().userId
    val bookId = currentBookId
    if (userId <= 0 || bookId <= 0) return emptyList()
    return try {
      val response = getHttpManager().post<Map<String, Any?>>(
        path,
        buildRequestBase(params, userId, bookId)
      )
      // The people are read from the list under data, and each entry is converted with
      // toPersonFilterRef.
      response.mapValue("data").orEmpty().listValue("list").map { it.toPersonFilterRef() }
    } catch (e: Exception) {
      logger.error("[BookStatisticsSoldService] getPersons error", e.message)
      emptyList()
    }
  }

  /**
   * Person and link lists and brandInfo are converted with toMapValue, and the other values are
   * sent unchanged; pageIndex is left out, and getSoldStatList adds paging separately.
   */
  private fun buildRequestBase(params: SoldStatQueryParams, userId: Long, bookId: Long): Map<String, Any?> {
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
      "dateType" to params.dateType,
      "startDate" to params.startDate,
      "endDate" to params.endDate,
      "startInuseDate" to params.startInuseDate,
      "endInuseDate" to params.endInuseDate,
      "selectAll" to params.selectAll,
      "ignore" to params.ignore
    )
  }

  // Default range: first day of the month two months back through the last day of the current month.
  private fun createDefaultParams(): SoldStatQueryParams {
    // For example, on 15 May the start is 1 March and the end is 31 May; on 15 January, the
    // lenient Calendar turns month minus 2 into 1 November of the previous year.
    val now = Calendar.getInstance()
    val end = Calendar.getInstance().apply {
      set(Calendar.YEAR, now.get(Calendar.YEAR))
      set(Calendar.MONTH, now.get(Calendar.MONTH))
      set(Calendar.DAY_OF_MONTH, getActualMaximum(Calendar.DAY_OF_MONTH))
    }
    val start = Calendar.getInstance().apply {
      set(Calendar.YEAR, now.get(Calendar.YEAR))
      set(Calendar.MONTH, now.get(Calendar.MONTH) - 2)
      set(Calendar.DAY_OF_MONTH, 1)
    }
    // The price type defaults to 1, and every filter not listed keeps the class defaults.
    return SoldStatQueryParams(
      priceType = 1,
      startDate = start.toDateText(),
      endDate = end.toDateText(),
      startInuseDate = start.toYearMonthText(),
      endInuseDate = end.toYearMonthText(),
      selectAll = true
    )
  }

  companion object {
    /**
     * Double-checked locking: the volatile read skips the lock once the instance exists, and the
     * second null check inside synchronized stops two threads from each creating one.
     */
    @Volatile
    private var instance: BookStatisticsSoldService? = null

    fun getInstance(): BookStatisticsSoldService {
      return instance ?: synchronized(this) {
        instance ?: BookStatisticsSoldService().also { instance = it }
      }
    }
  }
}

/**
 * Top-level access to the single instance, so every caller shares the same per-book state.
 */
val bookStatisticsSoldService: BookStatisticsSoldService = BookStatisticsSoldService.getInstance()
