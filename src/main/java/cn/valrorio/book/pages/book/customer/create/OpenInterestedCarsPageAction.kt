/*
 * Binds the interested-cars callback ID, the page state key and the buy form's states, including
 * the target type, target ID and target car ID, into a no-argument callback. Invoking it calls
 * openInterestedCarsPage with all of them. Because each MutableState is shared by reference, any
 * value the callee sets on them is seen by the rest of the form.
 */
package cn.valrorio.book.pages.book.customer.create

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.models.BillDetail

/** 打开意向车辆页动作 */
private class OpenInterestedCarsPageAction(
    private val interestedCarsCallbackId: String,
    private val formTargetType: MutableState<String?>,
    private val formTargetId: MutableState<Long?>,
    private val customer: MutableState<Map<String, Any>>,
    private val bookId: MutableState<Long>,
    private val formInterestedCars: MutableState<List<Map<String, Any>>>,
    private val formTargetCarId: MutableState<Long?>,
    private val childNavigationPending: MutableState<Boolean>,
    private val skipReloadOnNextResume: MutableState<Boolean>,
    private val pageStateKey: String,
    private val buyFormScrollState: ScrollState,
    private val isCreate: MutableState<Boolean>,
    private val delList: MutableState<List<Map<String, Any>>>,
    private val failList: MutableState<List<Map<String, Any>>>,
    private val currentTab: MutableIntState,
    private val buyFormExpanded: MutableState<Boolean>,
    private val formSellBill: MutableState<BillDetail>,
    private val latestOnNavigate: androidx.compose.runtime.State<((String, Map<String, Any>) -> Unit)?>,
) : () -> Unit {
    override fun invoke() {
        // formTargetId and formTargetCarId are both MutableState<Long?>, and the two Boolean flags
        // share a type. This positional order must stay matched to openInterestedCarsPage, or
        // values land in the wrong slots without a compile error.
        openInterestedCarsPage(
            interestedCarsCallbackId,
            formTargetType,
            formTargetId,
            customer,
            bookId,
            formInterestedCars,
            formTargetCarId,
            childNavigationPending,
            skipReloadOnNextResume,
            pageStateKey,
            buyFormScrollState,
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
