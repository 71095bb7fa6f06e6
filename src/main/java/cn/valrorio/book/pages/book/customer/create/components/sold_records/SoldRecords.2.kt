package cn.valrorio.book.pages.book.customer.create.components.sold_records

import androidx.compose.runtime.MutableState
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readLoading(state: MutableState<Boolean>): Boolean = state.value

private fun writeLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readBindRecords(state: MutableState<List<Map<String, Any?>>>): List<Map<String, Any?>> = state.value

private fun readSoldRecords(state: MutableState<List<Map<String, Any?>>>): List<Map<String, Any?>> = state.value

private fun readSummary(state: MutableState<SoldSummary>): SoldSummary = state.value

// Falls back to the current book when no book id is given.
private fun checkOverviewAuth(bookId: Long): Boolean {
    val currentBookId = if (bookId > 0L) bookId else bookService.getBookId()
    // On failure a toast says the overview book is view-only, and false tells the caller not to
    // modify anything.
    if (!bookService.overviewAuth(currentBookId)) {
        Uni.showToast("总览账本仅可查看信息！如需修改/删除/新增信息请切换到对应的账本里操作。")
        return false
    }
    return true
}

suspend fun loadBindBills(customerId: Long, bookId: Long, logger: Logger, bindRecords: MutableState<List<Map<String, Any?>>>, loading: MutableState<Boolean>) {
    // Without a customer, a book or a logged-in user, no request is sent; the list is cleared and
    // the loading flag is left untouched.
    if (customerId <= 0L || bookId <= 0L || userService.getUser().userId <= 0) {
        writeBindRecords(bindRecords, emptyList())
        return
    }
    writeLoading(loading, true)
    try {
        val response = withContext(Dispatchers.IO) {
            httpManager.post("customer/get/bindSoldBills", mapOf(
                "userId" to userService.getUser().userId,
                "bookId" to bookId,
                "id" to customerId,
            ))
        }
        // Any other response code keeps the previous records and shows no toast.
        if (response.responseCode() == 200) {
            writeBindRecords(bindRecords, response["data"].asRecordList())
        }
    } catch (error: Throwable) {
        // Failures leave the records already shown; they are only logged and reported by toast.
        logger.error("[CustomerSoldRecords] loadBindBills error", error.message ?: "")
        Uni.showFailToast("加载绑定车辆失败，请稍后重试")
    } finally {
        // This runs after success, a non-200 response or an exception alike, so the loading flag
        // never stays set after a request.
        writeLoading(loading, false)
    }
}

/**
 * Unlike loadBindBills, this sets no loading flag.
 */
suspend fun loadSoldRecords(customerId: Long, logger: Logger, soldRecords: MutableState<List<Map<String, Any?>>>) {
    if (customerId <= 0L) {
        writeSoldRecords(soldRecords, emptyList())
        return
    }
    try {
        val response = withContext(Dispatchers.IO) {
            httpManager.post("customer/sold/getRecords", mapOf("customerId" to customerId))
        }
        if (response.responseCode() == 200) {
            writeSoldRecords(soldRecords, response["data"].asRecordList())
        }
    } catch (error: Throwable) {
        logger.error("[CustomerSoldRecords] loadSoldRecords error", error.message ?: "")
        Uni.showFailToast("加载售后记录失败，请稍后重试")
    }
}

suspend fun loadSoldSummary(customerId: Long, logger: Logger, summary: MutableState<SoldSummary>) {
    if (customerId <= 0L) {
        writeSummary(summary, SoldSummary())
        return
    }
    try {
        val response = withContext(Dispatchers.IO) {
            httpManager.post("customer/sold/getData", mapOf("customerId" to customerId))
        }
        if (response.responseCode() == 200) {
            // Missing or non-map data becomes an empty map, so the summary is still replaced.
            val data = response["data"].asMap() ?: emptyMap()
            writeSummary(
                summary,
                SoldSummary(
                    cost = data["cost"].asDouble(),
                    sale = data["sale"].asDouble(),
                    profit = data["profit"].asDouble(),
                )
            )
        }
    } catch (error: Throwable) {
        logger.error("[CustomerSoldRecords] loadSoldSummary error", error.message ?: "")
        Uni.showFailToast("加载统计数据失败，请稍后重试")
    }
}
