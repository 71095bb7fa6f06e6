/*
 * Renders one invoice row of a lazy list and decides what a tap on it does, based on type.
 * Selection lives in the shared selectedKeysState set, which both marks the row as selected and is
 * rewritten by taps in selection mode. The other modes pass the row, its index and the scroll and
 * press state to navigateItem, together with a route and parameters. The tap callback is
 * remembered, so the row keeps the same lambda across recompositions until one of its inputs
 * changes.
 */
package cn.valrorio.payment.pages.payment.fapiao.fapiao.components.list

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import cn.valrorio.payment.models.FapiaoItem
import cn.valrorio.payment.models.FapiaoItem

import kotlinx.coroutines.CoroutineScope

/**
 * Used as the item content lambda of a lazy list: Compose calls invoke with the item scope and the
 * row index.
 */
internal class FapiaoListItemContent(
    private val items: List<FapiaoItem>,
    private val type: Int,
    private val navigationTransitionRequestIdState: MutableLongState,
    private val scrollStateKey: String,
    private val listState: LazyListState,
    private val navigationPressedKeyState: MutableState<String>,
    private val scope: CoroutineScope,
    private val onNavigate: (String, Map<String, Any?>) -> Unit,
    private val selectedKeysState: MutableState<Set<String>>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        val item = items[index]
        // The selection key and the key compared for the pressed highlight come from different
        // helpers, so they need not match.
        val key = item.itemSelectionKey(index)
        val isSelected = key in selectedKeysState.value
        // selectionVersion is the set's hash code, so it usually changes whenever the selected
        // keys change.
        FapiaoItem(
            type = type,
            item = item.copy(isSelected = isSelected),
            selectionVersion = selectedKeysState.value.hashCode().toLong(),
            isNavigationPressed = navigationPressedKeyState.value == item.itemStableKey(index),
            onPress = remember(
                type,
                isSelected,
                key,
                navigationTransitionRequestIdState,
                scrollStateKey,
                listState,
                navigationPressedKeyState,
                scope,
                onNavigate,
                item,
                index,
            ) {
                fun() {
        // Type 0 toggles selection, 1 opens the order page and 2 opens the invoice details page;
        // any other value ignores the tap.
        when (type) {
            0 -> {
                // Builds a new set instead of mutating the old one, so the assignment is a real
                // state change; for example, {a, b} with key a selected becomes {b}.
                selectedKeysState.value =
                    if (isSelected) {
                        selectedKeysState.value - key
                    } else {
                        selectedKeysState.value + key
                    }
            }
            1 -> navigateItem(
                    scrollStateKey = scrollStateKey,
                    listState = listState,
                    scope = scope,
                    navigationTransitionRequestIdState = navigationTransitionRequestIdState,
                    navigationPressedKeyState = navigationPressedKeyState,
                    onNavigate = onNavigate,
                    item = item,
                    index = index,
                    route = "pages/payment/order/order",
                    params = mapOf("order" to item.toRouteMap()),
                )
            2 -> navigateItem(
                    scrollStateKey = scrollStateKey,
                    listState = listState,
                    scope = scope,
                    navigationTransitionRequestIdState = navigationTransitionRequestIdState,
                    navigationPressedKeyState = navigationPressedKeyState,
                    onNavigate = onNavigate,
                    item = item,
                    index = index,
                    route = "pages/payment/fapiao/details/details",
                    params = mapOf(
                        "fapiao" to item.toRouteMap(),
                        "returnIndex" to type,
                    ),
                )
        }
                }
            },
       )
    }
}
