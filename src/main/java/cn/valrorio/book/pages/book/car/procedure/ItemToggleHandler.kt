/*
 * Flips the selected flag of the item at a tapped index by passing ToggleSelected to updateItem.
 */
package cn.valrorio.book.pages.book.car.procedure

import androidx.compose.runtime.MutableState
import cn.valrorio.common.utils.Uni

internal class ItemToggleHandler(
  private val canEdit: Boolean,
  private val routeState: ProcedureRouteState,
  private val items: MutableState<List<ProcedureMatItem>>,
) : (Int) -> Unit {
  override fun invoke(index: Int) {
    // Runs before the allowEdit check, so the keyboard hides even when editing is refused.
    Uni.hideKeyboard()
    if (!allowEdit(
        editable = canEdit,
        routeState = routeState,
      )
    ) return
    updateItem(items, index, ToggleSelected)
  }
}
