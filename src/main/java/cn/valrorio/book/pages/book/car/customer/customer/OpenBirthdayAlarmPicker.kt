/*
 * Packs the LabelPickerController and the customer screen's state into a no-argument callback that
 * calls openBirthdayAlarmPicker with all of them each time it runs.
 */
package cn.valrorio.book.pages.book.car.customer.customer

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.valrorio.common.components.LabelPickerController

/**
 * The controller, route state and cache key are fixed when the object is built. The MutableState
 * and scroll-state objects are shared, so later changes to their contents reach the call without
 * rebuilding the callback.
 */
internal class OpenBirthdayAlarmPicker(
  private val labelPickerController: LabelPickerController,
  private val routeState: CarCustomerRouteState,
  private val canModifyInfo: MutableState<Boolean>,
  private val customer: MutableState<Map<String, Any?>>,
  private val cacheKey: String,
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
) : () -> Unit {
  /**
   * Takes no input of its own, and every argument comes from the constructor.
   */
  override fun invoke() = openBirthdayAlarmPicker(
    labelPickerController = labelPickerController,
    routeState = routeState,
    canModifyInfo = canModifyInfo,
    customer = customer,
    cacheKey = cacheKey,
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
  )
}
