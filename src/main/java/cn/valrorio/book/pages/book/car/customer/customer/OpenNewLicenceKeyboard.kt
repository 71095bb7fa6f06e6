/*
 * Callback object that runs openNewLicenceKeyboard with a LicenseController, the route state, the
 * edit flag and the customer holder. None of these change after construction except through the
 * holders' contents.
 */
package cn.valrorio.book.pages.book.car.customer.customer

import androidx.compose.runtime.MutableState

import cn.valrorio.common.components.LicenseController

internal class OpenNewLicenceKeyboard(
  private val licenseController: LicenseController,
  private val routeState: CarCustomerRouteState,
  private val canModifyInfo: MutableState<Boolean>,
  private val customer: MutableState<Map<String, Any?>>,
) : () -> Unit {
  override fun invoke() = openNewLicenceKeyboard(
    licenseController = licenseController,
    routeState = routeState,
    canModifyInfo = canModifyInfo,
    customer = customer,
  )
}
