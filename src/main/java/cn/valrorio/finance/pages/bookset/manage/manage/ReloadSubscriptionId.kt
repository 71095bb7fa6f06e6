/*
 * Reloads viewBookset for the given user through initData, leaving the selection and password
 * state untouched.
 */
package cn.valrorio.finance.pages.bookset.manage.manage

import androidx.compose.runtime.MutableState

import cn.valrorio.common.models.Bookset
import cn.valrorio.core.utils.Logger

internal suspend fun reloadSubscriptionId(
    viewBookset: MutableState<Bookset?>,
    userId: Long,
    logger: Logger
) {
    initData(viewBookset, userId, logger)
}
