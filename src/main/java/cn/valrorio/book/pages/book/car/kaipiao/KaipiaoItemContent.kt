/*
 * Renders one list row: it takes the item at index, marks it selected when its name matches the
 * current item name, and attaches a remembered select action as the row's click handler.
 */
package cn.valrorio.book.pages.book.car.kaipiao

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun KaipiaoItemContent(
    index: Int,
    items: List<KaipiaoItem>,
    routeState: MutableState<KaipiaoRouteState>,
    overviewAuthStore: MutableState<Boolean>,
    curItem: MutableState<String>,
    curItemId: MutableState<Long>,
    scope: CoroutineScope,
    latestOnBack: State<() -> Unit>
) {
    val item = items[index]
    // Selection compares names only, so two items with the same name both show as selected.
    val isSelected = item.itemName == curItem.value
    // The action is rebuilt only when one of these keys changes, and overviewAuthStore is not
    // among them.
    val onClick = remember(routeState, curItem, curItemId, scope, latestOnBack, item) {
        KaipiaoSelectAction(
            item = item,
            scope = scope,
            routeState = routeState,
            overviewAuthStore = overviewAuthStore,
            curItem = curItem,
            curItemId = curItemId,
            latestOnBack = latestOnBack
        )
    }
    KaipiaoItemRow(
        item = item,
        selected = isSelected,
        onClick = onClick
    )
}
