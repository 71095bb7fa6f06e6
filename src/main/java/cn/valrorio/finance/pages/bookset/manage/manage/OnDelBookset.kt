/*
 * Forwards a delete request to confirmDelBookset, passing the admin flag, the back callback and
 * the page's selection and password state unchanged.
 */
package cn.valrorio.finance.pages.bookset.manage.manage

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import cn.valrorio.common.models.Bookset
import cn.valrorio.core.utils.Logger

internal suspend fun onDelBookset(
    isAdmin: Boolean,
    userId: Long,
    onBack: () -> Unit,
    logger: Logger,
    activeBsId: MutableLongState,
    tempPwd: MutableState<String>,
    showPwdMask: MutableState<Boolean>,
    verifiedPwd: MutableState<String>,
    viewBookset: MutableState<Bookset?>
) {
    // The arguments are named, so moving isAdmin to the end still matches confirmDelBookset's
    // parameters by name rather than position.
    confirmDelBookset(
        userId = userId,
        onBack = onBack,
        logger = logger,
        activeBsId = activeBsId,
        tempPwd = tempPwd,
        showPwdMask = showPwdMask,
        verifiedPwd = verifiedPwd,
        viewBookset = viewBookset,
        isAdmin = isAdmin
    )
}
