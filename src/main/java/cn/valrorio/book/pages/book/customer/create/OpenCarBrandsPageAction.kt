/*
 * Holds the car-brand callback ID, the page state key and references to the buy form's states, and
 * on each invoke passes them all to openCarBrandsPage in a fixed order. The strings are fixed at
 * construction. Each State object is passed by reference, so the callee reads and writes the
 * values current at call time.
 */
package cn.valrorio.book.pages.book.customer.create

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.book.pages.book.customer.create.components.buy_car.CarBrandOption
import cn.valrorio.common.models.BillDetail

/** 打开车型选择页动作 */
private class OpenCarBrandsPageAction(
    private val carBrandsCallbackId: String,
    private val formCarBrands: MutableState<List<CarBrandOption>>,
    private val childNavigationPending: MutableState<Boolean>,
    private val skipReloadOnNextResume: MutableState<Boolean>,
    private val pageStateKey: String,
    private val buyFormScrollState: ScrollState,
    private val customer: MutableState<Map<String, Any>>,
    private val formInterestedCars: MutableState<List<Map<String, Any>>>,
    private val isCreate: MutableState<Boolean>,
    private val delList: MutableState<List<Map<String, Any>>>,
    private val failList: MutableState<List<Map<String, Any>>>,
    private val currentTab: MutableIntState,
    private val buyFormExpanded: MutableState<Boolean>,
    private val formSellBill: MutableState<BillDetail>,
    private val latestOnNavigate: androidx.compose.runtime.State<((String, Map<String, Any>) -> Unit)?>,
) : () -> Unit {
    override fun invoke() {
        // latestOnNavigate is passed as a State rather than its value, so reading it at call time
        // gives the handler last stored there, which may be null. delList and failList share one
        // type, as do the two Boolean flags, so keep this order matched.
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
            latestOnNavigate,
        )
    }
}
