/*
 * Maps an item to a copy whose money holds the picker result's label, other fields unchanged.
 */
package cn.valrorio.book.pages.book.car.procedure

import cn.valrorio.common.components.PickerResult

internal class ApplyPickerResult(
  private val result: PickerResult,
) : (ProcedureMatItem) -> ProcedureMatItem {
  override fun invoke(current: ProcedureMatItem): ProcedureMatItem =
    current.copy(money = result.label)
}
