/*
 * Wraps the customer screen's shared state into an (Int) -> Unit callback that opens the detail of
 * one interested car, picked by index. The index is the only per-call input, and every other
 * argument is a state reference fixed at construction. One instance can therefore serve a whole
 * list of rows.
 */
package cn.valrorio.book.pages.book.car.customer.customer

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal class InterestedCarDetailClickHandler(
    private val routeState: CarCustomerRouteState,
    private val interestedCarDetails: MutableState<List<Map<String, Any?>>>,
    private val cacheKey: String,
    private val customerScrollState: ScrollState,
    private val followScrollState: ScrollState,
    private val intentionScrollState: ScrollState,
    private val activeTab: MutableIntState,
    private val customer: MutableState<Map<String, Any?>>,
    private val boundCustomer: MutableState<Map<String, Any?>>,
    private val salePerson: MutableState<SalePersonState>,
    private val saleDate: MutableState<String>,
    private val saleType: MutableState<SaleTypeState>,
    private val portrait: MutableState<String>,
    private val canModifyInfo: MutableState<Boolean>,
    private val latestOnNavigate: State<(String, Map<String, Any?>) -> Unit>
) : (Int) -> Unit {
    /**
     * The index is passed last, after the captured state; no range check on it is made here before
     * it reaches openInterestedCarDetail.
     */
    override fun invoke(index: Int) = openInterestedCarDetail(
        routeState, interestedCarDetails, cacheKey,
        customerScrollState, followScrollState, intentionScrollState, activeTab, customer,
        boundCustomer, salePerson, saleDate, saleType, portrait, canModifyInfo,
        latestOnNavigate, index
    )
}
