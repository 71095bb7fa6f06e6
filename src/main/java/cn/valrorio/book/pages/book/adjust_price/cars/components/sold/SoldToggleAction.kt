/*
 * Wraps toggleBill as a no-argument callback for one bill. It captures the shared selection, bill
 * list and change-callback state that toggleBill needs.
 */
package cn.valrorio.book.pages.book.adjust_price.cars.components.sold

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.common.models.Bill

internal class SoldToggleAction(
  private val item: Bill,
  private val selectedIds: MutableState<List<Long>>,
  private val billList: MutableState<List<Bill>>,
  private val latestOnChange: State<(List<Any>) -> Unit>,
) : () -> Unit {
  override fun invoke() {
    toggleBill(selectedIds, billList, latestOnChange, item)
  }
}
