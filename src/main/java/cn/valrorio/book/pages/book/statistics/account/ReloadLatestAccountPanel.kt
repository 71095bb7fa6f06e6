/*
 * Reloads the account panel with isRefresh true and no loading toast, passing the list, go-top,
 * account, permission, loading and paging states through unchanged.
 */
package cn.valrorio.book.pages.book.statistics.account

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.core.utils.Logger

private suspend fun reloadLatestAccountPanel(
    listState: LazyListState,
    showGoTop: MutableState<Boolean>,
    accounts: MutableState<List<AccountRecord>>,
    logger: Logger,
    bookPermission: MutableState<AccountPermission>,
    overviewAuth: MutableState<Boolean>,
    isLoading: MutableState<Boolean>,
    isLastPage: MutableState<Boolean>,
    pageIndex: MutableIntState,
) {
    // Differs from refreshAccountPanel only in passing isRefresh true and in having no refreshing
    // flag to clear; reloadAccountPanel decides what isRefresh changes.
    reloadAccountPanel(
        listState = listState,
        showGoTop = showGoTop,
        accounts = accounts,
        logger = logger,
        bookPermission = bookPermission,
        overviewAuth = overviewAuth,
        isLoading = isLoading,
        isLastPage = isLastPage,
        pageIndex = pageIndex,
        showLoadingToast = false,
        isRefresh = true,
    )
}
