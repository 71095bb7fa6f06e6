/*
 * Undoes seven event subscriptions in one dispose call, passing each event name with its own
 * stored id to EventUtil.off. Six events belong to the daily book page, and one is the main
 * route-transition event. Each id must be the one returned or used at registration for that event.
 */
package cn.valrorio.book.pages.home.components

import androidx.compose.runtime.DisposableEffectResult
import cn.valrorio.common.utils.EventUtil

class DailyEventsDisposable(
    private val resetId: String,
    private val reloadId: String,
    private val refreshId: String,
    private val addId: String,
    private val updateId: String,
    private val deleteId: String,
    private val routeTransitionId: String
) : DisposableEffectResult {
    override fun dispose() {
        EventUtil.off("book.daily.reset", resetId)
        EventUtil.off("book.daily.reload", reloadId)
        EventUtil.off("book.daily.refresh", refreshId)
        EventUtil.off("book.daily.bill.add", addId)
        EventUtil.off("book.daily.bill.upt", updateId)
        EventUtil.off("book.daily.bill.del", deleteId)
        EventUtil.off("main.routeTransition.finished", routeTransitionId)
    }
}
