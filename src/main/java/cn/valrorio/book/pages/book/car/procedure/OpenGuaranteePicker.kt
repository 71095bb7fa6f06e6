/*
 * Opens a year-month date picker for one item when allowEdit permits, seeding it from that item's
 * money field. A confirmed choice goes to PickerResultHandler, which writes the result's label
 * back into the same index of items through updateItem.
 */
package cn.valrorio.book.pages.book.car.procedure

import androidx.compose.runtime.MutableState
import cn.valrorio.common.components.DatePickerController
import cn.valrorio.common.components.DatePickerMode
import cn.valrorio.common.components.DatePickerOptions
import cn.valrorio.common.components.DatePickerSortOrder
import cn.valrorio.common.components.DatePickerSpecialOption
import cn.valrorio.common.components.DatePickerSpecialPosition
import cn.valrorio.common.utils.Uni

internal class OpenGuaranteePicker(
  private val item: ProcedureMatItem,
  private val guaranteePickerController: DatePickerController,
  private val currentYear: Int,
  private val canEdit: Boolean,
  private val routeState: ProcedureRouteState,
  private val index: Int,
  private val items: MutableState<List<ProcedureMatItem>>,
) : () -> Unit {
  override fun invoke() {
    if (!allowEdit(
        editable = canEdit,
        routeState = routeState,
      )
    ) return
    Uni.hideKeyboard()
    // A blank money value starts the picker at January of currentYear. The range runs from
    // currentYear-01 to (currentYear+50)-12, which is 51 years, sorted descending. A fixed special
    // option is appended after the dates.
    guaranteePickerController.open(
      DatePickerOptions(
        mode = DatePickerMode.YEAR_MONTH,
        value = item.money.ifBlank {
          "$currentYear-01"
        },
        start = "$currentYear-01",
        end = "${currentYear + 50}-12",
        sortOrder = DatePickerSortOrder.DESC,
        specialOption = DatePickerSpecialOption(
          label = "终身质保",
          value = "终身质保",
          position = DatePickerSpecialPosition.APPEND,
        ),
        onConfirm = PickerResultHandler(
          index = index,
          items = items,
        ),
      ),
    )
  }
}
