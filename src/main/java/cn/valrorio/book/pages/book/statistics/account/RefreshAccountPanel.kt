/*
 * Runs one reload of the account panel with no loading toast and isRefresh false, passing every
 * state through unchanged, and then clears the refreshing flag.
 */
package cn.valrorio.book.pages.book.statistics.account

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.core.utils.Logger

private suspend fun refreshAccountPanel(
    listState: LazyListState,
    showGoTop: MutableState<Boolean>,
    accounts: MutableState<List<AccountRecord>>,
    logger: Logger,
    bookPermission: MutableState<AccountPermission>,
    overviewAuth: MutableState<Boolean>,
    isLoading: MutableState<Boolean>,
    isLastPage: MutableState<Boolean>,
    pageIndex: MutableIntState,
    refreshing: MutableState<Boolean>,
) {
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
        isRefresh = false,
    )
    // Reached only after the suspending reload returns, so the flag stays set for the whole load;
    // if the reload throws, this line never runs and the flag stays set.
    refreshing.value = false
}
