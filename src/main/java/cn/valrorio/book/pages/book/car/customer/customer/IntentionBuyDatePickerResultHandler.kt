/*
 * Turns a picked date into a call to openIntentionBuyDatePickerLambda181, carrying the route
 * state, cache key and every screen state holder captured at construction. An instance can stand
 * wherever a (PickerResult) -> Any? callback is expected. When invoked, it forwards the captured
 * values followed by the result and returns the callee's value unchanged. It holds the same set of
 * holders as OpenIntentionBuyDatePickerAction, minus the date picker controller.
 */
package cn.valrorio.book.pages.book.car.customer.customer

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.valrorio.common.components.PickerResult

/** `openIntentionBuyDatePicker` 中处理日期选择结果的回调。 */
internal class IntentionBuyDatePickerResultHandler(
    private val routeState: CarCustomerRouteState,
    private val cacheKey: String,
    private val canModifyInfo: MutableState<Boolean>,
    private val customer: MutableState<Map<String, Any?>>,
    private val customerScrollState: ScrollState,
    private val followScrollState: ScrollState,
    private val intentionScrollState: ScrollState,
    private val activeTab: MutableIntState,
    private val boundCustomer: MutableState<Map<String, Any?>>,
    private val salePerson: MutableState<SalePersonState>,
    private val saleDate: MutableState<String>,
    private val saleType: MutableState<SaleTypeState>,
    private val portrait: MutableState<String>,
    private val interestedCarDetails: MutableState<List<Map<String, Any?>>>
) : (PickerResult) -> Any? {
    /**
     * The picker result arrives only here, never at construction, so one instance can serve any
     * number of picks.
     */
    override fun invoke(result: PickerResult): Any? {
        // Arguments are positional, so their order must match the callee's parameters. Several
        // share a type, such as the three ScrollState values and customer and boundCustomer as the
        // same map state. A swap between them would still compile.
        return openIntentionBuyDatePickerLambda181(
            routeState,
            cacheKey,
            canModifyInfo,
            customer,
            customerScrollState,
            followScrollState,
            intentionScrollState,
            activeTab,
            boundCustomer,
            salePerson,
            saleDate,
            saleType,
            portrait,
            interestedCarDetails,
            result
        )
    }
}
