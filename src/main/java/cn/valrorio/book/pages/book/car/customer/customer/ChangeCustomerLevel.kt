/*
 * Wraps the call to changeCustomerLevel in an (Int) -> Unit object. The constructor captures the
 * route state, the edit flag, the cache key, the customer maps, the three scroll states, the
 * active tab and the sale fields, and each invoke passes them on with the level it receives.
 */
package cn.valrorio.book.pages.book.car.customer.customer

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * State arrives as MutableState holders rather than plain values, so the callee sees whatever they
 * hold at the moment of the call.
 */
internal class ChangeCustomerLevel(
  private val routeState: CarCustomerRouteState,
  private val canModifyInfo: MutableState<Boolean>,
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
  private val interestedCarDetails: MutableState<List<Map<String, Any?>>>,
) : (Int) -> Unit {
  /**
   * The received Int is forwarded as nextLevel.
   */
  override fun invoke(level: Int) = changeCustomerLevel(
    routeState = routeState,
    canModifyInfo = canModifyInfo,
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
    interestedCarDetails = interestedCarDetails,
    nextLevel = level,
  )
}
