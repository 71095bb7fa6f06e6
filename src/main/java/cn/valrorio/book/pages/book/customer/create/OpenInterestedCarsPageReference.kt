/*
 * Bundles an interested-cars callback id, the target type, target id and target car id fields, the
 * customer and book holders, and the shared navigation state into a no-argument callback that
 * calls openInterestedCarsPage. The argument order follows the constructor exactly and must stay
 * in step with that function's parameters.
 */
package cn.valrorio.book.pages.book.customer.create

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.common.models.BillDetail

internal class OpenInterestedCarsPageReference(
    private val interestedCarsCallbackId: String,
    private val formTargetType: MutableState<String>,
    private val formTargetId: MutableState<Long>,
    private val customer: MutableState<Map<String, Any?>?>,
    private val bookId: MutableState<Long>,
    private val formInterestedCars: MutableState<List<Map<String, Any?>>>,
    private val formTargetCarId: MutableState<Long>,
    private val childNavigationPending: MutableState<Boolean>,
    private val skipReloadOnNextResume: MutableState<Boolean>,
    private val pageStateKey: String,
    private val buyFormScrollState: ScrollState,
    private val isCreate: MutableState<Boolean>,
    private val delList: MutableState<List<Map<String, Any?>>>,
    private val failList: MutableState<List<Map<String, Any?>>>,
    private val currentTab: MutableIntState,
    private val buyFormExpanded: MutableState<Boolean>,
    private val formSellBill: MutableState<BillDetail?>,
    private val latestOnNavigate: State<(String, Map<String, Any?>) -> Unit>
) : Function0<Unit> {
    /**
     * bookId, formTargetId and formTargetCarId are all MutableState<Long>, and delList and
     * failList share one list type. The compiler would accept any of these passed in another's
     * slot, so keep their positions unchanged when editing this list.
     */
    override fun invoke() {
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
            latestOnNavigate
        )
    }
}
