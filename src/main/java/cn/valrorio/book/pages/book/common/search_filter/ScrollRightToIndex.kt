/*
 * Builds a no-argument callback that moves the selection to one section index and launches a
 * coroutine running RightListScroll on the given scope. It shares a request counter and a one-slot
 * job array with RightListScroll, so each new request can cancel the job left by the previous one
 * and carry its own fresh id. The programmatic target and the active index are written before the
 * coroutine starts, so readers of that state see the new selection right away. Every category's
 * item list state is handed through to RightListScroll unchanged.
 */
package cn.valrorio.book.pages.book.common.search_filter

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class ScrollRightToIndex(
    private val rightScrollJobRef: Array<Job?>,
    private val index: Int,
    private val scope: CoroutineScope,
    private val rightScrollRequestIdDelegate: MutableIntState,
    private val programmaticRightScrollTargetDelegate: MutableState<Int?>,
    private val activeIndexDelegate: MutableIntState,
    private val rightListState: LazyListState,
    private val sections: List<SearchFilterSection>,
    private val booksDelegate: MutableState<List<SearchFilterItem>>,
    private val filtersDelegate: MutableState<List<SearchFilterItem>>,
    private val profitsDelegate: MutableState<List<SearchFilterItem>>,
    private val reportsDelegate: MutableState<List<SearchFilterItem>>,
    private val getcarChannelsDelegate: MutableState<List<SearchFilterItem>>,
    private val customerSourcesDelegate: MutableState<List<SearchFilterItem>>,
    private val saletypesDelegate: MutableState<List<SearchFilterItem>>,
    private val loansDelegate: MutableState<List<SearchFilterItem>>,
    private val carLabelsDelegate: MutableState<List<SearchFilterItem>>,
    private val carportsDelegate: MutableState<List<SearchFilterItem>>,
    private val churusDelegate: MutableState<List<SearchFilterItem>>,
    private val items1Delegate: MutableState<List<SearchFilterItem>>,
    private val items2Delegate: MutableState<List<SearchFilterItem>>,
    private val payAccountsDelegate: MutableState<List<SearchFilterItem>>,
    private val items3Delegate: MutableState<List<SearchFilterItem>>,
    private val items4Delegate: MutableState<List<SearchFilterItem>>,
    private val hechePersonsDelegate: MutableState<List<SearchFilterItem>>,
    private val kaipiaosDelegate: MutableState<List<SearchFilterItem>>,
) : () -> Unit {
    override fun invoke() {
        scrollRight()
    }

    private fun scrollRight() {
        // Incrementing before reading gives each call a distinct id: if the counter holds 4, this
        // request gets 5, and a job launched earlier with 4 no longer matches the counter.
        rightScrollRequestIdDelegate.intValue = rightScrollRequestIdDelegate.intValue + 1
        // Captured as a plain Int so later increments by other requests do not change the id this
        // job carries.
        val rightScrollRequestId = rightScrollRequestIdDelegate.intValue
        // Slot 0 of the shared array acts as a mutable reference to the running scroll job, and
        // cancelling it keeps two scrolls from running at once.
        rightScrollJobRef[0]?.cancel()
        programmaticRightScrollTargetDelegate.value = index
        // Setting both before launch means the selection changes even if the coroutine is
        // cancelled before it does anything.
        activeIndexDelegate.intValue = index
        // The new job is stored in slot 0 so that the next call can cancel it.
        rightScrollJobRef[0] = scope.launch(
            block = RightListScroll(
                rightListState,
                activeIndexDelegate,
                programmaticRightScrollTargetDelegate,
                rightScrollJobRef,
                index,
                rightScrollRequestIdDelegate,
                rightScrollRequestId,
                sections,
                booksDelegate,
                filtersDelegate,
                profitsDelegate,
                reportsDelegate,
                getcarChannelsDelegate,
                customerSourcesDelegate,
                saletypesDelegate,
                loansDelegate,
                carLabelsDelegate,
                carportsDelegate,
                churusDelegate,
                items1Delegate,
                items2Delegate,
                payAccountsDelegate,
                items3Delegate,
                items4Delegate,
                hechePersonsDelegate,
                kaipiaosDelegate,
            )
        )
    }
}
