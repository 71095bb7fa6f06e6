/*
 * Draws one row of a lazy list of BookCustomItem entries, acting as an item-content function that
 * receives the item scope, index, composer and change flags. It folds scope and index changes into
 * dirty flags and may skip the row. Otherwise it picks the item by index, marks the row current
 * when its displayName matches currentItem, and passes a remembered CarportItemClick to
 * CarportItemRow. The click handler gets the same currentItem, routeState and currentItemId
 * holders this class was built with.
 */
package cn.valrorio.book.pages.book.car.carport

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.book.services.BookCustomItem
import kotlinx.coroutines.CoroutineScope

internal class CarportItemContent(
    private val items: List<BookCustomItem>,
    private val overviewAuth: Boolean,
    private val scope: CoroutineScope,
    private val latestOnBack: State<() -> Unit>,
    private val currentItem: MutableState<String>,
    private val routeState: MutableState<CarportRouteState>,
    private val currentItemId: MutableState<Long>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        lazyItemScope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        // Skip the row when neither the item scope nor the index has changed
        var dirty = changed
        // If the caller's flags under mask 6 say nothing about the scope, the composer is asked,
        // adding 4 when it changed and 2 when not; the index gets the same treatment under mask
        // 0x30, with 32 or 16.
        if ((changed and 6) == 0) {
            dirty = dirty or (if (composer.changed(lazyItemScope)) 4 else 2)
        }
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        if (!composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
            composer.skipToGroupEnd()
            return
        }
        val item = items[index]
        composer.startReplaceGroup(-155196512)
        val name = item.displayName
        // Matching is by name, so every item sharing the current displayName is drawn as current.
        val isCurr = item.displayName == currentItem.value
        // Rebuild the click handler only when one of its inputs changes
        val invalid = composer.changed(overviewAuth) or composer.changedInstance(scope) or
            composer.changed(latestOnBack) or composer.changed(item)
        var itemClick = composer.rememberedValue()
        if (invalid || itemClick == Composer.Empty) {
            itemClick = CarportItemClick(
                item,
                scope,
                overviewAuth,
                routeState,
                currentItem,
                currentItemId,
                latestOnBack
            )
            composer.updateRememberedValue(itemClick)
        }
        @Suppress("UNCHECKED_CAST")
        CarportItemRow(
            name = name,
            isCurr = isCurr,
            onItemClick = itemClick as () -> Unit,
            composer = composer,
            changed = 0
        )
        composer.endReplaceGroup()
    }
}
