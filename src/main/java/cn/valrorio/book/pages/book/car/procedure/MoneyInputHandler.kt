/*
 * Writes typed money text into the item at the given index by passing SetMoney to updateItem.
 */
package cn.valrorio.book.pages.book.car.procedure

import androidx.compose.runtime.MutableState

internal class MoneyInputHandler(
  private val items: MutableState<List<ProcedureMatItem>>,
) : (Int, String) -> Unit {
  override fun invoke(index: Int, money: String) {
    updateItem(items, index, SetMoney(money))
  }
}
