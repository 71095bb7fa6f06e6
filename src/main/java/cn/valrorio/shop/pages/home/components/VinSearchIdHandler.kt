/*
 * Turns handleVinSearch into a one-argument callback by binding the state, status, shop id, scope,
 * count callback and list state at construction. The received value is passed on unchanged as the
 * last argument.
 */
package cn.valrorio.shop.pages.home.components

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.CoroutineScope

internal class VinSearchIdHandler(
    private val state: ShopCarsState,
    private val status: String,
    private val currentShopId: Long,
    private val scope: CoroutineScope,
    private val onCount: (Long, Int) -> Unit,
    private val listState: LazyListState,
) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        handleVinSearch(state, status, currentShopId, scope, onCount, listState, value)
    }
}
