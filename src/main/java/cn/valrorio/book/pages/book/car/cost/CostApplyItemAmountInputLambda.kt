/*
 * Wraps one cost item's index and name and four MutableState holders as a one-argument callback
 * that forwards everything to bookCarCostPageApplyItemAmountInputLambda218.
 */
package cn.valrorio.book.pages.book.car.cost

import androidx.compose.runtime.MutableState
import cn.valrorio.common.models.CommonCostItem

/** applyItemAmountInput 中对单条费用明细的处理回调 */
class CostApplyItemAmountInputLambda(
    val index: Int,
    val itemName: String,
    val amountState: MutableState<Any?>,
    val inputState: MutableState<Any?>,
    val errorState: MutableState<Any?>,
    val itemsState: MutableState<Any?>
) : Function1<Any?, Any?> {
    /**
     * The argument is cast to CommonCostItem, so a null or differently typed argument throws
     * instead of reaching the delegate.
     */
    override operator fun invoke(amount: Any?): Any? = bookCarCostPageApplyItemAmountInputLambda218(index, itemName, amountState, inputState, errorState, itemsState, amount as CommonCostItem)
}
