/*
 * Stateless item transform that returns a copy with selected inverted.
 */
package cn.valrorio.book.pages.book.car.procedure

internal object ToggleSelected : (ProcedureMatItem) -> ProcedureMatItem {
  override fun invoke(current: ProcedureMatItem): ProcedureMatItem = current.copy(selected = !current.selected)
}
