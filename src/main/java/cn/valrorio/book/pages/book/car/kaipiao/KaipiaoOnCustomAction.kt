/*
 * Holds the route state, overview auth flag, book, navigate-callback holder and custom item list,
 * and passes them unchanged to onCustom each time it is invoked as a no-argument callback.
 */
package cn.valrorio.book.pages.book.car.kaipiao

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal class KaipiaoOnCustomAction(
    private val routeState: MutableState<KaipiaoRouteState>,
    private val overviewAuthStore: MutableState<Boolean>,
    private val book: MutableState<KaipiaoBookData>,
    private val latestOnNavigate: State<(String, Map<String, Any?>) -> Unit>,
    private val customItems: MutableState<List<KaipiaoItem>>
) : () -> Unit {
    override fun invoke() {
        onCustom(routeState, overviewAuthStore, book, latestOnNavigate, customItems)
    }
}
