/*
 * Supplies a lazy-list item lambda that renders each contact row with its wx and call actions.
 */
package cn.valrorio.shop.pages.shop.stores.stores.components.business

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * Any entry that is not a BusinessContactModel throws on the cast; remember(item) reuses both
 * action objects until that row's item changes.
 */
internal fun indexedItemContent(
    items: List<Any?>,
    wxState: MutableState<String>
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val item = items[index] as BusinessContactModel
    val addWxAction = remember(item) { ContactWxAction(item, wxState) }
    val callAction = remember(item) { CallBusinessAction(item) }
    BusinessContactRow(item = item, onWx = addWxAction, onCall = callAction)
}
