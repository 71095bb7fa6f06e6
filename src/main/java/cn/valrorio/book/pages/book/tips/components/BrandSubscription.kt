/*
 * Wraps the panel's context for brand changes in a callable object. Each value passed to it is
 * forwarded, together with every captured field, to onBrandSelected. This lets a single instance
 * serve wherever a (Any?) -> Unit callback is expected.
 */
package cn.valrorio.book.pages.book.tips.components

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope

/**
 * state, lastResetKey and requestSerial are held by reference, so any write the handler makes
 * through them is seen by every other holder of the same objects.
 */
class BrandSubscription(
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
     * The value is passed on untyped. Any check on its type is left to onBrandSelected, and the
     * arguments follow that function's parameter order.
     */
    override fun invoke(value: Any?) {
        onBrandSelected(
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
