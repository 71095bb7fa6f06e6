/*
 * Wraps navigation from the details page as a callable object of type (String, Map) -> Unit, so it
 * can be passed wherever a route-and-params callback is expected. It captures the coroutine scope,
 * current tab index, tab memory key, pager state, outer navigate callback and ready flag once,
 * then hands all of them to navigateFromDetails on every call.
 */
package cn.valrorio.shop.pages.shop.car.details

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class NavigateFromDetailsFirst(
    private val scope: CoroutineScope,
    private val currentTabIndex: MutableIntState,
    private val tabMemoryKey: MutableLongState,
    private val pagerState: PagerState,
    private val onNavigate: (String, Map<String, Any?>) -> Unit,
    private val pageReady: MutableState<Boolean>
) : (String, Map<String, Any?>) -> Unit {
    /**
     * The state holders themselves are passed, not their values, so navigateFromDetails gets the
     * live objects.
     */
    override fun invoke(route: String, params: Map<String, Any?>) {
        navigateFromDetails(
            scope,
            currentTabIndex,
            tabMemoryKey,
            pagerState,
            onNavigate,
            pageReady,
            route,
            params
        )
    }
}
