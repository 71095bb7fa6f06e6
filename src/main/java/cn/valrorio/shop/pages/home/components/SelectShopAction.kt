/*
 * Switches the current shop in a launched coroutine: the selection call runs on the IO dispatcher,
 * and only on success are the path stack cleared, the drawer closed, a reload event fired and the
 * caller notified, in that order.
 */
package cn.valrorio.shop.pages.home.components

import cn.valrorio.common.services.shopService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.shop.pages.shop.common.shop_sort.ShopSortItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class SelectShopAction(
    private val scope: CoroutineScope,
    private val onClearMainPathStack: () -> Unit,
    private val onShowDrawerChange: (Boolean) -> Unit,
    private val onShopChanged: () -> Unit,
    private val sortItem: ShopSortItem
) {
    operator fun invoke() {
        scope.launch {
            val ok = withContext(Dispatchers.IO) { shopService.selectShop(sortItem.id) }
            // A false result stops here, leaving navigation and the drawer unchanged.
            if (!ok) return@launch
            onClearMainPathStack()
            onShowDrawerChange(false)
            EventUtil.fire("shop.data.reload", emptyMap<String, Any?>())
            onShopChanged()
        }
    }
}
