/*
 * Bundles everything needed to share the current car into a no-argument callable object, usable
 * wherever a () -> Unit handler is expected. Shop, bill and sale status are held as nullable state
 * holders, alongside the scope, tab state, pager, navigate callback and ready flag, and each
 * invoke forwards them all to shareCar.
 */
package cn.valrorio.shop.pages.shop.car.details

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class ShareCarAction(
    private val shopState: MutableState<Map<String, Any?>?>,
    private val billState: MutableState<Map<String, Any?>?>,
    private val saleStatusState: MutableState<String?>,
    private val scope: CoroutineScope,
    private val currentTabIndex: MutableIntState,
    private val tabMemoryKey: MutableLongState,
    private val pagerState: PagerState,
    private val onNavigate: (String, Map<String, Any?>) -> Unit,
    private val pageReady: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Holders, not snapshots, are passed, so shareCar can read their values at the time of the
        // call.
        shareCar(
            shopState,
            billState,
            saleStatusState,
            scope,
            currentTabIndex,
            tabMemoryKey,
            pagerState,
            onNavigate,
            pageReady
        )
    }
}
