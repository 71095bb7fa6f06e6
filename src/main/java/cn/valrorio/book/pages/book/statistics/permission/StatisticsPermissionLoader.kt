/*
 * Suspending callable that loads contacts for the current book. It passes the shared Compose state
 * holders for book id, loading flag and contact list to loadContacts.
 */
package cn.valrorio.book.pages.book.statistics.permission

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import cn.valrorio.core.utils.Logger

private class StatisticsPermissionLoader(
    private val logger: Logger,
    private val bookIdState: MutableLongState,
    private val isLoadingState: MutableState<Boolean>,
    private val contactListState: MutableState<List<StatisticsPermissionContact>>
) {
    suspend operator fun invoke() {
        // refreshBookDetail is fixed to false, so this loader never asks loadContacts to refresh
        // book detail.
        loadContacts(
            logger = logger,
            bookIdState = bookIdState,
            isLoadingState = isLoadingState,
            contactListState = contactListState,
            refreshBookDetail = false
        )
    }
}
