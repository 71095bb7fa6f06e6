/*
 * Packages the panel context for carport changes as a (Any?) -> Unit object. Invoking it forwards
 * the received value and all captured fields to onCarportSelected.
 */
package cn.valrorio.book.pages.book.tips.components

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope

/**
 * The three mutable holders are shared, not copied, so changes made through them by the handler
 * reach the caller's state directly.
 */
class CarportSubscription(
    private val state: MutableState<TipsCarsPanelState>,
    private val panelKey: String,
    private val type: String,
    private val status: String,
    private val status2: String,
    private val bookId: Long,
    private val stateCacheKey: String,
    private val listState: LazyListState,
    private val lastResetKey: MutableState<String>,
    private val scope: CoroutineScope,
    private val requestSerial: MutableLongState,
    private val onTipsDataChange: (TipsCarsPanelTipsDataChangePayload) -> Unit,
    private val logger: Logger
) : (Any?) -> Unit {
    /**
     * No cast or null check is made here. The raw value goes straight to onCarportSelected as its
     * last argument.
     */
    override fun invoke(value: Any?) {
        onCarportSelected(
            state,
            panelKey,
            type,
            status,
            status2,
            bookId,
            stateCacheKey,
            listState,
            lastResetKey,
            scope,
            requestSerial,
            onTipsDataChange,
            logger,
            value
        )
    }
}
