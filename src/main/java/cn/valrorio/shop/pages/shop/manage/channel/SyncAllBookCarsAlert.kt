/*
 * Reads the store id from its state at call time and passes it on to syncAllBookCars.
 */
package cn.valrorio.shop.pages.shop.manage.channel

import androidx.compose.runtime.MutableState
import cn.valrorio.core.utils.Logger

private suspend fun syncAllBookCarsAlert(item: ChannelBookItem, storeId: MutableState<Long>, logger: Logger) {
    syncAllBookCars(item, storeId.value, logger)
}
