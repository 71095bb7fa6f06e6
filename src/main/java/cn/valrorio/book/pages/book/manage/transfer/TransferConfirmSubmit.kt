/*
 * Runs a transfer as a suspend lambda by calling doTransfer with the stored callback, logger,
 * submitting flag, book id state and chosen contact; the given scope is not passed on.
 */
package cn.valrorio.book.pages.book.manage.transfer

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import cn.valrorio.book.services.BookServiceBookContact
import cn.valrorio.core.utils.Logger

import kotlinx.coroutines.CoroutineScope

private class TransferConfirmSubmit(
    private val item: BookServiceBookContact,
    private val onBackDelta: (Int) -> Unit,
    private val logger: Logger,
    private val isSubmitting: MutableState<Boolean>,
    private val bookId: MutableLongState,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        // isSubmitting and bookId go in as the Compose state holders themselves, so doTransfer can
        // read and change them.
        doTransfer(onBackDelta, logger, isSubmitting, bookId, item)
    }
}
