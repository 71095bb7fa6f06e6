/*
 * Shows the go-to-top button when the emitted value is 3 or more: 2 hides it, 3 shows it.
 */
package cn.valrorio.discover.pages.discover.wholesale.published

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

private class ShowGoTopCollector<T>(
    private val isShowGoTop: MutableState<Boolean>
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        isShowGoTop.value = value >= 3
    }
}
