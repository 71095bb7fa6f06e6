/*
 * Reloads liabilities data after a date is picked by passing every state holder on to loadList.
 */
package cn.valrorio.finance.pages.bookset.stat.liabilities

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import cn.valrorio.core.utils.Logger

/**
 * 选择日期后重新加载负债表数据。
 */
internal suspend fun reloadLiabilities(
    userId: Long,
    logger: Logger,
    bsId: MutableLongState,
    isLoading: MutableState<Boolean>,
    isRefreshing: MutableState<Boolean>,
    sections: MutableState<LiabilitiesSections>,
    liabilitiesParam: MutableState<LiabilitiesParam>
) {
    // The only thing this wrapper adds is show = true; every other argument goes to loadList
    // unchanged.
    loadList(userId, logger, bsId, isLoading, isRefreshing, sections, liabilitiesParam, show = true)
}
