/*
 * Wraps openIntentionBuyDatePicker as a no-argument callback holding the date picker controller,
 * route state, cache key and the screen's state holders. Invoking it passes all of them through by
 * name. The holders are shared references, so anything read through them during the call reflects
 * the moment of invocation, not construction. IntentionBuyDatePickerResultHandler takes the same
 * holders minus the controller, so a parameter added to one usually needs matching in the other.
 */
package cn.valrorio.book.pages.book.car.customer.customer

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.valrorio.common.components.DatePickerController

/** 对 `openIntentionBuyDatePicker` 的函数引用。 */
internal class OpenIntentionBuyDatePickerAction(
    private val datePickerController: DatePickerController,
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
    private val interestedCarDetails: MutableState<List<Map<String, Any?>>>
) : () -> Unit {
    /**
     * Returns Unit, unlike the result handler, whose Any? value is passed back to its caller.
     */
    override fun invoke() {
        // Each field is passed under its own name, so the controller and states reach the callee
        // in whatever order its signature declares.
        openIntentionBuyDatePicker(
            datePickerController = datePickerController,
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
            interestedCarDetails = interestedCarDetails
        )
    }
}
