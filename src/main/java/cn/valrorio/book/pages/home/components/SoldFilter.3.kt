package cn.valrorio.book.pages.home.components

import androidx.compose.runtime.MutableIntState
import cn.valrorio.book.services.bookSoldBillService
import cn.valrorio.common.models.SoldFilterParams
import cn.valrorio.common.services.bookManagerService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Loads the sales persons, opens the multi-contact picker and applies the picked
// persons to the filter once the picker reports back through its callback id.
private fun onSalePersonClick(scope: CoroutineScope, params: SoldFilterParams, state: MutableIntState, onNavigate: (String, Map<String, Any>) -> Unit) {
    scope.launch {
        Uni.showLoading(timeout = 5_000L)
        val persons = try {
            withContext(Dispatchers.IO) { loadSalePersons() }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so a cancelled scope stops here instead of showing the
            // failure toast.
            throw e
        } catch (e: Exception) {
            Uni.showFailToast("加载失败，请重试")
            return@launch
        } finally {
            // Runs on success, failure and cancellation, so the loading indicator never stays up.
            Uni.hideLoading()
        }
        // The timestamp gives each opening its own id, so a listener from an earlier picker cannot
        // receive this result.
        val cbId = "sold_salePersons_cb_${System.currentTimeMillis()}"
        // Declared before registering so the handler can unregister itself by its own id.
        var listenerId = ""
        listenerId = EventUtil.on(cbId) { result ->
            val picked = result.toPersonFilterRefList()
            editParams(state) { p ->
                p.salePersons  = picked
                p.pageIndex = 1
            }
            triggerReload(state)
            EventUtil.off(cbId, listenerId)
        }
        // The listener is registered first, so a result cannot arrive unheard.
        openFilterRoute(
            onNavigate,
            "pages/book/common/muti_contact/muti_contact",
            mapOf(
                "title"      to "选择销售人",
                "itemList"   to persons.map { it.toMapValue() },
                "curList"    to params.salePersons.map { it.toMapValue() },
                "callbackId" to cbId,
                "bookId" to bookManagerService.getCurrentBookId(),
            )
        )
    }
}

// Opens the sort selector and applies the chosen sort order to the filter.
private fun onSortClick(params: SoldFilterParams, state: MutableIntState, onNavigate: (String, Map<String, Any>) -> Unit) {
    val cbId = "sold_sort_cb_${System.currentTimeMillis()}"
    var listenerId = ""
    listenerId = EventUtil.on(cbId) { result ->
        val text = result?.toString() ?: ""
        // A blank result keeps the current sort order.
        if (text.isNotBlank()) {
            editParams(state) { p ->
                p.positive = text
                p.pageIndex = 1
            }
            triggerReload(state)
        }
        // Unregistered even on a blank result, so each listener handles one reply only.
        EventUtil.off(cbId, listenerId)
    }
    openFilterRoute(
        onNavigate,
        "pages/book/common/search_selector/search_selector",
        mapOf(
            "title"      to "排序方式",
            "list"       to bookSoldBillService.soldCondition.positive,
            "value"      to params.positive.ifBlank { "销售日期从近到远" },
            "callbackId" to cbId,
        )
    )
}
