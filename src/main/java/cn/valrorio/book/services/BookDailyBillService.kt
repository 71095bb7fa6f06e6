/*
 * Fetches, filters and sends the daily bills of the current account book over HTTP, through one
 * shared service instance whose only own state is a logger. Filter state lives in the current
 * book's dailyParams object. updateDailyParams, resetDailyParams and getDailyList change that
 * object in place, and buildDailyRequestParams reads it back into request bodies, so edits made
 * before a request shape what it sends. Most request methods first check that the user id and the
 * book or bookset id are positive, and return an empty or default result without calling the
 * server otherwise. Every suspend request treats a response code other than 200 as failure and
 * catches exceptions, logging them and returning a default result.
 */
package cn.valrorio.book.services

import cn.valrorio.common.models.DailyFilterParams
import cn.valrorio.common.models.DailyPersonFilterRef
import cn.valrorio.common.services.bookManagerService
import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class BookDailyBillService private constructor() {
  companion object {
    /**
     * Volatile makes a fully built instance visible to other threads once it is assigned, which
     * the unlocked first read in getInstance relies on.
     */
    @Volatile private var instance: BookDailyBillService? = null

    /**
     * Double-checked locking: the fast path skips the lock once an instance exists, and the second
     * null check inside synchronized stops two racing threads from each creating one.
     */
    fun getInstance(): BookDailyBillService =
      instance ?: synchronized(this) { instance ?: BookDailyBillService().also { instance = it } }
  }

  private val logger = Logger("BookDailyBillService")

  /**
   * Read again on every access rather than cached, so a change of runtime user is picked up by the
   * next request.
   */
  private val runtimeUserId: Long
    get() = userService.getRuntimeUserId()

  /**
   * Resolved through the current book on each access, so after a book switch this returns that
   * book's own filter object, not a copy.
   */
  val dailyParams: DailyFilterParams
    get() = bookManagerService.getBook().dailyParams

  /**
   * The editor mutates the book's params object directly; nothing is returned or saved here, and
   * later reads of dailyParams see the change at once.
   */
  fun editDailyParams(editor: (DailyFilterParams) -> Unit) {
    editor(bookManagerService.getBook().dailyParams)
  }

  /**
   * Only keys present with a non-null value are applied, so a key mapped to null cannot clear a
   * field, and unknown keys are ignored. Scalar fields are converted with the current value passed
   * as the default, and list fields are replaced whole, not merged.
   */
  fun updateDailyParams(partial: Map<String, Any?>) {
    editDailyParams { params ->
      partial["pageIndex"]?.let { params.pageIndex = asInt(it, params.pageIndex) }
      partial["checkDate"]?.let { params.checkDate = asBoolean(it, params.checkDate) }
      partial["dateType"]?.let { params.dateType = asString(it, params.dateType) }
      partial["startDate"]?.let { params.startDate = asString(it, params.startDate) }
      partial["endDate"]?.let { params.endDate = asString(it, params.endDate) }
      partial["saleType"]?.let { params.saleType = asString(it, params.saleType) }
      // The single person and the persons list are separate fields; setting one does not touch the
      // other.
      partial["person"]?.let { params.person = it.toDailyPersonFilterRef() }
      partial["persons"]?.let { params.persons = it.toDailyPersonFilterRefList() }
      partial["links"]?.let { params.links = it.asStringList() }
      partial["item"]?.let { params.item = it.asStringList() }
      partial["payType"]?.let { params.payType = it.asStringList() }
      partial["appr"]?.let { params.appr = it.asStringList() }
      partial["searchVal"]?.let { params.searchVal = asString(it, params.searchVal) }
    }
  }

  /**
   * Clears the sale type, the list filters, the search text and the page, but leaves checkDate,
   * dateType, the date range and the single person unchanged.
   */
  fun resetDailyParams() {
    editDailyParams { params ->
      params.saleType = "全部"
      params.persons = emptyList()
      params.links = emptyList()
      params.item = emptyList()
      params.payType = emptyList()
      params.appr = emptyList()
      params.searchVal = ""
      // Returning to page 1 keeps a later default-paged request from starting partway through the
      // reset result set.
      params.pageIndex = 1
    }
  }

  /**
   * Fire-and-forget: it returns before the request runs, on a new IO-dispatcher scope that no
   * caller can cancel or await.
   */
  fun persistCurrentDateSelection() {
    val params = dailyParams
    // Slashes are turned into dashes, so "2023/01/05" is sent as "2023-01-05".
    val start = params.startDate.trim().replace("/", "-")
    val end = params.endDate.trim().replace("/", "-")
    val uid = runtimeUserId
    val bid = bookManagerService.getCurrentBookId()
    if (uid <= 0 || bid <= 0) return
    // Blank dates and the literal "--------" value are not sent.
    if (start.isBlank() || end.isBlank() || start == "--------" || end == "--------") return
    CoroutineScope(Dispatchers.IO).launch {
      // runCatching discards both failures and the response body, so a failed save is neither
      // logged nor reported.
      runCatching {
        httpManager.post<Map<String, Any?>>(
            "accountBook/set/selectDate",
            mapOf(
                "userId" to uid,
                "bookId" to bid,
                "type" to "日常",
                "startDate" to start,
                "endDate" to end,
            ))
      }
    }
  }

  suspend fun getDailyStatistics(): DailyStatisticsData {
    val uid = runtimeUserId
    val bid = bookManagerService.getCurrentBookId()
    if (uid <= 0 || bid <= 0) return DailyStatisticsData()
    return try {
      val response =
          httpManager.post<Map<String, Any?>>("daily/get/data", buildDailyRequestParams(pageIndex = 1, pageSize = 20))
      if (responseCode(response) != 200) return DailyStatisticsData()
      // A response without a data map still yields a statistics object built from an empty map,
      // not the plain default.
      val data = asMap(response["data"]) ?: emptyMap()
      data.toDailyStatisticsData()
    } catch (e: Exception) {
      logger.error("[BookDailyBillService] getDailyStatistics error", e.message)
      DailyStatisticsData()
    }
  }

  suspend fun getDailyStatisticsBills(): DailyStatisticsBillsResult {
    val uid = runtimeUserId
    val bid = bookManagerService.getCurrentBookId()
    if (uid <= 0 || bid <= 0) {
      return DailyStatisticsBillsResult()
    }

    return try {
      val params = dailyParams
      // Built by hand instead of through buildDailyRequestParams. It leaves out links, appr,
      // checkDate, dateType and paging, and sends only the first item as a single string: item =
      // ["a","b"] is sent as "a", and an empty list is sent as "".
      val body: Map<String, Any?> =
          mapOf(
              "userId" to uid,
              "bookId" to bid,
              "saleType" to params.saleType,
              "persons" to params.persons.map { it.toMapValue() },
              "item" to (params.item.firstOrNull() ?: ""),
              "payType" to params.payType,
              "search" to params.searchVal,
              "startDate" to params.startDate,
              "endDate" to params.endDate,
          )

      val response = httpManager.post<Map<String, Any?>>("daily/get/statisticsBills", body)
      if (responseCode(response) != 200) {
        return DailyStatisticsBillsResult()
      }

      // The statistics are nested under data, then under data, cost, sale and condition, and each
      // part is converted on its own.
      val responseData = asMap(response["data"])
      if (responseData == null) {
        DailyStatisticsBillsResult()
      } else {
        DailyStatisticsBillsResult(
            data = responseData["data"].toDailyStatisticsBillsTopData(),
            cost = responseData["cost"].toDailyStatisticsBillsGroup(),
            sale = responseData["sale"].toDailyStatisticsBillsGroup(),
            condition = responseData["condition"].toDailySearchCondition(),
        )
      }
    } catch (e: Exception) {
      logger.error("[BookDailyBillService] getDailyStatisticsBills error", e.message)
      DailyStatisticsBillsResult()
    }
  }

  suspend fun getDailyList(pageIndex: Int, pageSize: Int): DailyBillListResult {
    val uid = runtimeUserId
    val bid = bookManagerService.getCurrentBookId()
    if (uid <= 0 || bid <= 0) {
      // Every failure path reports lastPage = true, so a paging caller stops asking for more
      // pages instead of retrying forever.
      return DailyBillListResult(
          pageNum = pageIndex,
          pageSize = pageSize,
          lastPage = true,
      )
    }

    // The page is written into the shared params before the request is made, so it stays set even
    // when the request fails, and later calls that use the default page reuse it.
    editDailyParams { it.pageIndex = pageIndex }

    return try {
      val response = httpManager.post<Map<String, Any?>>("daily/get/bill", buildDailyRequestParams(pageIndex, pageSize))
      if (responseCode(response) != 200) {
        return DailyBillListResult(
            pageNum = pageIndex,
            pageSize = pageSize,
            lastPage = true,
        )
      }

      val data = asMap(response["data"]) ?: emptyMap()
      // A missing pageInfo turns into an empty map. total then comes from asInt with no default,
      // while pageNum and pageSize fall back to the requested values.
      val pageInfo = mapValue(data, "pageInfo") ?: emptyMap()
      DailyBillListResult(
          success = true,
          list = listValue(data, "bills").map { it.toDailyItemData() },
          total = asInt(pageInfo["total"]),
          pageNum = asInt(pageInfo["pageNum"], pageIndex),
          pageSize = asInt(pageInfo["pageSize"], pageSize),
          lastPage = asBoolean(pageInfo["lastPage"]),
      )
    } catch (e: Exception) {
      logger.error("[BookDailyBillService] getDailyList error", e.message)
      DailyBillListResult(
          pageNum = pageIndex,
          pageSize = pageSize,
          lastPage = true,
      )
    }
  }

  suspend fun getDailyDetail(billId: Long): DailyBillDetailResult {
    // A non-positive id is rejected without a server call, and the result carries an error message
    // instead of throwing.
    if (billId <= 0) {
      return DailyBillDetailResult(msg = "账单参数异常")
    }

    return try {
      val response = httpManager.post<Map<String, Any?>>("daily/get/details", mapOf("billId" to billId))
      if (responseCode(response) != 200) {
        // The server's own message is preferred, and the fixed failure text is used only when msg
        // is absent.
        return DailyBillDetailResult(
            msg = asString(response["msg"], "获取失败"),
        )
      }
      val data = asMap(response["data"]) ?: emptyMap()
      DailyBillDetailResult(
          success = true,
          msg = asString(response["msg"]),
          bill = data.toDailyItemData(),
          raw = data as Map<String, Any>,
      )
    } catch (e: Exception) {
      logger.error("[BookDailyBillService] getDailyDetail error", e.message)
      DailyBillDetailResult(msg = "网络异常，请稍后再试")
    }
  }

  suspend fun sendDailyBill(
      bookId: Long,
      billId: Long,
      startDate: String,
      endDate: String,
  ): DailySendBillResult {
    val uid = runtimeUserId
    // Uses the bookId argument rather than the current book, and all three ids must be positive
    // before anything is sent.
    if (uid <= 0 || bookId <= 0 || billId <= 0) {
      return DailySendBillResult(msg = "参数异常，请重试")
    }

    return try {
      val body: Map<String, Any?> =
          mapOf(
              "bookId" to bookId,
              "userId" to uid,
              "billId" to billId,
              "startDate" to startDate,
              "endDate" to endDate,
          )
      val response = httpManager.post<Map<String, Any?>>("daily/send/bill?", body)
      if (responseCode(response) == 200) {
        DailySendBillResult(success = true, msg = asString(response["msg"], "发送成功"))
      } else {
        DailySendBillResult(
            msg = asString(response["msg"], "发送失败"),
        )
      }
    } catch (e: Exception) {
      logger.error("[BookDailyBillService] sendDailyBill error", e.message)
      DailySendBillResult(msg = "网络异常，请稍后再试")
    }
  }

  /**
   * This method and getApprovalRecordsV2 differ only in the endpoint they pass to
   * getApprovalRecordsInner.
   */
  suspend fun getApprovalRecords(
      bookId: Long,
      itemId: Long,
      itemType: String,
  ): List<Map<String, Any?>> =
      getApprovalRecordsInner("daily/get/approvalRecords", bookId, itemId, itemType)

  suspend fun getApprovalRecordsV2(
      bookId: Long,
      itemId: Long,
      itemType: String,
  ): List<Map<String, Any?>> =
      getApprovalRecordsInner("daily/get/approvalRecords/v2", bookId, itemId, itemType)

  /**
   * Returns true when the date is open. Every failure path (bad input, no user, non-200, missing
   * data, exception) also returns true, so a caller cannot tell an open date from a failed check.
   */
  suspend fun checkClosedDate(
      bookId: Long,
      type: Int,
      dateValue: String,
      userIdInput: Long = 0,
  ): Boolean {
    // Keeps only the date part: " 2024/03/01 10:20 " becomes "2024-03-01".
    val dateText = dateValue.trim().replace("/", "-").split(" ").firstOrNull().orEmpty()
    if (bookId <= 0 || dateText.isBlank()) return true
    // A positive userIdInput overrides the runtime user, and the default 0 means the runtime user
    // is used.
    val uid = if (userIdInput > 0) userIdInput else runtimeUserId
    if (uid <= 0) return true

    return try {
      val response =
          httpManager.post<Map<String, Any?>>(
              "v3/book/closed-acct/check",
              mapOf(
                  "userId" to uid,
                  "bookId" to bookId,
                  "type" to type,
                  "date" to dateText,
              ),
          )
      if (responseCode(response) != 200) return true
      val data = asMap(response["data"]) ?: return true
      // closed is negated, so a data map without a closed flag counts as open.
      !asBoolean(data["closed"])
    } catch (e: Exception) {
      logger.error("[BookDailyBillService] checkClosedDate error", e.message)
      true
    }
  }

  suspend fun getBooksetName(bsId: Long): String {
    val uid = runtimeUserId
    if (uid <= 0 || bsId <= 0) return ""
    return try {
      val response =
          httpManager.post<Map<String, Any?>>(
              "finance/bookset/info/get",
              mapOf("uid" to uid, "bsId" to bsId),
          )
      if (responseCode(response) != 200) return ""
      val data = mapValue(response, "data") ?: return ""
      val bookset = mapValue(data, "bookset") ?: return ""
      val name = asString(bookset["name"]).trim()
      // Falls back to booksetName when name is blank: {name:" ", booksetName:"Main"} gives "Main",
      // and both blank give "".
      if (name.isNotBlank()) name else asString(bookset["booksetName"]).trim()
    } catch (e: Exception) {
      logger.error("[BookDailyBillService] getBooksetName error", e.message)
      ""
    }
  }

  suspend fun getLinkedBookset(bookId: Long): Map<String, Any?>? {
    val uid = runtimeUserId
    if (uid <= 0 || bookId <= 0) return null
    return try {
      val response =
          httpManager.post<Map<String, Any?>>(
              "finance/bookset/linkbookset/get",
              mapOf("uid" to uid, "bookId" to bookId),
          )
      if (responseCode(response) != 200) return null
      val data = mapValue(response, "data") ?: return null
      val bookset = mapValue(data, "bookset") ?: return null
      // A bookset without a positive bsId is treated as no link, so the caller gets null for both
      // "not linked" and "request failed".
      if (asLong(bookset["bsId"]) <= 0) null else bookset
    } catch (e: Exception) {
      logger.error("[BookDailyBillService] getLinkedBookset error", e.message)
      null
    }
  }

  suspend fun getSubjectItems(bsId: Long): List<Map<String, Any?>> {
    val uid = runtimeUserId
    if (uid <= 0 || bsId <= 0) return emptyList()
    return try {
      val response =
          httpManager.post<Map<String, Any?>>(
              "finance/subject/get",
              mapOf("uid" to uid, "bsId" to bsId),
          )
      if (responseCode(response) != 200) return emptyList()
      val data = mapValue(response, "data") ?: return emptyList()
      listValue(data, "subjects") ?: emptyList()
    } catch (e: Exception) {
      logger.error("[BookDailyBillService] getSubjectItems error", e.message)
      emptyList()
    }
  }

  suspend fun getDailyPersons(): List<DailyPersonFilterRef> {
    val uid = runtimeUserId
    val bid = bookManagerService.getCurrentBookId()
    if (uid <= 0 || bid <= 0) return emptyList()
    return try {
      // Sends the full current filter set with its defaults, that is the stored pageIndex and a
      // page size of 20.
      val response = httpManager.post<Map<String, Any?>>("daily/get/persons", buildDailyRequestParams())
      if (responseCode(response) != 200) return emptyList()
      val data = mapValue(response, "data") ?: return emptyList()
      val list = listValue(data, "list") ?: return emptyList()
      // Entries with neither a positive userId nor a non-blank name are dropped; an entry with
      // only a name is kept.
      list.map { it.toDailyPersonFilterRef() }.filter { it.userId > 0 || it.name.isNotBlank() }
    } catch (e: Exception) {
      logger.error("[BookDailyBillService] getDailyPersons error", e.message)
      emptyList()
    }
  }

  /**
   * The date range comes from the arguments rather than dailyParams, and no other filters are
   * sent.
   */
  suspend fun getDailyItems(startDate: String, endDate: String): List<Map<String, Any?>> {
    val uid = runtimeUserId
    val bid = bookManagerService.getCurrentBookId()
    if (uid <= 0 || bid <= 0) return emptyList()
    return try {
      val response =
          httpManager.post<Map<String, Any?>>(
              "daily/get/items",
              mapOf(
                  "userId" to uid,
                  "bookId" to bid,
                  "startDate" to startDate,
                  "endDate" to endDate,
              ),
          )
      if (responseCode(response) != 200) return emptyList()
      response["data"].asMapList()
    } catch (e: Exception) {
      logger.error("[BookDailyBillService] getDailyItems error", e.message)
      emptyList()
    }
  }

  /**
   * Default arguments are evaluated at each call, so omitting pageIndex sends whatever page is
   * stored in the current params at that moment.
   */
  private fun buildDailyRequestParams(
      pageIndex: Int = dailyParams.pageIndex,
      pageSize: Int = 20,
  ): Map<String, Any?> {
    val params = dailyParams
    return mapOf(
        "userId" to runtimeUserId,
        "bookId" to bookManagerService.getCurrentBookId(),
        "checkDate" to params.checkDate,
        "dateType" to params.dateType,
        "startDate" to params.startDate,
        "endDate" to params.endDate,
        "saleType" to params.saleType,
        "persons" to params.persons.map { it.toMapValue() },
        "links" to params.links,
        "item" to params.item,
        "payType" to params.payType,
        "appr" to params.appr,
        "search" to params.searchVal,
        "currentPage" to pageIndex,
        "pageSize" to pageSize,
    )
  }

  /**
   * Only bookId and itemId are checked; itemType is sent as given, even when blank. Both public
   * approval methods log under the same message, so the log does not show which endpoint failed.
   */
  private suspend fun getApprovalRecordsInner(
      endpoint: String,
      bookId: Long,
      itemId: Long,
      itemType: String,
  ): List<Map<String, Any?>> {
    if (bookId <= 0 || itemId <= 0) return emptyList()
    return try {
      val response =
          httpManager.post<Map<String, Any?>>(
              endpoint,
              mapOf(
                  "bookId" to bookId,
                  "itemId" to itemId,
                  "itemType" to itemType,
              ),
          )
      if (responseCode(response) != 200) return emptyList()
      response["data"].asMapList()
    } catch (e: Exception) {
      logger.error("[BookDailyBillService] getApprovalRecords error", e.message)
      emptyList()
    }
  }
}
