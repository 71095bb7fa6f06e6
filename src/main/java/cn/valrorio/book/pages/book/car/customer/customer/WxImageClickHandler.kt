/*
 * Builds a no-argument click callback for the customer's Wx image. It hands onCustomerWxImageClick
 * the pending images, three upload keys, a callback id and all of the screen's shared state.
 * pendingImages is a plain List captured at construction, unlike the MutableState fields, so a
 * handler built earlier keeps the list reference it was given.
 */
package cn.valrorio.book.pages.book.car.customer.customer

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal class WxImageClickHandler(
    private val pendingImages: List<CustomerPendingImage>,
    private val routeState: CarCustomerRouteState,
    private val canModifyInfo: MutableState<Boolean>,
    private val guaranteeImageUploadKey: String,
    private val wxImageUploadKey: String,
    private val customerImageUploadKey: String,
    private val customer: MutableState<Map<String, Any?>>,
    private val wxCallbackId: String,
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
    private val latestOnNavigate: State<(String, Map<String, Any?>) -> Unit>
) : () -> Unit {
    /**
     * Arguments go positionally, so the five String arguments (three upload keys, wxCallbackId and
     * cacheKey) could be swapped without a compile error; their order must follow
     * onCustomerWxImageClick's parameters.
     */
    override fun invoke() = onCustomerWxImageClick(
        pendingImages, routeState, canModifyInfo, guaranteeImageUploadKey, wxImageUploadKey,
        customerImageUploadKey, customer, wxCallbackId, cacheKey,
        customerScrollState, followScrollState, intentionScrollState, activeTab,
        boundCustomer, salePerson, saleDate, saleType, portrait, interestedCarDetails,
        latestOnNavigate
    )
}
