/*
 * Applies a confirmed picker result to the item at a fixed index, storing the result's label as
 * its money through ApplyPickerResult.
 */
package cn.valrorio.book.pages.book.car.procedure

import androidx.compose.runtime.MutableState
import cn.valrorio.common.components.PickerResult

internal class PickerResultHandler(
  private val index: Int,
  private val items: MutableState<List<ProcedureMatItem>>,
) : (PickerResult) -> Unit {
  override fun invoke(result: PickerResult) {
    updateItem(items, index, ApplyPickerResult(result))
  }
}
