/*
 * Renders one row of a lazy list of shop channel entries. For each index it looks up the item,
 * builds remembered sync and open callbacks and passes them with the item to ChannelShopRow.
 */
package cn.valrorio.shop.pages.shop.manage.channel

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope

internal class ChannelShopItemContent(
    private val items: List<ChannelShopItem>,
    private val scope: CoroutineScope,
    private val logger: Logger,
    private val onNavigate: (String, Map<String, Any?>) -> Unit,
    private val storeId: MutableState<Long>,
    private val operatingKey: MutableState<String?>,
    private val channelList: MutableState<List<ChannelBookItem?>>,
    private val channelList2: MutableState<List<ChannelShopItem?>>,
    private val shopName: MutableState<String?>
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        val item = items[index]
        // Passes item.storeId, not the storeId state, as the id. Keyed on scope, logger and item,
        // so the shared states are read when the sync runs.
        val onSync = remember(scope, logger, item) { { toggleSync(scope, storeId, operatingKey, channelList, channelList2, shopName, logger, item.storeId, "微店", item.show, item.info) } }
        // Rebuilt only when onNavigate or the item changes.
        val onOpen = remember(onNavigate, item) { { onShopClick(onNavigate, item) } }
        ChannelShopRow(item, onSync, onOpen)
    }
}
