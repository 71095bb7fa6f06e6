/*
 * Packs one book item and its tap dependencies into a no-argument function. Each call runs
 * onBookTap with the stored scope, route state, back callback and item.
 */
package cn.valrorio.book.pages.book.contract.setting.send

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

internal class SettingSendBookTapAction(
    private val item: SettingSendBookItem,
    private val scope: CoroutineScope,
    private val routeState: MutableState<SettingSendRouteState>,
    private val latestOnBack: State<() -> Unit>,
) : () -> Unit {
    override fun invoke() {
        onBookTap(scope, routeState, latestOnBack, item)
    }
}
