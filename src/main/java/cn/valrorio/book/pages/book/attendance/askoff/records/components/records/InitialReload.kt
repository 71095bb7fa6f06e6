/*
 * Runs a full reload of the ask-off record list by passing the shared state holders to loadData
 * with reset set to true. LoadMoreCheck calls the same function with reset false, so both must be
 * given the same state objects to work on one list and one set of flags.
 */
package cn.valrorio.book.pages.book.attendance.askoff.records.components.records

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope

/**
 * 重新取数（reset = true）
 */
internal class InitialReload(
    private val logger: Logger,
    private val isLoading: MutableState<Boolean>,
    private val noMore: MutableState<Boolean>,
    private val list: MutableState<List<AskoffRecordItem>>,
    private val errIndex: MutableIntState,
    private val isRefreshing: MutableState<Boolean>,
    private val loadingMore: MutableState<Boolean>,
    private val targetId: Long,
    private val getWaiting: Boolean,
    private val initialized: MutableState<Boolean>,
) {
    suspend operator fun invoke(@Suppress("UNUSED_PARAMETER") scope: CoroutineScope) {
        // The call suspends until loadData returns, so the caller's coroutine waits for the whole
        // reload before it goes on.
        loadData(
            logger = logger,
            isLoading = isLoading,
            noMore = noMore,
            list = list,
            errIndex = errIndex,
            isRefreshing = isRefreshing,
            loadingMore = loadingMore,
            targetId = targetId,
            getWaiting = getWaiting,
            initialized = initialized,
            reset = true,
        )
    }
}
