/*
 * Suspends while handing the chosen target member, user id, back callback, logger, submitting flag
 * and book-set id straight to transfer.
 */
package cn.valrorio.finance.pages.bookset.manage.transfer

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.core.utils.Logger

internal suspend fun manageTransferConfirm(
    target: TransferMember,
    userId: Long,
    onBack: () -> Unit,
    logger: Logger,
    submitting: MutableState<Boolean>,
    bsId: MutableLongState
) {
    transfer(userId, onBack, logger, submitting, bsId, target)
}
