/*
 * Bridges the name prompt's modal result to onPromptConfirm. It passes the entered text as
 * inputValue, together with the page's user, logger and selection and password state.
 */
package cn.valrorio.finance.pages.bookset.manage.manage

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import cn.valrorio.common.models.Bookset
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.utils.Logger

internal suspend fun onBooksetName(
    result: UniShowModalResult,
    userId: Long,
    logger: Logger,
    activeBsId: MutableLongState,
    tempPwd: MutableState<String>,
    showPwdMask: MutableState<Boolean>,
    verifiedPwd: MutableState<String>,
    viewBookset: MutableState<Bookset?>
) {
    // Only result.content is read from the modal result; any other field it carries is ignored
    // here.
    onPromptConfirm(
        userId = userId,
        logger = logger,
        activeBsId = activeBsId,
        tempPwd = tempPwd,
        showPwdMask = showPwdMask,
        verifiedPwd = verifiedPwd,
        viewBookset = viewBookset,
        inputValue = result.content
    )
}
