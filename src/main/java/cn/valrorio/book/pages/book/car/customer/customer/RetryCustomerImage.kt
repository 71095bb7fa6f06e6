/*
 * Callback taking a CustomerPendingImage that calls retryCustomerImage with that image plus the
 * route state, the edit flag and the three upload keys fixed at construction.
 */
package cn.valrorio.book.pages.book.car.customer.customer

import androidx.compose.runtime.MutableState

internal class RetryCustomerImage(
  private val routeState: CarCustomerRouteState,
  private val canModifyInfo: MutableState<Boolean>,
  private val guaranteeImageUploadKey: String,
  private val wxImageUploadKey: String,
  private val customerImageUploadKey: String,
) : (CustomerPendingImage) -> Unit {
  /**
   * Only the image varies between calls, and the three keys never do.
   */
  override fun invoke(image: CustomerPendingImage) = retryCustomerImage(
    routeState = routeState,
    canModifyInfo = canModifyInfo,
    guaranteeImageUploadKey = guaranteeImageUploadKey,
    wxImageUploadKey = wxImageUploadKey,
    customerImageUploadKey = customerImageUploadKey,
    image = image,
  )
}
