/*
 * Shows a tappable form row for a trailer type and lets the user change it through a label picker.
 * TrailerType keeps a local copy of the selected value, works out from three permission flags
 * whether editing is blocked, and passes a click handler to TrailerTypeContent, which draws the
 * label, the current value, the required marker and the sync hint. A click runs openPicker. When
 * editing is blocked it calls onPermissionDenied. Otherwise it opens the picker at the current
 * item, and on confirm it updates the local value, then onTrailerTypeChange, then onModified.
 */
package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.book.services.BillService
import cn.valrorio.common.components.Icon
import cn.valrorio.common.components.LabelPicker
import cn.valrorio.common.components.LabelPickerController
import cn.valrorio.common.components.LabelPickerOptions
import cn.valrorio.common.components.PickerItem
import cn.valrorio.common.constants.BillData
import cn.valrorio.common.services.displayService

/**
 * Defaults are read from billService each time this is called without them. With no
 * onTrailerTypeChange given, a confirmed choice is written straight into
 * billService.bill.trailerType.
 */
@Composable
fun TrailerType(
  billService: BillService = BillService.getInstance(),
  modifier: Modifier = Modifier,
  trailerType: String = billService.bill.trailerType,
  sync: Boolean = true,
  required: Boolean = false,
  canModifyBasicInfo: Boolean = billService.canModifyBasicInfo(),
  canModifyInfo: Boolean = billService.canModifyInfo(),
  overviewAuth: Boolean = billService.overviewAuth(),
  onTrailerTypeChange: (String) -> Unit = { billService.bill.trailerType = it },
  onModified: () -> Unit = {},
  onPermissionDenied: () -> Unit = { billService.showReadonlyTip() }
) {
  // Keyed on trailerType, so a different incoming value replaces this state with one that starts
  // at that value. Local confirms change it without waiting for the parent.
  val selectedTrailerType = remember(trailerType) { mutableStateOf(trailerType) }
  val pickerController = remember { LabelPickerController() }
  // Editing is allowed only when all three flags are true. For example, true, true and false makes
  // disabled true, so a tap only calls onPermissionDenied.
  val disabled = !(canModifyBasicInfo && canModifyInfo && overviewAuth)
  // Each item uses the option label as both of its fields. The list has no key, so it is built
  // once for as long as this composable stays in the composition.
  val pickerItems = remember { BillData.trailerType.map { PickerItem(it.label, it.label) } }
  // These State wrappers let the remembered click handler call whatever callbacks were passed most
  // recently, even though the handler is not rebuilt when a lambda changes.
  val latestOnTrailerTypeChange = rememberUpdatedState(onTrailerTypeChange)
  val latestOnModified = rememberUpdatedState(onModified)
  val latestOnPermissionDenied = rememberUpdatedState(onPermissionDenied)

  // Keep the local selection in step with the value passed in
  LaunchedEffect(trailerType) {
    selectedTrailerType.value = trailerType
  }

  TrailerTypeContent(
    modifier = modifier,
    trailerType = selectedTrailerType.value,
    sync = sync,
    required = required,
    onClick = remember(disabled, pickerItems, pickerController, latestOnPermissionDenied, selectedTrailerType, latestOnTrailerTypeChange, latestOnModified) {
      {
        // The handler is remembered with stable holders as keys, so in practice it is rebuilt when
        // disabled changes.
        openPicker(
          disabled = disabled,
          pickerItems = pickerItems,
          pickerController = pickerController,
          selectedTrailerType = selectedTrailerType,
          onTrailerTypeChange = latestOnTrailerTypeChange,
          onModified = latestOnModified,
          onPermissionDenied = latestOnPermissionDenied
        )
      }
    }
  )

  // LabelPicker is composed with the same controller that openPicker opens.
  LabelPicker(pickerController)
}

private fun openPicker(
  disabled: Boolean,
  pickerItems: List<PickerItem>,
  pickerController: LabelPickerController,
  selectedTrailerType: MutableState<String>,
  onTrailerTypeChange: State<(String) -> Unit>,
  onModified: State<() -> Unit>,
  onPermissionDenied: State<() -> Unit>
) {
  // A blocked tap never opens the picker. It only reports the denial.
  if (disabled) {
    onPermissionDenied.value()
    return
  }

  // The picker starts at the current label's index. A blank or unknown value gives -1, which falls
  // back to 0, the first item.
  val selectedIndex = pickerItems.indexOfFirst { it.label == selectedTrailerType.value }.takeIf { it >= 0 } ?: 0

  // On confirm, the first entry of value.value is taken, or value.label if that entry is blank. A
  // blank result or the already selected value is ignored, so picking the same item again fires no
  // callbacks.
  pickerController.open(
    LabelPickerOptions(
      data = pickerItems,
      value = listOf(selectedIndex),
      onConfirm = { value ->
        val newTrailerType = value.value.firstOrNull().orEmpty().ifBlank { value.label }
        if (newTrailerType.isNotBlank() && newTrailerType != selectedTrailerType.value) {
          // The local state is set before the callbacks, so the row shows the new value even if
          // the parent does not pass it back.
          selectedTrailerType.value = newTrailerType
          onTrailerTypeChange.value(newTrailerType)
          onModified.value()
        }
      }
    )
  )
}

@Composable
private fun TrailerTypeContent(
  modifier: Modifier,
  trailerType: String,
  sync: Boolean,
  required: Boolean,
  onClick: () -> Unit
) {
  val interactionSource = remember { MutableInteractionSource() }
  // The pressed state drives the background colour below, because the clickable draws no ripple.
  val isPressed = interactionSource.collectIsPressedWithQuickTapAsState()
  // The required marker shows only while nothing is chosen. When it shows, the sync hint is
  // hidden.
  val showRequired = trailerType.isBlank() && required
  val showSync = !showRequired && sync
  // A blank value shows placeholder text in grey with normal weight instead of a value.
  val triggerText = if (trailerType.isBlank()) "请选择" else trailerType

  Column(modifier = modifier.fillMaxWidth().background(colorResource(R.color.color_FFFFFF))) {
    // The whole box, including the sync hint, is the tap target. Its minimum height uses the same
    // displayService call as the inner row.
    Box(
      modifier = Modifier
        .fillMaxWidth()
        .heightIn(min = displayService.getFontSize(41f).dp)
        .background(if (isPressed.value) colorResource(R.color.color_pressed) else colorResource(R.color.color_FFFFFF))
        .clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
    ) {
      Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
          .fillMaxWidth()
          .heightIn(min = displayService.getFontSize(41f).dp)
          .padding(start = 15.dp, end = 13.dp)
      ) {
        Row(
          verticalAlignment = Alignment.CenterVertically,
          modifier = Modifier.heightIn(min = displayService.getFontSize(40f).dp)
        ) {
          Text(
            text = "挂车形式",
            color = colorResource(R.color.color_000000),
            fontSize = displayService.getFontSize(14f).sp,
            fontWeight = FontWeight.Normal,
            style = createFormCompactTextStyle
          )
          // The small marker image sits right after the label, lifted by its bottom padding.
          if (showRequired) {
            Image(
              painter = painterResource(R.drawable.required),
              contentDescription = null,
              contentScale = ContentScale.Fit,
              modifier = Modifier
                .padding(start = 3.dp, bottom = 6.dp)
                .size(7.dp)
            )
          }
        }

        // weight(1f) gives the value all the width left between the label and the icon. The value
        // is aligned to the end and cut to one line with an ellipsis.
        Text(
          text = triggerText,
          color = if (trailerType.isBlank()) colorResource(R.color.color_A9A9A9) else colorResource(R.color.color_000000),
          fontSize = displayService.getFontSize(16f).sp,
          fontWeight = if (trailerType.isBlank()) FontWeight.Normal else FontWeight.Bold,
          textAlign = TextAlign.End,
          maxLines = 1,
          overflow = TextOverflow.Ellipsis,
          style = createFormCompactTextStyle,
          modifier = Modifier.weight(1f)
        )
        Icon(
          symbol = "\ueac3",
          iconSize = 14f,
          iconColor = colorResource(R.color.color_8B8B8B),
          modifier = Modifier.padding(start = 5.dp)
        )
      }

      // The hint also depends on the shared BillService instance rather than the billService
      // parameter. It is hidden in sell car mode and is drawn over the row at its bottom start
      // corner.
      if (showSync && !BillService.getInstance().isSellCarMode()) {
        Text(
          text = "(同步店铺)",
          color = colorResource(R.color.color_C4C4C4),
          fontSize = displayService.getFontSize(10f).sp,
          fontWeight = FontWeight.Normal,
          style = createFormCompactTextStyle,
          modifier = Modifier
            .align(Alignment.BottomStart)
            .padding(start = 15.dp, bottom = 0.dp)
        )
      }
    }

    // A 0.5dp divider, inset 15dp on each side, closes the row.
    Row(
      modifier = Modifier
        .fillMaxWidth()
        .padding(start = 15.dp, end = 15.dp),
      verticalAlignment = Alignment.Top
    ) {
      Box(
        modifier = Modifier
          .weight(1f)
          .height(0.5.dp)
          .background(colorResource(R.color.color_F0F0F0))
      )
    }
  }
}
