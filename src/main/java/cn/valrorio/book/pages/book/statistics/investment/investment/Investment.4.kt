package cn.valrorio.book.pages.book.statistics.investment.investment

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.book.pages.book.statistics.investment.investment.components.InvestmentFilterSelectedTagItem
import cn.valrorio.book.pages.book.statistics.investment.investment.components.InvestmentStatSummaryData
import cn.valrorio.core.services.httpManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Helpers of the investment page that rebuild the filter tags, store the summary,
// build the request body and fetch one page of investment records. Members declared
// elsewhere that these helpers use:
//   fun readBook(state: MutableState<InvestmentBook>): InvestmentBook
//   fun readDateType(state: MutableState<String>): String
//   fun readBillType(state: MutableState<String>): String
//   fun readStartDate(state: MutableState<String>): String
//   fun readEndDate(state: MutableState<String>): String
//   fun readPersons(state: MutableState<List<InvestmentPerson>>): List<InvestmentPerson>
//   fun readPayPersons(state: MutableState<List<InvestmentPerson>>): List<InvestmentPerson>
//   fun readItems(state: MutableState<List<String>>): List<String>
//   fun readChecked(state: MutableState<String>): String
//   fun readShowMore(state: MutableState<Boolean>): Boolean
//   fun readRefreshVersion(state: MutableIntState): Int
//   fun writeRefreshVersion(state: MutableIntState, value: Int)
//   fun writeSelectedTags(state: MutableState<List<InvestmentFilterSelectedTagItem>>, value: List<InvestmentFilterSelectedTagItem>)
//   fun writeSummary(state: MutableState<InvestmentStatSummaryData>, data: InvestmentStatSummaryData)
//   fun currentRequestAccountName(state: MutableState<InvestmentAccount>): String
//   fun currentRequestAccountId(state: MutableState<InvestmentAccount>, state: MutableState<Long>): Long
//   fun resolveUserId(): Long
//   fun toInvestmentListItem(map: Map<String, Any?>): InvestmentListItem
//   fun unwrapRecordsData(value: Any?): Map<String, Any?>?
//   fun unwrapSummaryData(value: Any?): Map<String, Any?>?
//   fun toInvestmentSummaryData(map: Map<String, Any?>): InvestmentStatSummaryData
//   fun toPayTypeOptions(value: Any?): List<InvestmentPayTypeOption>
//   fun responseCode(map: Map<String, Any?>): Int
//   fun responseMsg(map: Map<String, Any?>, defaultValue: String): String
//   fun asMap(value: Any?): Map<String, Any?>?
//   fun asRecordList(value: Any?): List<Map<String, Any?>>
//   fun asLong(value: Any?, default: Long = 0L): Long
//   fun asBoolean(value: Any?, default: Boolean = false): Boolean
private fun selectedItemDisplayName(raw: String): String =
    if (raw.length > 2 && raw[1] == '-') raw.substring(2) else raw

private fun rebuildSelectedList(
    persons: MutableState<List<InvestmentPerson>>,
    payPersons: MutableState<List<InvestmentPerson>>,
    items: MutableState<List<String>>,
    checked: MutableState<String>,
    selectedTags: MutableState<List<InvestmentFilterSelectedTagItem>>
) {
    // Tags keep a fixed order, and a filter with nothing selected adds no tag.
    val tags = mutableListOf<InvestmentFilterSelectedTagItem>()
    if (readPersons(persons).isNotEmpty()) tags += InvestmentFilterSelectedTagItem("记账人", readPersons(persons).map { it.name })
    if (readPayPersons(payPersons).isNotEmpty()) tags += InvestmentFilterSelectedTagItem("收/付款人", readPayPersons(payPersons).map { it.name })
    // Item values shaped like "X-name" are shown without their one-character prefix and dash, so
    // "A-food" becomes "food". "A-" is kept as is because the name must be longer than two
    // characters.
    if (readItems(items).isNotEmpty()) tags += InvestmentFilterSelectedTagItem("收支项目", readItems(items).map(::selectedItemDisplayName))
    // "全部" means no check filter, so it adds no tag.
    if (readChecked(checked) != "全部") tags += InvestmentFilterSelectedTagItem("核对", listOf(readChecked(checked)))
    writeSelectedTags(selectedTags, tags)
}

private fun setSummary(
    summary: MutableState<InvestmentStatSummaryData>,
    refreshVersion: MutableIntState,
    data: InvestmentStatSummaryData
) {
    writeSummary(summary, data)
    // The summary is written before the counter is bumped, so anything reacting to the counter
    // reads the new summary. Every call changes the counter, even for an identical summary.
    writeRefreshVersion(refreshVersion, readRefreshVersion(refreshVersion) + 1)
}

/**
 * getItems defaults to the showMore value at call time, not when the state later changes.
 */
private fun requestBody(
    showMore: MutableState<Boolean>,
    book: MutableState<InvestmentBook>,
    billType: MutableState<String>,
    dateType: MutableState<String>,
    startDate: MutableState<String>,
    endDate: MutableState<String>,
    account: MutableState<InvestmentAccount>,
    selectedPayTypeAccountId: MutableState<Long>,
    checked: MutableState<String>,
    persons: MutableState<List<InvestmentPerson>>,
    payPersons: MutableState<List<InvestmentPerson>>,
    items: MutableState<List<String>>,
    page: Int? = null,
    getItems: Boolean = readShowMore(showMore)
): Map<String, Any?> = mutableMapOf<String, Any?>(
    "userId" to resolveUserId(),
    "bookId" to readBook(book).bookId,
    "billType" to readBillType(billType),
    "dateType" to readDateType(dateType),
    "startDate" to readStartDate(startDate),
    "endDate" to readEndDate(endDate),
    "account" to currentRequestAccountName(account),
    "accountId" to currentRequestAccountId(account, selectedPayTypeAccountId),
    "checked" to readChecked(checked),
    "persons" to readPersons(persons).map { it.toRouteMap() },
    "payPersons" to readPayPersons(payPersons).map { it.toRouteMap() },
    "items" to readItems(items),
    "getItems" to getItems
).apply {
    // Paging fields are sent only when a page is given. Without a page the body carries filters
    // only. The page size is fixed at 10.
    if (page != null) {
        put("currentPage", page)
        put("pageSize", 10)
    }
}

private suspend fun fetchRecords(
    showMore: MutableState<Boolean>,
    book: MutableState<InvestmentBook>,
    billType: MutableState<String>,
    dateType: MutableState<String>,
    startDate: MutableState<String>,
    endDate: MutableState<String>,
    account: MutableState<InvestmentAccount>,
    selectedPayTypeAccountId: MutableState<Long>,
    checked: MutableState<String>,
    persons: MutableState<List<InvestmentPerson>>,
    payPersons: MutableState<List<InvestmentPerson>>,
    items: MutableState<List<String>>,
    page: Int
): InvestmentRecordsResult {
    // The post runs on the IO dispatcher. A result that is not a map throws ClassCastException at
    // the cast.
    val res = withContext(Dispatchers.IO) {
        httpManager.post("accountBook/get/investment/records/v2", requestBody(showMore, book, billType, dateType, startDate, endDate, account, selectedPayTypeAccountId, checked, persons, payPersons, items, page))
    } as Map<String, Any?>
    // Any code other than 200 throws IllegalStateException with the server message, or "加载失败" when
    // there is none.
    if (responseCode(res) != 200) error(responseMsg(res, "加载失败"))
    // If there is no data map, every field below falls back to its default: an empty list, 0
    // counts, and the requested page.
    val raw = unwrapRecordsData(res["data"])
    val list = asRecordList(raw?.get("list")).map(::toInvestmentListItem)
    val payTypes = toPayTypeOptions(raw?.get("payTypes"))
    val pageInfo = asMap(raw?.get("pageInfo"))
    val condition = asMap(raw?.get("condition"))
    // Paging fields may sit in pageInfo, in the data map itself or in condition; the first present key wins.
    val total = when {
        pageInfo?.containsKey("total") == true -> asLong(pageInfo["total"])
        raw?.containsKey("total") == true -> asLong(raw["total"])
        condition?.containsKey("total") == true -> asLong(condition["total"])
        else -> 0L
    }.coerceIn(0L, Int.MAX_VALUE.toLong()).toInt()
    // Clamped to at least 1 so the division below stays valid. The 10 fallback matches the page
    // size sent in the request.
    val pageSize = when {
        pageInfo?.containsKey("pageSize") == true -> asLong(pageInfo["pageSize"], 10L)
        raw?.containsKey("pageSize") == true -> asLong(raw["pageSize"], 10L)
        else -> 10L
    }.coerceAtLeast(1L).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
    val totalPage = when {
        pageInfo?.containsKey("totalPage") == true -> asLong(pageInfo["totalPage"])
        pageInfo?.containsKey("totalPages") == true -> asLong(pageInfo["totalPages"])
        raw?.containsKey("totalPage") == true -> asLong(raw["totalPage"])
        raw?.containsKey("totalPages") == true -> asLong(raw["totalPages"])
        condition?.containsKey("totalPage") == true -> asLong(condition["totalPage"])
        condition?.containsKey("totalPages") == true -> asLong(condition["totalPages"])
        // Ceiling division when no page count is sent. For example, total 25 with pageSize 10
        // gives 3. pageSize is at least 1 here, so this never divides by zero.
        total > 0 -> (total.toLong() + pageSize - 1L) / pageSize
        else -> 0L
    }.coerceIn(0L, Int.MAX_VALUE.toLong()).toInt()
    // Falls back to the requested page when the key is absent or its value can't be read as a
    // number. The result is at least 1.
    val currentPage = when {
        pageInfo?.containsKey("pageNum") == true -> asLong(pageInfo["pageNum"], page.toLong())
        pageInfo?.containsKey("currentPage") == true -> asLong(pageInfo["currentPage"], page.toLong())
        raw?.containsKey("pageNum") == true -> asLong(raw["pageNum"], page.toLong())
        raw?.containsKey("currentPage") == true -> asLong(raw["currentPage"], page.toLong())
        else -> page.toLong()
    }.coerceAtLeast(1L).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
    // An explicit flag wins. Otherwise totalPage decides, then total, then a short page. With
    // total 25, currentPage 3 and pageSize 10, 30 >= 25 gives true. With no counts at all, 7
    // records on a page of 10 also gives true.
    val lastPage = when {
        pageInfo?.containsKey("lastPage") == true -> asBoolean(pageInfo["lastPage"])
        pageInfo?.containsKey("isLastPage") == true -> asBoolean(pageInfo["isLastPage"])
        raw?.containsKey("isLastPage") == true -> asBoolean(raw["isLastPage"])
        raw?.containsKey("lastPage") == true -> asBoolean(raw["lastPage"])
        condition?.containsKey("isLastPage") == true -> asBoolean(condition["isLastPage"])
        totalPage > 0 -> currentPage >= totalPage
        total > 0 -> currentPage.toLong() * pageSize >= total
        else -> list.size < pageSize
    }
    // A summary is built only when the data map has its own nested "data" entry. Categories keep
    // the same order as payTypes.
    return InvestmentRecordsResult(
        records = list,
        summary = raw?.get("data")?.let { unwrapSummaryData(it)?.let(::toInvestmentSummaryData) },
        categories = payTypes.map { it.name },
        payTypes = payTypes,
        total = total,
        totalPage = totalPage,
        currentPage = currentPage,
        pageSize = pageSize,
        lastPage = lastPage
    )
}
