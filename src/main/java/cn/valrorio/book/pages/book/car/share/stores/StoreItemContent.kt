/*
 * Builds the item content of a lazy store list. For each index it looks up the store and creates a
 * sync action and a click action bound to that store and the shared screen states. It then hands
 * both actions, with the fixed color values, to accessShareStoreRow_oI9XysE. The colors are Long
 * values captured at construction, so changing them needs a new instance.
 */
package cn.valrorio.book.pages.book.car.share.stores

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import cn.valrorio.common.models.Bill

import kotlinx.coroutines.CoroutineScope

// Renders one store row of the lazy list, wiring its sync and click actions.
internal class StoreItemContent(
    private val items: List<ShareStoresStoreItem>,
    private val panelBackground: Long,
    private val primaryText: Long,
    private val secondaryText: Long,
    private val weakText: Long,
    private val dividerColor: Long,
    private val arrowColor: Long,
    private val scope: CoroutineScope,
    private val storesListState: MutableState<List<ShareStoresStoreItem>>,
    private val listState: MutableState<List<Bill>>,
    private val saleStatusState: MutableState<String>,
    private val latestOnBackState: State<() -> Unit>,
    private val latestOnNavigateState: State<(String, Map<String, Any>) -> Unit>,
    private val bookIdState: MutableState<Long>
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        lazyItemScope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        // The index comes from the lazy list and must lie within items, or the lookup throws.
        val item: ShareStoresStoreItem = items[index]
        val panelBg: Long = panelBackground
        val primaryTextColor: Long = primaryText
        val secondaryTextColor: Long = secondaryText
        val weakTextColor: Long = weakText
        val dividerColor: Long = this.dividerColor
        val arrowColor: Long = this.arrowColor
        // New action objects are created on every composition of the row, and each one captures
        // this row's item.
        val syncAction: Function0<Unit> = SyncStoreAction(
        item,
        scope,
        bookIdState,
        storesListState
        )
        val clickAction: Function0<Unit> = StoreClickAction(
        item,
        listState,
        scope,
        saleStatusState,
        latestOnBackState,
        latestOnNavigateState
        )
        // Passes 0 as the final Int rather than forwarding the incoming changed value.
        accessShareStoreRow_oI9XysE(
        item,
        panelBg,
        primaryTextColor,
        secondaryTextColor,
        weakTextColor,
        dividerColor,
        arrowColor,
        syncAction,
        clickAction,
        composer,
        0
        )
    }
}
