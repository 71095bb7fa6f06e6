/*
 * Sets showGoTop from each emitted index: true only above 5, so 6 shows the control and 5 hides
 * it.
 */
package cn.valrorio.book.pages.book.manage.close_acct.record

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

private class ShowGoTopCollector(
    private val showGoTop: MutableState<Boolean>,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        showGoTop.value = value > 5
    }
}
