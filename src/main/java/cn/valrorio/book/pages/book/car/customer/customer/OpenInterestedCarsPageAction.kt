/*
 * Wraps openInterestedCarsPage as a no-argument callback carrying the interested-cars callback id,
 * route state, cache key, the screen's state holders and the navigate lambda holder. Its fields
 * match OpenCarBrandsPageAction apart from the callback id, with routeState listed first here. The
 * named call below makes that order difference harmless. Shared holders are passed by reference,
 * so the callee works on the same interestedCarDetails and customer state objects that the creator
 * passed in.
 */
package cn.valrorio.book.pages.book.car.customer.customer

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/** 对 `openInterestedCarsPage` 的函数引用。 */
internal class OpenInterestedCarsPageAction(
    private val routeState: CarCustomerRouteState,
    private val interestedCarsCallbackId: String,
    private val canModifyInfo: MutableState<Boolean>,
    private val customer: MutableState<Map<String, Any?>>,
    private val boundCustomer: MutableState<Map<String, Any?>>,
    private val cacheKey: String,
    private val customerScrollState: ScrollState,
    private val followScrollState: ScrollState,
    private val intentionScrollState: ScrollState,
    private val activeTab: MutableIntState,
    private val salePerson: MutableState<SalePersonState>,
    private val saleDate: MutableState<String>,
    private val saleType: MutableState<SaleTypeState>,
    private val portrait: MutableState<String>,
    private val interestedCarDetails: MutableState<List<Map<String, Any?>>>,
    private val latestOnNavigate: State<(String, Map<String, Any?>) -> Unit>
) : () -> Unit {

    /** 打开意向车型页。 */
    override fun invoke() {
        // latestOnNavigate is forwarded as the State holder itself, not its current lambda, so
        // reading it is left to the callee at the time of the call.
        openInterestedCarsPage(
            routeState = routeState,
            interestedCarsCallbackId = interestedCarsCallbackId,
            canModifyInfo = canModifyInfo,
            customer = customer,
            boundCustomer = boundCustomer,
            cacheKey = cacheKey,
            customerScrollState = customerScrollState,
            followScrollState = followScrollState,
            intentionScrollState = intentionScrollState,
            activeTab = activeTab,
            salePerson = salePerson,
            saleDate = saleDate,
            saleType = saleType,
            portrait = portrait,
            interestedCarDetails = interestedCarDetails,
            latestOnNavigate = latestOnNavigate
        )
    }
}
