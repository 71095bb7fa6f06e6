/*
 * Packages everything openCarBrandsPage needs into a no-argument callback, so any () -> Unit slot,
 * such as a click handler, can trigger it later. The state holders are stored as references, so
 * any value read through them during the call is the one current at that moment. The callback id
 * and cache key are strings fixed at construction. latestOnNavigate is kept as a State holder, so
 * the navigate lambda it wraps can be swapped after this object is built without rebuilding it.
 */
package cn.valrorio.book.pages.book.car.customer.customer

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/** 对 `openCarBrandsPage` 的函数引用。 */
internal class OpenCarBrandsPageAction(
    private val carBrandsCallbackId: String,
    private val routeState: CarCustomerRouteState,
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

    /** 打开车品牌页。 */
    override fun invoke() {
        // Named arguments make this call independent of the constructor's field order. Fields can
        // therefore be reordered without mismatching the many same-typed parameters, such as the
        // three scroll states or the two customer map states.
        openCarBrandsPage(
            carBrandsCallbackId = carBrandsCallbackId,
            routeState = routeState,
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
