package cn.valrorio.book.pages.book.customer.sold_records.sale

import androidx.compose.runtime.MutableState
import cn.valrorio.common.components.ApprTimelineFlow
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private val logger = Logger("CustomerSoldSale")

// Loads the sale's approval records on the IO dispatcher and stores them in the page state;
// clears them while loading, when the ids are not set yet, or on failure.
private suspend fun loadApprovalRecords(
    loading: MutableState<Boolean>,
    sale: MutableState<SaleData>,
    book: MutableState<SaleBookInfo>,
    records: MutableState<List<SaleApprovalRecord>>,
) {
    // Ids of zero or below count as not set yet; the list is emptied instead of left alone, so
    // records from an earlier sale do not stay on screen.
    if (readLoading(loading) || readSale(sale).saleId <= 0L || readBook(book).bookId <= 0L) {
        writeRecords(records, emptyList())
        return
    }
    val payload = mapOf(
        "bookId" to readBook(book).bookId,
        "id" to readSale(sale).saleId,
        "type" to 1L,
    )
    // runCatching also catches cancellation, so a cancelled load still ends in onFailure and
    // clears the list.
    val resp = runCatching {
        withContext(Dispatchers.IO) {
            httpManager.post("customer/sold/get/apprRecords", payload)
        }
    }
    resp.onSuccess { map ->
        val list = if (responseStatus(map) == 200) {
            asAnyList(map["data"]).map(::toSaleApprovalRecord)
        } else emptyList()
        writeRecords(records, list)
    }.onFailure {
        logger.error("[CustomerSoldSale] load approval records failed", it.message)
        writeRecords(records, emptyList())
    }
}

// Loads the sale's approval timeline on the IO dispatcher and stores it in the page state;
// clears it while loading, when the ids are not set yet, or on failure.
private suspend fun loadTimelineRecords(
    loading: MutableState<Boolean>,
    sale: MutableState<SaleData>,
    book: MutableState<SaleBookInfo>,
    records: MutableState<List<ApprTimelineFlow>>,
) {
    if (readLoading(loading) || readSale(sale).saleId <= 0L || readBook(book).bookId <= 0L) {
        writeTimeline(records, emptyList())
        return
    }
    val payload = mapOf(
        "bookId" to readBook(book).bookId,
        "id" to readSale(sale).saleId,
        "type" to 1L,
    )
    val resp = runCatching {
        withContext(Dispatchers.IO) {
            // The payload is the same as for the approval records; only the path and the mapper
            // differ.
            httpManager.post("customer/sold/get/apprRecords/v2", payload)
        }
    }
    resp.onSuccess { map ->
        val list = if (responseStatus(map) == 200) {
            asAnyList(map["data"]).map(::toTimelineFlow)
        } else emptyList()
        writeTimeline(records, list)
    }.onFailure {
        logger.error("[CustomerSoldSale] load timeline records failed", it.message)
        writeTimeline(records, emptyList())
    }
}
