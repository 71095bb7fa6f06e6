/*
 * Turns a brand callback id, the brand list holder and a set of page state into a no-argument
 * callback that forwards all of it to openCarBrandsPage. Apart from carBrandsCallbackId and
 * formCarBrands, the arguments are the holders NavigateToChildReference carries, in the same
 * order.
 */
package cn.valrorio.book.pages.book.customer.create

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.book.pages.book.customer.create.components.buy_car.CarBrandOption
import cn.valrorio.common.models.BillDetail

/**
 * Every field is captured once at construction. pageStateKey and carBrandsCallbackId stay fixed
 * for the instance's life, while the other fields are holders whose contents may change between
 * calls.
 */
internal class OpenCarBrandsPageReference(
    private val carBrandsCallbackId: String,
    private val formCarBrands: MutableState<List<CarBrandOption>>,
    private val childNavigationPending: MutableState<Boolean>,
    private val skipReloadOnNextResume: MutableState<Boolean>,
    private val pageStateKey: String,
    private val buyFormScrollState: ScrollState,
    private val customer: MutableState<Map<String, Any?>?>,
    private val formInterestedCars: MutableState<List<Map<String, Any?>>>,
    private val isCreate: MutableState<Boolean>,
    private val delList: MutableState<List<Map<String, Any?>>>,
    private val failList: MutableState<List<Map<String, Any?>>>,
    private val currentTab: MutableIntState,
    private val buyFormExpanded: MutableState<Boolean>,
    private val formSellBill: MutableState<BillDetail?>,
    private val latestOnNavigate: State<(String, Map<String, Any?>) -> Unit>
) : Function0<Unit> {
    /**
     * latestOnNavigate is forwarded as a State, so openCarBrandsPage gets whichever lambda it
     * holds when the callback fires.
     */
    override fun invoke() {
        openCarBrandsPage(
            carBrandsCallbackId,
            formCarBrands,
            childNavigationPending,
            skipReloadOnNextResume,
            pageStateKey,
            buyFormScrollState,
            customer,
            formInterestedCars,
            isCreate,
            delList,
            failList,
            currentTab,
            buyFormExpanded,
            formSellBill,
            latestOnNavigate
        )
    }
}
