/*
 * Binds a pay-date callback, row index and visibility state into a no-argument function; each
 * invoke forwards them to openPayDatePicker.
 */
package cn.valrorio.book.pages.book.car.sale.components

import androidx.compose.runtime.MutableState

class SaleChildPersonSectionPayDatePicker(private val onPayDatePick: (index: Int, payDate: String) -> Boolean, private val index: Int, private val showPayDatePicker: MutableState<Boolean>) : () -> Unit {
  override fun invoke() =
    openPayDatePicker(onPayDatePick, index, showPayDatePicker)
}
