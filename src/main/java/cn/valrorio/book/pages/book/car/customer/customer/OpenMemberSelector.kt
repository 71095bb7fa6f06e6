/*
 * Turns a call to openMemberSelector into a no-argument callback object. It bundles the member
 * callback id, the cache key, the route and customer state, the scroll states, the sale fields and
 * the navigation handler the call needs.
 */
package cn.valrorio.book.pages.book.car.customer.customer

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/**
 * The navigation handler arrives as a State holding the lambda, not as the lambda itself. Whoever
 * reads it during the call therefore gets the value current then, rather than the one present at
 * construction.
 */
internal class OpenMemberSelector(
  private val memberCallbackId: String,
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
  private val latestOnNavigate: State<(String, Map<String, Any?>) -> Unit>,
) : () -> Unit {
  /**
   * Each run forwards the same memberCallbackId captured here.
   */
  override fun invoke() = openMemberSelector(
    memberCallbackId = memberCallbackId,
    routeState = routeState,
    canModifyInfo = canModifyInfo,
    customer = customer,
    cacheKey = cacheKey,
    customerScrollState = customerScrollState,
    followScrollState = followScrollState,
    intentionScrollState = intentionScrollState,
    activeTab = activeTab,
    boundCustomer = boundCustomer,
    salePerson = salePerson,
    saleDate = saleDate,
    saleType = saleType,
    portrait = portrait,
    interestedCarDetails = interestedCarDetails,
    latestOnNavigate = latestOnNavigate,
  )
}
