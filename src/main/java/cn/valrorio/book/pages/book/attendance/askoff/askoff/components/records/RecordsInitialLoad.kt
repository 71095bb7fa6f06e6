/*
 * Runs the shared loadData routine as a suspend call for the first load, writing into the Compose
 * state holders that the load-more check also uses.
 */
package cn.valrorio.book.pages.book.attendance.askoff.askoff.components.records

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.valrorio.core.utils.Logger

internal class RecordsInitialLoad(
    private val logger: Logger,
    private val isLoading: MutableState<Boolean>,
    private val noMore: MutableState<Boolean>,
    private val list: MutableState<List<AskoffRecordItem>>,
    private val errIndex: MutableIntState,
    private val isRefreshing: MutableState<Boolean>,
    private val loadingMore: MutableState<Boolean>,
    private val initialized: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        // Same arguments as the load-more check, except that the last flag is true here and false
        // there.
        loadData(logger, isLoading, noMore, list, errIndex, isRefreshing, loadingMore, initialized, true)
    }
}
