/*
 * Captures the panel context for sort changes. When invoked with a value, it forwards that value
 * with all captured fields to onSortSelected.
 */
package cn.valrorio.book.pages.book.tips.components

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope

/**
 * Unlike the sibling subscription classes, type is the first constructor parameter here. Callers
 * that build this class positionally must keep that order.
 */
class SortSubscription(
    private val type: String,
    private val state: MutableState<TipsCarsPanelState>,
    private val panelKey: String,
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
    override fun invoke(value: Any?) {
        // type leads the argument list, matching onSortSelected's parameter order, and the raw
        // value comes last.
        onSortSelected(
            type,
            state,
            panelKey,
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
