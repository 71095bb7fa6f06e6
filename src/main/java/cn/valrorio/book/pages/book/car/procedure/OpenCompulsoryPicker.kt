/*
 * Shows the compulsory picker when allowEdit permits, first hiding the keyboard and clearing the
 * commercial flag so this handler leaves only the compulsory one set.
 */
package cn.valrorio.book.pages.book.car.procedure

import androidx.compose.runtime.MutableState
import cn.valrorio.common.utils.Uni

internal class OpenCompulsoryPicker(
  private val canEdit: Boolean,
  private val routeState: ProcedureRouteState,
  private val showCommercialPicker: MutableState<Boolean>,
  private val showCompulsoryPicker: MutableState<Boolean>,
) : () -> Unit {
  override fun invoke() {
    if (!allowEdit(
        editable = canEdit,
        routeState = routeState,
      )
    ) return
    Uni.hideKeyboard()
    showCommercialPicker.value = false
    showCompulsoryPicker.value = true
  }
}
