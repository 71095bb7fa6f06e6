/*
 * Renders one record card for a list index and starts navigation to the order page when the card
 * is tapped. It shares two mutable states with the other items. The pressed item's stable key
 * decides which card shows loading. A nonzero request id blocks further taps until something else
 * resets it to zero.
 */
package cn.valrorio.discover.pages.discover.qimoyi.records

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class RecordsItemContent(
    private val items: List<QimoyiRecordItem>,
    private val onNavigate: (String, Map<String, Any>) -> Unit,
    private val navigationPressedKey: MutableState<String>,
    private val navigationTransitionRequestId: MutableLongState,
) {
    @Composable
    operator fun invoke(
        lazyScope: LazyItemScope,
        index: Int,
    ) {
        val item = items[index]
        val loading = navigationPressedKey.value == item.stableKey
        // The click lambda is rebuilt only when the item or onNavigate changes. The same request
        // id is stored in shared state and sent as a route argument, so the two values match.
        val openOrder = remember(item, onNavigate) {
            {
                // Ignore taps while a navigation transition is still pending
                if (navigationTransitionRequestId.longValue == 0L) {
                    val requestId = System.nanoTime()
                    navigationPressedKey.value = item.stableKey
                    navigationTransitionRequestId.longValue = requestId
                    onNavigate(
                        "pages/discover/qimoyi/records/order",
                        mapOf(
                            "item" to item.toRouteMap(),
                            "__routeTransitionRequestId" to requestId,
                        ),
                    )
                }
            }
        }
        QimoyiRecordCard(
            item = item,
            navigationPressed = loading,
            onClick = openOrder,
        )
    }
}
