/*
 * Packages the dependencies onSaveClick needs into a no-argument callable that passes them on when
 * invoked. isModifyBill, routeBillId, navigatingToChild and isLeavingPage are passed as holders,
 * so onSaveClick sees their values at call time.
 */
package cn.valrorio.book.pages.book.car.create

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.book.services.BillService
import kotlinx.coroutines.CoroutineScope

class SaveClickAction(
    private val billService: BillService,
    private val scope: CoroutineScope,
    private val isModifyBill: MutableState<Boolean>,
    private val tempRouteBillId: Long,
    private val routeBillId: MutableLongState,
    private val params: Map<String, Any?>,
    private val routeIsAssess: Boolean,
    private val navigatingToChild: MutableState<Boolean>,
    private val isLeavingPage: MutableState<Boolean>,
    private val latestOnBack: State<Function0<Unit>>,
    private val latestOnNavigate: State<Function2<String, Map<String, Any?>, Unit>>,
) : () -> Unit {
    override fun invoke() {
        // latestOnBack and latestOnNavigate are State wrappers, so onSaveClick receives the holder
        // and can read whichever back or navigate function is current.
        onSaveClick(
            billService,
            scope,
            isModifyBill,
            tempRouteBillId,
            routeBillId,
            params,
            routeIsAssess,
            navigatingToChild,
            isLeavingPage,
            latestOnBack,
            latestOnNavigate,
        )
    }
}
