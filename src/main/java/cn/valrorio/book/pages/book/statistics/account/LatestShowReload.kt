/*
 * Bundles the account screen's list, paging, permission and loading state holders, so one suspend
 * call can rerun reloadAccounts against them.
 */
package cn.valrorio.book.pages.book.statistics.account

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.valrorio.core.utils.Logger

/** 账户列表重置刷新。 */
internal class LatestShowReload(
    val listState: LazyListState,
    val showGoTop: MutableState<Boolean>,
    val accounts: MutableState<List<AccountRecord>>,
    val logger: Logger,
    val bookPermission: MutableState<AccountPermission>,
    val overviewAuth: MutableState<Boolean>,
    val isLoading: MutableState<Boolean>,
    val isLastPage: MutableState<Boolean>,
    val pageIndex: MutableIntState
) {
    /**
     * Each call passes the same holders captured at construction, so reloadAccounts gets the live
     * state objects rather than copies; the last two arguments are always false here.
     */
    suspend operator fun invoke() {
        reloadAccounts(
            listState,
            showGoTop,
            accounts,
            logger,
            bookPermission,
            overviewAuth,
            isLoading,
            isLastPage,
            pageIndex,
            false,
            false
        )
    }
}
