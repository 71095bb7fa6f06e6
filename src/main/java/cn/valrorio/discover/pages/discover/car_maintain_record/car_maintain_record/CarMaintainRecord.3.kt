package cn.valrorio.discover.pages.discover.car_maintain_record.car_maintain_record

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.services.bookService
import cn.valrorio.common.utils.Logger
import cn.valrorio.core.services.configService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private val logger = Logger("CarMaintainRecord")

// Loads the board, pay items, price, package, record status and VIP discount,
// then marks the privilege data as loaded.
private fun reloadData(
    scope: CoroutineScope,
    privilegeLoaded: MutableState<Boolean>,
    board: MutableState<String>,
    payItems: MutableState<List<MaintainRecordPayItem>>,
    price: MutableFloatState,
    pkg: MutableState<MaintainRecordPkg>,
    recordStatus: MutableState<MaintainRecordStatus>,
    hasVipDiscount: MutableState<Boolean>
) {
    // Cleared before launching, so it stays false until every fetch below finishes; if a fetch
    // after initConfig throws, it is never set true.
    privilegeLoaded.value = false
    scope.launch {
        // A failed config refresh is only logged, and the board then reads whatever config is
        // already held.
        try {
            withContext(Dispatchers.IO) {
                configService.initConfig()
            }
        } catch (e: Exception) {
            logger.warn("[CarMaintainRecord] initConfig error", e.message)
        }
        board.value = configService.config.maintainRecordBoard
        val bookId = bookService.bookId
        payItems.value = fetchMaintainRecordItems(bookId)
        // Prefer the second pay item's amount, then the first, else the current price.
        val item = payItems.value.getOrNull(1) ?: payItems.value.firstOrNull()
        // With items priced 10 and 30, 30 is used; with no items, the existing price seeds the
        // lookup.
        val currentPrice = item?.money ?: price.floatValue.toDouble()
        price.floatValue = fetchMaintainRecordPrice(currentPrice).toFloat()
        pkg.value = fetchMaintainRecordPkg(bookId)
        recordStatus.value = fetchMaintainRecordStatus(bookId)
        hasVipDiscount.value = fetchHasVipDiscount()
        privilegeLoaded.value = true
    }
}
