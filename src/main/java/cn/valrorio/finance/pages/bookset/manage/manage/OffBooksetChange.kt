/*
 * Handles a switch to another bookset id by resetting the selection and password state for
 * nextBsId, then reloading viewBookset for the user.
 */
package cn.valrorio.finance.pages.bookset.manage.manage

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import cn.valrorio.common.models.Bookset
import cn.valrorio.core.utils.Logger

internal suspend fun offBooksetChange(
    nextBsId: Long,
    activeBsId: MutableLongState,
    tempPwd: MutableState<String>,
    showPwdMask: MutableState<Boolean>,
    verifiedPwd: MutableState<String>,
    viewBookset: MutableState<Bookset?>,
    userId: Long,
    logger: Logger
) {
    // Runs before initData, so the reload happens with the selection already pointing at nextBsId.
    syncSelectionPwdState(activeBsId, tempPwd, showPwdMask, verifiedPwd, nextBsId)
    initData(viewBookset, userId, logger)
}
