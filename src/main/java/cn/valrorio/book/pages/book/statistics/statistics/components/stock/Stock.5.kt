package cn.valrorio.book.pages.book.statistics.statistics.components.stock

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import cn.valrorio.common.models.PersonFilterRef
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun CashbookStatisticsStockPanel(
    bookId: Long,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    callbackRecords: Map<String, Pair<String, String>>,
) {
    // The launched coroutine outlives this composition pass, so it reads the newest onNavigate
    // through this state rather than the lambda captured at launch.
    val latestOnNavigate by rememberUpdatedState(onNavigate)

    val scope = rememberCoroutineScope()

    // Keyed on nothing, so this keeps the first bookId for the panel's lifetime even if a later
    // recomposition passes another.
    val cacheBookId = remember { bookId }

    // Loads the person list, registers a pick callback and opens the multi-contact picker page.
    fun openPersonPicker(
        title: String,
        slot: String,
        currentList: List<PersonFilterRef>,
        loader: suspend () -> List<PersonFilterRef>,
        onPicked: (List<PersonFilterRef>) -> Unit,
    ) {
        scope.launch {
            Uni.showLoading()
            try {
                val list = withContext(Dispatchers.IO) { loader() }
                val eventName = registerCallback(
                    callbackRecords,
                    cacheBookId,
                    slot,
                    slot
                ) { value ->
                    val newList = value.toPersonFilterRefList()
                    // An unchanged selection skips both onPicked and the bill reload.
                    if (newList != currentList) {
                        onPicked(newList)
                        scope.launch { reloadCallbackBills() }
                    }
                }
                // Hidden before navigating, and again in the catch, so the loading indicator never
                // stays up when loader or registration throws.
                Uni.hideLoading()
                latestOnNavigate(
                    "pages/book/common/muti_contact/muti_contact",
                    mapOf(
                        "title" to title,
                        "itemList" to list.map { it.toMapValue() },
                        "curList" to currentList.map { it.toMapValue() },
                        "event" to eventName,
                        "callbackId" to eventName,
                        "bookId" to cacheBookId,
                    )
                )
            } catch (e: Exception) {
                Uni.hideLoading()
            }
        }
    }

}
