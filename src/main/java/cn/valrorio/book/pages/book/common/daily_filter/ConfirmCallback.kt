/*
 * Wraps the daily filter's confirm step as a reusable no-argument function: it keeps the option,
 * book, link and callback-id state holders and hands them all to onConfirm each time it is
 * invoked.
 */
package cn.valrorio.book.pages.book.common.daily_filter

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal class ConfirmCallback(
    private val costListState: MutableState<List<DailyFilterOption>>,
    private val saleListState: MutableState<List<DailyFilterOption>>,
    private val apprListState: MutableState<List<DailyFilterOption>>,
    private val booksState: MutableState<List<DailyFilterBookOption>>,
    private val payAccountsState: MutableState<List<DailyFilterOption>>,
    private val linksObjectState: MutableState<Boolean>,
    private val callbackIdState: MutableState<String?>,
    private val latestOnBackState: State<() -> Unit>
) : () -> Unit {
    /**
     * The holders are passed rather than their values, so onConfirm sees whatever they contain
     * when the click happens.
     */
    override fun invoke() {
        onConfirm(
            costListState,
            saleListState,
            apprListState,
            booksState,
            payAccountsState,
            linksObjectState,
            callbackIdState,
            latestOnBackState
        )
    }
}
