/*
 * Renders one row of the sort list by drawing the item at the given index with ShopCarSortItem.
 * Its click handler sends the row index, the shared state, scope, logger, params and list state to
 * shopCarSortPageOnItemClick.
 */
package cn.valrorio.shop.pages.shop.car.sort

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cn.valrorio.core.utils.Logger
import cn.valrorio.shop.pages.shop.car.sort.item.ShopCarSortItem
import cn.valrorio.shop.pages.shop.car.sort.item.SortBillItem
import kotlinx.coroutines.CoroutineScope

internal class ItemContent(
    private val items: List<Any?>,
    private val scope: CoroutineScope,
    private val params: Map<String, Any?>,
    private val listState: LazyListState,
    private val logger: Logger,
    private val state: ShopCarSortState
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // Throws if index is outside items, so items must match the item count given to the lazy
        // list.
        val item = items[index]
        ShopCarSortItem(
            item = item as SortBillItem,
            click = remember<() -> Unit>(
                scope,
                params,
                listState,
                logger,
                index
            ) {
                {
                    shopCarSortPageOnItemClick(
                        state,
                        scope,
                        logger,
                        params,
                        listState,
                        index
                    )
                }
            }
        )
    }
}
