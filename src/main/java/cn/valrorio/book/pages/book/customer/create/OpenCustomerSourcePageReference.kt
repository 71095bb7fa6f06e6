/*
 * Gathers the customer, book and source field holders with the page state shared by the navigation
 * callbacks into a no-argument callback that calls openCustomerSourcePage. The first seven
 * arguments belong to this callback alone. From childNavigationPending on, the list repeats the
 * ones NavigateToChildReference holds, except customer, which comes earlier here.
 */
package cn.valrorio.book.pages.book.customer.create

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.common.models.BillDetail

/**
 * Only customerSourceCallbackId and pageStateKey are plain values. Every other field is a State
 * holder, so a write the callee makes through one lands in that same holder object, where any
 * other callback built with it can see it.
 */
internal class OpenCustomerSourcePageReference(
    private val customerSourceCallbackId: String,
    private val customer: MutableState<Map<String, Any?>?>,
    private val bookId: MutableState<Long>,
    private val bookRole: MutableState<String>,
    private val customerDelEnabled: MutableState<Boolean>,
    private val bookGetCustomerEnabled: MutableState<Boolean>,
    private val formCustomerSource: MutableState<String>,
    private val childNavigationPending: MutableState<Boolean>,
    private val skipReloadOnNextResume: MutableState<Boolean>,
    private val pageStateKey: String,
    private val buyFormScrollState: ScrollState,
    private val formInterestedCars: MutableState<List<Map<String, Any?>>>,
    private val isCreate: MutableState<Boolean>,
    private val delList: MutableState<List<Map<String, Any?>>>,
    private val failList: MutableState<List<Map<String, Any?>>>,
    private val currentTab: MutableIntState,
    private val buyFormExpanded: MutableState<Boolean>,
    private val formSellBill: MutableState<BillDetail?>,
    private val latestOnNavigate: State<(String, Map<String, Any?>) -> Unit>
) : Function0<Unit> {
    override fun invoke() {
        openCustomerSourcePage(
            customerSourceCallbackId,
            customer,
            bookId,
            bookRole,
            customerDelEnabled,
            bookGetCustomerEnabled,
            formCustomerSource,
            childNavigationPending,
            skipReloadOnNextResume,
            pageStateKey,
            buyFormScrollState,
            formInterestedCars,
            isCreate,
            delList,
            failList,
            currentTab,
            buyFormExpanded,
            formSellBill,
            latestOnNavigate
        )
    }
}
