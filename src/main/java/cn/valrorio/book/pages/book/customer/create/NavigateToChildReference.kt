/*
 * Wraps a fixed set of page state holders and a navigation callback into an object of the
 * two-argument function type, so callers supply only a destination key and an argument map. Each
 * call forwards the stored holders, followed by those two arguments, to navigateToChild.
 */
package cn.valrorio.book.pages.book.customer.create

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.common.models.BillDetail

internal class NavigateToChildReference(
    private val childNavigationPending: MutableState<Boolean>,
    private val skipReloadOnNextResume: MutableState<Boolean>,
    private val pageStateKey: String,
    private val buyFormScrollState: ScrollState,
    private val customer: MutableState<Map<String, Any?>?>,
    private val formInterestedCars: MutableState<List<Map<String, Any?>>>,
    private val isCreate: MutableState<Boolean>,
    private val delList: MutableState<List<Map<String, Any?>>>,
    private val failList: MutableState<List<Map<String, Any?>>>,
    private val currentTab: MutableIntState,
    private val buyFormExpanded: MutableState<Boolean>,
    private val formSellBill: MutableState<BillDetail?>,
    private val latestOnNavigate: State<(String, Map<String, Any?>) -> Unit>
) : Function2<String, Map<String, Any?>, Unit> {
    /**
     * The holders are passed as State objects rather than read values, so navigateToChild sees
     * their contents at call time. delList and failList share a type, so swapping them here would
     * still compile.
     */
    override fun invoke(key: String, args: Map<String, Any?>) {
        navigateToChild(
            childNavigationPending,
            skipReloadOnNextResume,
            pageStateKey,
            buyFormScrollState,
            customer,
            formInterestedCars,
            isCreate,
            delList,
            failList,
            currentTab,
            buyFormExpanded,
            formSellBill,
            latestOnNavigate,
            key,
            args
        )
    }
}
