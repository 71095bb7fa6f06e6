/*
 * Draws one lazy-list entry by index. It looks up the book, remembers a tap handler built for that
 * book, and passes both to SettingSendBookRow. The instance carries the list and the shared tap
 * inputs, so each entry only needs its index.
 */
package cn.valrorio.book.pages.book.contract.setting.send

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope

internal class SettingSendItemContent(
    private val items: List<SettingSendBookItem>,
    private val scope: CoroutineScope,
    private val routeState: MutableState<SettingSendRouteState>,
    private val latestOnBack: State<() -> Unit>,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        with(itemScope) {
            // The index must be within items, or this throws IndexOutOfBoundsException.
            val item = items[index]
            // The handler is rebuilt only when one of these four keys changes. Keys compare by
            // equals, so an item with the same field values keeps the cached handler.
            val onTap = remember(scope, routeState, latestOnBack, item) {
                SettingSendBookTapAction(
                    item = item,
                    scope = scope,
                    routeState = routeState,
                    latestOnBack = latestOnBack,
                )
            }
            SettingSendBookRow(
                item = item,
                onTap = onTap,
            )
        }
    }
}
