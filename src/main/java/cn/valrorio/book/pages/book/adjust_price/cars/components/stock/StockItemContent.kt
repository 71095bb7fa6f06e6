/*
 * Renders one row of the stock bill list as a selectable item. In read-only mode a click opens the
 * bill's details through the latest navigate callback. Otherwise a click toggles the bill in the
 * shared selectedIds and billList states and reports the change through the latest onChange
 * callback. The callbacks are read through State, so a click uses whichever lambdas are current at
 * that moment.
 */
package cn.valrorio.book.pages.book.adjust_price.cars.components.stock

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import cn.valrorio.common.models.Bill

private class StockItemContent(
  private val items: List<Bill>,
  private val readOnly: Boolean,
  private val latestOnNavigate: State<(String, Map<String, Any>) -> Unit>,
  private val latestOnChange: State<(List<Any>) -> Unit>,
  private val selectedIds: MutableState<List<Long>>,
  private val billList: MutableState<List<Bill>>,
) : @Composable LazyItemScope.(Int) -> Unit {
  @Composable
  override fun invoke(scope: LazyItemScope, index: Int) {
    val bill = items[index]
    // Read-only rows never show as selected, even when their id is in selectedIds.
    val selected = !readOnly && selectedIds.value.contains(bill.billId)
    StockSelectableItem(
      bill = bill,
      index = index,
      selected = selected,
      selectable = !readOnly,
      onClick = {
        if (readOnly) {
          openBillDetails(latestOnNavigate, bill)
        } else {
          toggleBill(
            selectedIds,
            billList,
            latestOnChange,
            bill,
          )
        }
      },
    )
  }
}
