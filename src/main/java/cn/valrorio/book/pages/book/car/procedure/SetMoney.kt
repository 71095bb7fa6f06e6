/*
 * Maps an item to a copy whose money is replaced by the given text.
 */
package cn.valrorio.book.pages.book.car.procedure

internal class SetMoney(
  private val money: String,
) : (ProcedureMatItem) -> ProcedureMatItem {
  override fun invoke(current: ProcedureMatItem): ProcedureMatItem =
    current.copy(money = money)
}
