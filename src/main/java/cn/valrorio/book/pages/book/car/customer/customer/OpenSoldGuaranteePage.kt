/*
 * Same shape as the member selector callback, but for openSoldGuaranteePage. It captures a
 * soldGuaranteeCallbackId plus the route state, cache key, customer maps, scroll states, active
 * tab, sale fields and navigation State, and hands them all over each time it is invoked with no
 * arguments.
 */
package cn.valrorio.book.pages.book.car.customer.customer

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/**
 * The constructor parameter order differs from OpenBirthdayAlarmPicker, but invoke uses named
 * arguments, so the order here has no effect on which value reaches which parameter.
 */
internal class OpenSoldGuaranteePage(
  private val soldGuaranteeCallbackId: String,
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
   * latestOnNavigate is passed as its State holder, not as its current value.
   */
  override fun invoke() = openSoldGuaranteePage(
    soldGuaranteeCallbackId = soldGuaranteeCallbackId,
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
