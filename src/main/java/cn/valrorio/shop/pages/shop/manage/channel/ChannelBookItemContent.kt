/*
 * Renders one row of a lazy list of book channel entries. For each index it looks up the item,
 * builds remembered sync and open callbacks and passes them with the item to ChannelBookRow.
 */
package cn.valrorio.shop.pages.shop.manage.channel

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope

internal class ChannelBookItemContent(
    private val items: List<ChannelBookItem>,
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
        // Keyed on scope, logger and item, so a new item rebuilds the lambda. The shared states
        // are read only when the sync runs.
        val onSync = remember(scope, logger, item) { { toggleSync(scope, storeId, operatingKey, channelList, channelList2, shopName, logger, item.bookId, "账本", item.show, item.info) } }
        // Rebuilt only when onNavigate or the item changes.
        val onOpen = remember(onNavigate, item) { { onBookClick(onNavigate, item) } }
        ChannelBookRow(item, onSync, onOpen)
    }
}
