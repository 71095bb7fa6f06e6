/*
 * Renders a tappable off-date row that shows the stored date or a placeholder and, on tap, opens a
 * year/month/day picker. The shown value lives in offDateState, which is seeded from doc and
 * synced again whenever a new doc arrives. Opening the picker clears focus and the keyboard,
 * builds the date tree, and preselects the current value or today. Confirming formats the pick as
 * yyyy-MM-dd and pushes it to local state, the doc and the caller. Without a caller-supplied
 * controller, a remembered local one is used and its LabelPicker is drawn inside this column.
 */
package cn.valrorio.book.pages.book.manage.contacts.record.create.components.OffDate

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.common.components.Icon
import cn.valrorio.common.components.LabelPicker
import cn.valrorio.common.components.LabelPickerController
import cn.valrorio.common.components.LabelPickerOptions
import cn.valrorio.common.components.PickerItem
import cn.valrorio.common.components.PickerResult
import cn.valrorio.common.models.RecordOffDateDoc
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.utils.Uni

import java.time.LocalDate

@Composable
fun RecordCreateOffDate(
  bookId: Long = 0L,
  doc: RecordOffDateDoc = RecordOffDateDoc(),
  pickerController: LabelPickerController? = null,
  onDocChange: (doc: RecordOffDateDoc) -> Unit = {},
) {
  val focusManager = LocalFocusManager.current
  val localPickerController = remember { LabelPickerController() }
  val activePickerController = pickerController ?: localPickerController
  val interactionSource = remember { MutableInteractionSource() }
  val divider = colorResource(R.color.color_DCDCDC)
  val titleText = colorResource(R.color.color_000000)
  val value = colorResource(R.color.color_000000)
  val subTitleText = colorResource(R.color.color_8B8B8B)
  val rightSubtitleText = colorResource(R.color.color_606060)

  // Keyed on doc, so a new doc instance starts from its own offDate instead of keeping the
  // previous selection.
  val offDateState = remember(doc) { mutableStateOf(doc.offDate) }
  LaunchedEffect(doc) { offDateState.value = doc.offDate }

  // Updates three places in order: local state for display, the passed doc in place, and the
  // caller through a fresh RecordOffDateDoc carrying only offDate.
  fun handleChange(offDate: String) {
    offDateState.value = offDate
    doc.offDate = offDate
    onDocChange(RecordOffDateDoc(offDate = offDate))
  }

  fun openOffDatePicker() {
    hideKeyboard(focusManager)
    val items = buildOffDatePickerItems()
    // A blank value falls back to today only for preselection; nothing is stored until onConfirm
    // fires.
    activePickerController.open(
      LabelPickerOptions(
        data = items,
        value = offDatePickerIndexes(
          items,
          offDateState.value.ifBlank { todayText() }
        ),
        onConfirm = { result -> handleChange(result.toOffDateText()) }
      )
    )
  }

  Column {
    Row(
      verticalAlignment = Alignment.CenterVertically,
      modifier = Modifier
        .fillMaxWidth()
        .height(55.dp)
        .drawBehind { drawDivider(divider) }
        .clickable(interactionSource, indication = null) { openOffDatePicker() }
    ) {
      Text(
        text = "离职日期",
        color = titleText,
        fontSize = getDisplayService().getFontSize(15f).sp,
      )
      Spacer(Modifier.weight(1f))
      Row(verticalAlignment = Alignment.CenterVertically) {
        // Whitespace-only text also counts as empty and shows the placeholder in the subtitle
        // color at normal weight.
        val offDateEmpty = offDateState.value.isBlank()
        Text(
          text = offDateState.value.ifBlank { "未选择" },
          modifier = Modifier.padding(end = 5.dp),
          color = if (offDateEmpty) subTitleText else value,
          fontSize = getDisplayService().getFontSize(15f).sp,
          fontWeight = if (!offDateEmpty) FontWeight.Bold else FontWeight.Normal,
          overflow = TextOverflow.Ellipsis,
          maxLines = 1,
        )
        Icon(
          "\uEAB5",
          iconSize = 11f,
          iconColor = rightSubtitleText,
        )
      }
    }
    if (pickerController == null) {
      LabelPicker(localPickerController)
    }
  }
}

// Thin line along the bottom edge
private fun DrawScope.drawDivider(color: Color) {
  // Shifting the line up by half the stroke keeps the 0.5dp line fully inside the row, so the
  // bottom edge does not clip it.
  val strokeWidth = 0.5.dp.toPx()
  drawLine(
    color = color,
    start = Offset(0f, size.height - strokeWidth / 2),
    end = Offset(size.width, size.height - strokeWidth / 2),
    strokeWidth = strokeWidth
  )
}

private fun hideKeyboard(focusManager: FocusManager) {
  focusManager.clearFocus()
  Uni.hideKeyboard()
}

/**
 * Years run newest first, from next year down to 1999. With a current year of 2025, the list
 * starts at 2026 and holds 28 years of 12 months each.
 */
private fun buildOffDatePickerItems(): List<PickerItem> {
  val currentYear = LocalDate.now().year
  return (currentYear + 1 downTo 1999).map { year ->
    PickerItem(
      label = year.toString(),
      value = year.toString(),
      children = (1..12).map { month ->
        PickerItem(
          label = month.toString(),
          value = month.toString(),
          children = (1..daysInMonth(year, month)).map { day ->
            PickerItem(label = day.toString(), value = day.toString())
          }
        )
      }
    )
  }
}

private fun offDatePickerIndexes(data: List<PickerItem>, dateText: String): List<Int> {
  // Unparseable text falls back to today, and each missed lookup turns -1 into 0 so that level
  // selects its first entry. With years starting at 2026, "2023-03-15" gives [3, 2, 14].
  val date = runCatching { LocalDate.parse(dateText) }.getOrDefault(LocalDate.now())
  val yearIndex = data.indexOfFirst { it.value == date.year.toString() }.coerceAtLeast(0)
  val year = data.getOrNull(yearIndex)?.children.orEmpty()
  val monthIndex = year.indexOfFirst { it.value == date.monthValue.toString() }.coerceAtLeast(0)
  val month = year.getOrNull(monthIndex)?.children.orEmpty()
  val dayIndex = month.indexOfFirst { it.value == date.dayOfMonth.toString() }.coerceAtLeast(0)
  return listOf(yearIndex, monthIndex, dayIndex)
}

private fun daysInMonth(year: Int, month: Int): Int {
  return when (month) {
    // February gets 29 days whenever the year divides by 4, so 2024 gives 29 and 2023 gives 28.
    2 -> if (year % 4 == 0) 29 else 28
    4, 6, 9, 11 -> 30
    else -> 31
  }
}

// Turns a picked "y-m-d" label into "yyyy-MM-dd"
private fun PickerResult.toOffDateText(): String {
  val date = label.split("-")
  // A label such as "2024" has fewer than three parts, so only "2024" is returned.
  if (date.size < 3 || date.getOrNull(1).isNullOrBlank()) {
    return date.firstOrNull().orEmpty()
  }
  return "${date[0]}-${pad2(date[1])}-${pad2(date[2])}"
}

/**
 * Non-numeric input comes back unchanged, "7" becomes "07" and "12" stays "12".
 */
private fun pad2(value: String): String {
  val number = value.toIntOrNull() ?: return value
  return if (number < 10) "0$number" else number.toString()
}

private fun todayText(): String {
  // LocalDate.toString gives ISO yyyy-MM-dd, the same form that LocalDate.parse reads back in
  // offDatePickerIndexes.
  return LocalDate.now().toString()
}
