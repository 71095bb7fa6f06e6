/*
 * Shows the commercial picker when allowEdit permits, first hiding the keyboard and clearing the
 * compulsory flag so this handler leaves only the commercial one set.
 */
package cn.valrorio.book.pages.book.car.procedure

import androidx.compose.runtime.MutableState
import cn.valrorio.common.utils.Uni

internal class OpenCommercialPicker(
  private val canEdit: Boolean,
  private val routeState: ProcedureRouteState,
  private val showCompulsoryPicker: MutableState<Boolean>,
  private val showCommercialPicker: MutableState<Boolean>,
) : () -> Unit {
  override fun invoke() {
    if (!allowEdit(
        editable = canEdit,
        routeState = routeState,
      )
    ) return
    Uni.hideKeyboard()
    showCompulsoryPicker.value = false
    showCommercialPicker.value = true
  }
}
