/*
 * An event listener of type (Any) -> Unit that passes each payload it receives to
 * applySelectedBook, along with the page state captured when it was built.
 */
package cn.valrorio.book.pages.book.customer.bind_bills

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import cn.valrorio.common.models.Bill

import kotlinx.coroutines.CoroutineScope

/**
 * Holds the target id, book name, stock and sold selections, both reload counters, the cache key,
 * the active tab and a coroutine scope. Writes made through these state holders are seen by any
 * composable reading them.
 */
class SubscriptionIdHandler(
    private val targetIdDelegate: MutableLongState,
    private val currentBookNameDelegate: MutableState<String>,
    private val scope: CoroutineScope,
    private val selectedStockDelegate: MutableState<List<Bill>>,
    private val selectedSoldDelegate: MutableState<List<Bill>>,
    private val stockReloadSignalDelegate: MutableIntState,
    private val soldReloadSignalDelegate: MutableIntState,
    private val cacheKey: String,
    private val activeTabIndexDelegate: MutableIntState
) : (Any) -> Unit {
    /**
     * The payload is passed on untyped as the last argument, and applySelectedBook decides how to
     * read it.
     */
    override fun invoke(it: Any) {
        applySelectedBook(
            targetIdDelegate,
            currentBookNameDelegate,
            scope,
            selectedStockDelegate,
            selectedSoldDelegate,
            stockReloadSignalDelegate,
            soldReloadSignalDelegate,
            cacheKey,
            activeTabIndexDelegate,
            it
        )
    }
}
