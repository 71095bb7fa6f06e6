/*
 * Stateless singleton callback that just calls openCustomerLevelTip, capturing nothing.
 */
package cn.valrorio.book.pages.book.car.customer.customer

internal object OpenCustomerLevelTip : () -> Unit {
  override fun invoke() = openCustomerLevelTip()
}
