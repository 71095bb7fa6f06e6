/*
 * Wraps a tap on one published car row as a callback with no arguments. It forwards that row to
 * openCar together with the navigation callback, the return-state key, both scroll states and the
 * current parameter, condition, list and last-page state.
 */
package cn.valrorio.discover.pages.discover.wholesale.published

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

private class OpenCarAction(
    private val row: PublishedCarRow,
    private val onNavigate: ((String, Map<String, Any>) -> Unit)?,
    private val returnStateKey: String,
    private val listState: LazyListState,
    private val selectedScrollState: ScrollState,
    private val param: MutableState<PublishedParam>,
    private val condition: MutableState<PublishedCondition>,
    private val list: MutableState<List<PublishedCarRow>>,
    private val isLastPage: MutableState<Boolean>
) : () -> Unit {
    /**
     * Each invocation hands openCar the same state holders rather than snapshots of their values,
     * so whatever it reads from them is current at the time of the tap.
     */
    override fun invoke() {
        openCar(
            onNavigate = onNavigate,
            returnStateKey = returnStateKey,
            listState = listState,
            selectedScrollState = selectedScrollState,
            param = param,
            condition = condition,
            list = list,
            isLastPage = isLastPage,
            row = row
        )
    }
}
