package cn.valrorio.book.pages.book.common.sold

import cn.valrorio.book.services.SoldDelFilters
import cn.valrorio.book.services.SoldHechePersonRef
import cn.valrorio.common.models.PersonFilterRef
import cn.valrorio.common.models.SoldFilterParams
import cn.valrorio.common.services.getBookManagerService
import cn.valrorio.common.services.getBookService
import cn.valrorio.common.services.getUserService
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.core.utils.Logger

// Suspending requests that load sold-filter data from the server and report whether profit may be changed.

private val logger = Logger("CommonSoldFilter")

/**
 * Returns an empty list when the user or book id is not positive, so no request is sent then.
 */
private suspend fun requestSoldPersonList(api: String, bookId: Long, params: SoldFilterParams): List<PersonFilterRef> {
    val userId = getUserService().getUser().userId
    if (userId <= 0L || bookId <= 0L) return emptyList()
    // Request failures and parse failures are caught separately, but both end as an empty list.
    // Callers cannot tell "no persons" apart from an error.
    val result = try {
        // A single request with a page size of 1000 is sent, and no further pages are fetched.
        getHttpManager().post(api, params.toRequestBody(userId, bookId, 1, 1000))
    } catch (e: Exception) {
        logger.error("[CommonSoldFilter] requestSoldPersonList error", e.message)
        return emptyList()
    }
    return try {
        (result.mapValue("data")?.listValue("list") ?: emptyList()).map { it.toPersonFilterRef() }
    } catch (e: Exception) {
        logger.error("[CommonSoldFilter] requestSoldPersonList error", e.message)
        emptyList()
    }
}

private suspend fun requestDelFilters(bookId: Long): SoldDelFilters {
    val userId = getUserService().getUser().userId
    if (userId <= 0L || bookId <= 0L) return SoldDelFilters()
    val result = try {
        // The status sent is always the sold status, so only filters for sold entries are
        // requested.
        getHttpManager().post(
            "bill/get/delFilters",
            mapOf(
                "userId" to userId,
                "bookId" to bookId,
                "saleStatus" to "已售",
            )
        )
    } catch (e: Exception) {
        logger.error("[CommonSoldFilter] requestDelFilters error", e.message)
        return SoldDelFilters()
    }
    return try {
        // A response without "data" yields default filters rather than failing.
        result.mapValue("data")?.toSoldDelFilters() ?: SoldDelFilters()
    } catch (e: Exception) {
        logger.error("[CommonSoldFilter] requestDelFilters error", e.message)
        SoldDelFilters()
    }
}

private suspend fun requestSoldLoans(bookId: Long, params: SoldFilterParams): List<String> {
    val userId = getUserService().getUser().userId
    if (userId <= 0L || bookId <= 0L) return emptyList()
    val result = try {
        getHttpManager().post(
            "bill/get/sold/loans?",
            params.toRequestBody(userId, bookId, 1, 1),
        )
    } catch (e: Exception) {
        logger.error("[CommonSoldFilter] requestSoldLoans error", e.message)
        return emptyList()
    }
    return try {
        result["data"].asStringList()
    } catch (e: Exception) {
        logger.error("[CommonSoldFilter] requestSoldLoans error", e.message)
        emptyList()
    }
}

private suspend fun requestSoldHechePersonList(bookId: Long, params: SoldFilterParams): List<SoldHechePersonRef> {
    val userId = getUserService().getUser().userId
    if (userId <= 0L || bookId <= 0L) return emptyList()
    val result = try {
        getHttpManager().post(
            "bill/get/sold/hechePersons",
            params.toRequestBody(userId, bookId, 1, 20)
        )
    } catch (e: Exception) {
        logger.error("[CommonSoldFilter] requestSoldHechePersonList error", e.message)
        return emptyList()
    }
    return try {
        (result.mapValue("data")?.listValue("list") ?: emptyList()).map { it.toSoldHechePersonRef() }
    } catch (e: Exception) {
        logger.error("[CommonSoldFilter] requestSoldHechePersonList error", e.message)
        emptyList()
    }
}

/**
 * A non-positive bookId falls back to the current book, so 0 checks the current book's role. If
 * neither id is positive, the answer is false.
 */
private suspend fun canModifyAllProfit(bookId: Long): Boolean {
    val currentBookId = bookId.takeIf { it > 0L } ?: getBookManagerService().getCurrentBookId()
    if (currentBookId <= 0L) return false
    return try {
        val role = getBookService().getBookById(currentBookId)?.bookRole.orEmpty().trim()
        // The role is trimmed before comparison, so only these two exact roles pass. A missing
        // book, any other role or a lookup failure gives false.
        role == "管理员" || role == "合伙人"
    } catch (e: Exception) {
        logger.error("[CommonSoldFilter] canModifyAllProfit error", e.message)
        false
    }
}

private suspend fun modifyProfit(
    bookId: Long,
    params: SoldFilterParams,
): Boolean {
    val userId = getUserService().getUser().userId
    if (userId <= 0L || bookId <= 0L) return false
    val result = try {
        getHttpManager().post(
            "bill/modify/profit?",
            params.toRequestBody(userId, bookId, 1, 20),
        )
    } catch (e: Exception) {
        logger.error("[CommonSoldFilter] modifyProfit error", e.message)
        return false
    }
    return try {
        // Only response code 200 counts as success. Any other code returns false without logging.
        result.responseCode() == 200
    } catch (e: Exception) {
        logger.error("[CommonSoldFilter] modifyProfit error", e.message)
        false
    }
}
