/*
 * Wraps openIntentionCarAgePicker as a no-argument callback bound to a label picker controller and
 * the customer screen's shared state. It mirrors OpenIntentionBuyDatePickerAction field for field
 * except for the controller type. A new required parameter on the callee needs a matching field
 * and argument here. Holders are stored by reference and strings are immutable, so only the
 * contents of the MutableState, MutableIntState and ScrollState holders can differ between
 * invocations.
 */
package cn.valrorio.book.pages.book.car.customer.customer

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.valrorio.common.components.LabelPickerController

/** 对 `openIntentionCarAgePicker` 的函数引用。 */
internal class OpenIntentionCarAgePickerAction(
    private val labelPickerController: LabelPickerController,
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

    /** 打开意向车龄选择器。 */
    override fun invoke() {
        // As a plain class without equals, two instances built from identical holders compare
        // unequal, so each construction yields a distinct callback object.
        openIntentionCarAgePicker(
            labelPickerController = labelPickerController,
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
