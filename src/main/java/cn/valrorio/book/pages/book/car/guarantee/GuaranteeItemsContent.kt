/*
 * Draws one row of a lazy list of guarantee items, acting as the per-index item content lambda: it
 * looks up the item, marks it selected when its name equals the current item name, and shows a
 * card whose click passes the shared route, selection and auth state to onSelectClick.
 */
package cn.valrorio.book.pages.book.car.guarantee

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

private class GuaranteeItemsContent(
    private val items: List<GuaranteeItem>,
    private val routeState: MutableState<GuaranteeRouteState>,
    private val curItem: MutableState<String?>,
    private val curItemId: MutableState<Long>,
    private val scope: CoroutineScope,
    private val latestOnBack: State<() -> Unit>,
    private val overviewAuthStore: MutableState<Boolean?>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        // Index must lie within items.
        val item = items[index]
        // Matching is by name, so every item sharing the current name shows as selected.
        val selected = item.itemName == curItem.value
        val remarksText = item.itemDisplayRemarks()
        GuaranteeItemCard(
            item = item,
            selected = selected,
            remarksText = remarksText,
            onClick = {
                onSelectClick(
                    scope = scope,
                    routeState = routeState,
                    overviewAuthStore = overviewAuthStore,
                    curItem = curItem,
                    curItemId = curItemId,
                    latestOnBack = latestOnBack,
                    item = item,
                )
            },
        )
    }
}
