/*
 * On dispose, reads the current visit id and, if it is positive, reports leaving that visit on the
 * IO dispatcher in the given scope.
 */
package cn.valrorio.book.pages.book.car.profit_details

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ProfitDetailsPageDisposable(
    private val scope: CoroutineScope,
    private val pageVisitIdState: MutableIntState
) : DisposableEffectResult {
    override fun dispose() {
        // The id is read at dispose time, so it is whatever value the state holds when the page
        // goes away.
        val leavingId = pageVisitIdState.intValue
        if (leavingId > 0) {
            // The launch does not wait, so dispose returns at once, and the report depends on the
            // scope staying active.
            scope.launch(Dispatchers.IO) { leaveProfitDetailsPage(leavingId) }
        }
    }
}
