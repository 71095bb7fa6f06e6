/*
 * Turns one key/value edit on the customer screen into a call to updateCustomerValue, with all of
 * the screen's shared state attached. Callers supply only the field key and its new value, which
 * may be null. The route state, cache key, scroll positions, active tab and sale fields ride along
 * as references, read when invoke runs rather than when the handler is built.
 */
package cn.valrorio.book.pages.book.car.customer.customer

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class UpdateCustomerValueHandler(
    private val routeState: CarCustomerRouteState,
    private val cacheKey: String,
    private val customer: MutableState<Map<String, Any?>>,
    private val boundCustomer: MutableState<Map<String, Any?>>,
    private val customerScrollState: ScrollState,
    private val followScrollState: ScrollState,
    private val intentionScrollState: ScrollState,
    private val activeTab: MutableIntState,
    private val salePerson: MutableState<SalePersonState>,
    private val saleDate: MutableState<String>,
    private val saleType: MutableState<SaleTypeState>,
    private val portrait: MutableState<String>,
    private val canModifyInfo: MutableState<Boolean>,
    private val interestedCarDetails: MutableState<List<Map<String, Any?>>>
) : (String, Any?) -> Unit {
    /**
     * Named arguments keep this forwarding correct even though three parameters share the
     * ScrollState type; key and value are the only inputs that differ between calls.
     */
    override fun invoke(key: String, value: Any?) = updateCustomerValue(
        routeState = routeState,
        cacheKey = cacheKey,
        customer = customer,
        boundCustomer = boundCustomer,
        customerScrollState = customerScrollState,
        followScrollState = followScrollState,
        intentionScrollState = intentionScrollState,
        activeTab = activeTab,
        salePerson = salePerson,
        saleDate = saleDate,
        saleType = saleType,
        portrait = portrait,
        canModifyInfo = canModifyInfo,
        interestedCarDetails = interestedCarDetails,
        key = key,
        value = value
    )
}
