/*
 * Save handler that passes the back callback, logger and the resetting, options, selected index,
 * shop and type states to resetNumber in one suspend call.
 */
package cn.valrorio.shop.pages.shop.manage.number

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.valrorio.common.models.Shop
import cn.valrorio.core.utils.Logger

internal suspend fun saveNumberClick(
    onBack: () -> Unit,
    logger: Logger,
    resetting: MutableState<Boolean>,
    nums: MutableState<List<NumberOption>>,
    selectIndex: MutableIntState,
    shop: MutableState<Shop?>,
    type: MutableState<String>
) {
    resetNumber(onBack, logger, resetting, nums, selectIndex, shop, type)
}
