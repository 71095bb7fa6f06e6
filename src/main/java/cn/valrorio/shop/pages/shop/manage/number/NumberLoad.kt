/*
 * Suspend entry point that passes the loading flag, option list and selected index states to
 * getNumbers.
 */
package cn.valrorio.shop.pages.shop.manage.number

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.valrorio.core.utils.Logger

internal suspend fun loadNumbers(
    logger: Logger,
    loadingNumbers: MutableState<Boolean>,
    nums: MutableState<List<NumberOption>>,
    selectIndex: MutableIntState
) {
    getNumbers(logger, loadingNumbers, nums, selectIndex)
}
