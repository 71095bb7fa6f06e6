/*
 * Packages the customer screen's shared state into one no-argument callback that opens the
 * customer source page. Each field holds a reference to shared Compose state, not a copy of its
 * value. So whatever openCustomerSourcePage reads or writes uses the state as it stands when the
 * callback fires, not as it was when the opener was built.
 */
package cn.valrorio.book.pages.book.car.customer.customer

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal class CustomerSourcePageOpener(
    private val customerSourceCallbackId: String,
    private val routeState: CarCustomerRouteState,
    private val canModifyInfo: MutableState<Boolean>,
    private val customer: MutableState<Map<String, Any?>>,
    private val cacheKey: String,
    private val customerScrollState: ScrollState,
    private val followScrollState: ScrollState,
    private val intentionScrollState: ScrollState,
    private val activeTab: MutableIntState,
    private val boundCustomer: MutableState<Map<String, Any?>>,
    private val salePerson: MutableState<SalePersonState>,
    private val saleDate: MutableState<String>,
    private val saleType: MutableState<SaleTypeState>,
    private val portrait: MutableState<String>,
    private val interestedCarDetails: MutableState<List<Map<String, Any?>>>,
    private val latestOnNavigate: State<(String, Map<String, Any?>) -> Unit>
) : () -> Unit {
    /**
     * Arguments go positionally, so their order must match openCustomerSourcePage's parameters;
     * the three ScrollState arguments could be swapped without a compile error.
     */
    override fun invoke() = openCustomerSourcePage(
        customerSourceCallbackId, routeState, canModifyInfo, customer, cacheKey,
        customerScrollState, followScrollState, intentionScrollState, activeTab, boundCustomer, salePerson, saleDate,
        saleType, portrait, interestedCarDetails, latestOnNavigate
    )
}
