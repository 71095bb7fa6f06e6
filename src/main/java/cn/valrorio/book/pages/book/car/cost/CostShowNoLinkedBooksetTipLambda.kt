/*
 * Packages a title, an enabled flag, a message, a scroll state and many page state holders into a
 * one-argument callback that hands all of them, plus its argument, to
 * bookCarCostPageShowNoLinkedBooksetTipLambda195. Plain values are fixed when the object is built.
 * State holders are passed as references, so their values are read only when the delegate runs.
 */
package cn.valrorio.book.pages.book.car.cost

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.common.utils.UniShowModalResult

/** showNoLinkedBooksetTip 弹窗结果回调 */
class CostShowNoLinkedBooksetTipLambda(
    val title: String,
    val enabled: Boolean,
    val tipShown: MutableState<Any?>,
    val message: String,
    val scrollState: ScrollState,
    val bookIdState: MutableState<Any?>,
    val billIdState: MutableState<Any?>,
    val itemsState: MutableState<Any?>,
    val amountState: MutableState<Any?>,
    val dialogState: MutableState<Any?>,
    val selectedState: MutableState<Any?>,
    val loadingState: MutableState<Any?>,
    val indexState: MutableIntState,
    val nameState: MutableState<Any?>,
    val codeState: MutableState<Any?>,
    val remarkState: MutableState<Any?>,
    val dateState: MutableState<Any?>,
    val statusState: MutableState<Any?>,
    val typeState: MutableState<Any?>,
    val flowState: MutableState<Any?>,
    val subjectState: MutableState<Any?>,
    val balanceState: MutableState<Any?>,
    val showState: MutableState<Any?>,
    val errorState: MutableState<Any?>,
    val optionsState: State<Any?>
) : Function1<Any?, Any?> {
    /**
     * Fields go to the delegate in constructor order, with the result last. The result is cast to
     * UniShowModalResult, so a null or other type throws instead of being forwarded.
     */
    override operator fun invoke(result: Any?): Any? = bookCarCostPageShowNoLinkedBooksetTipLambda195(title, enabled, tipShown, message, scrollState, bookIdState, billIdState, itemsState, amountState, dialogState, selectedState, loadingState, indexState, nameState, codeState, remarkState, dateState, statusState, typeState, flowState, subjectState, balanceState, showState, errorState, optionsState, result as UniShowModalResult)
}
