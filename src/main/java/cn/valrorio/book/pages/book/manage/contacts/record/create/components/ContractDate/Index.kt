/*
 * Renders the contract-date row of the record creation form: a label and two tappable boxes for
 * the start and end date, each opening a year/month/day picker. The composable keeps local copies
 * of both dates, keyed to the incoming doc. Each picked date and the default date go through one
 * helper that updates that state, writes into the doc and emits a fresh doc to the caller. A pick
 * that would put the start after the end moves the other bound instead. Without a passed
 * controller, the composable creates and renders its own picker.
 */
package cn.valrorio.book.pages.book.manage.contacts.record.create.components.ContractDate

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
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
import cn.valrorio.common.models.RecordContractDateDoc
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.utils.DateUtils
import cn.valrorio.common.utils.Uni

import java.time.LocalDate
import java.util.Calendar
import java.util.Date

/**
 * Dash placeholder texts count as no date, so isSameOrAfter returns false for them.
 */
private val invalidDateTexts = setOf("----/--/--", "----/--")
/**
 * Keys passed to openDatePicker; any value other than DATE_FIELD_START is handled as the end
 * field.
 */
private const val DATE_FIELD_START = "start"
private const val DATE_FIELD_END = "end"

@Composable
fun RecordCreateContractDate(
  bookId: Long = 0L, //账本ID
  doc: RecordContractDateDoc = RecordContractDateDoc(),
  pickerController: LabelPickerController? = null,
  onDocChange: (RecordContractDateDoc) -> Unit = {}
) {
  val focusManager = LocalFocusManager.current
  // Only shown, through the LabelPicker at the bottom of the column, when pickerController is
  // null.
  val fallbackController = remember { LabelPickerController() }
  val activeController = pickerController ?: fallbackController
  val unClick = remember { MutableInteractionSource() }

  val colorDCDCDC = colorResource(R.color.color_DCDCDC)
  val color000000 = colorResource(R.color.color_000000)
  val color606060 = colorResource(R.color.color_606060)
  val color8B8B8B = colorResource(R.color.color_8B8B8B)
  val colorFFFFFF = colorResource(R.color.color_FFFFFF)

  // Keyed on doc, so a different doc instance resets both fields; the LaunchedEffect below also
  // re-syncs them.
  var curBeginDate by remember(doc) { mutableStateOf(doc.contractStart) }
  var curEndDate by remember(doc) { mutableStateOf(doc.contractEnd) }

  // Updates local state, mutates the passed doc in place, then hands the caller a new doc with the
  // same values. Omitted arguments keep the current value.
  fun notifyChange(begin: String = curBeginDate, end: String = curEndDate) {
    curBeginDate = begin
    curEndDate = end
    doc.contractStart = begin
    doc.contractEnd = end
    onDocChange(RecordContractDateDoc(begin, end))
  }

  fun openDatePicker(field: String) {
    hideKeyboard(focusManager)
    // Initial picker indices: the year list starts 50 years ahead and descends, so index 50 is the
    // current year; Calendar.MONTH is already zero-based, and the day is shifted down by one to
    // become an index.
    val now = Calendar.getInstance()
    activeController.open(
      LabelPickerOptions(
        data = buildContractDatePickerItems(yearOffset = 50),
        value = listOf(50, now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH) - 1),
        onConfirm = { result ->
          val selectedDate = result.toDateText()
          when (field) {
            // A start equal to or before the end only replaces the start, as does any pick when
            // the end is blank or unparseable. A start strictly after the end also replaces the
            // end with the end value DateUtils.getMonthSEDate gives for the picked date.
            DATE_FIELD_START -> {
              if (selectedDate == curEndDate || !isSameOrAfter(selectedDate, curEndDate)) {
                notifyChange(begin = selectedDate)
              } else {
                notifyChange(
                  begin = selectedDate,
                  end = DateUtils.getMonthSEDate(selectedDate).end,
                )
              }
            }

            else -> {
              // An end on or after the start only replaces the end. Otherwise the start becomes
              // the start value from DateUtils.getMonthSEDate for the picked date. This includes a
              // blank or unparseable start, because isSameOrAfter returns false then.
              if (isSameOrAfter(selectedDate, curBeginDate)) {
                notifyChange(end = selectedDate)
              } else {
                notifyChange(
                  begin = DateUtils.getMonthSEDate(selectedDate).start,
                  end = selectedDate,
                )
              }
            }
          }
        }
      )
    )
  }

  // Re-syncs local state whenever doc changes and fills a blank start with today's date for both
  // fields. The doc this emits has a non-blank start, so running again on it does not apply the
  // default a second time.
  LaunchedEffect(doc) {
    curBeginDate = doc.contractStart
    curEndDate = doc.contractEnd
    if (curBeginDate.isBlank()) {
      val defaultDate = DateUtils.formatDate(Date())
      notifyChange(begin = defaultDate, end = defaultDate)
    }
  }

  Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
    Row(
      modifier = Modifier
        .fillMaxWidth()
        .height(55.dp)
        .drawBehind {
          // The half-stroke offset keeps each hairline fully inside the row: at 2 px per dp the
          // stroke is 1 px and the lines sit at y = 0.5 and height − 0.5.
          val strokeWidth = 0.5.dp.toPx()
          val lineOffset = strokeWidth / 2
          drawLine(
            color = colorDCDCDC,
            start = Offset(0f, lineOffset),
            end = Offset(size.width, lineOffset),
            strokeWidth = strokeWidth,
          )
          drawLine(
            color = colorDCDCDC,
            start = Offset(0f, size.height - lineOffset),
            end = Offset(size.width, size.height - lineOffset),
            strokeWidth = strokeWidth,
          )
        }
        .clickable(unClick, null) {
          // Tapping the row outside the boxes only dismisses the keyboard; the null indication
          // passed above draws no ripple.
          hideKeyboard(focusManager)
        },
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.CenterVertically
    ) {
      Text(
        text = "劳动合同日期",
        color = color000000,
        fontSize = getDisplayService().getFontSize(15f).sp,
      )
      Row(
        modifier = Modifier
          .padding(start = 15.dp)
          .weight(1f),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
      ) {
        ContractDateBox(
          value = curBeginDate,
          textColor = color000000,
          placeholderColor = color8B8B8B,
          iconColor = color606060,
          borderColor = colorDCDCDC,
          inputBg = colorFFFFFF,
          modifier = Modifier.weight(1f),
          onClick = { openDatePicker(DATE_FIELD_START) },
        )
        Text(
          modifier = Modifier.padding(horizontal = 2.5.dp),
          text = "-",
          color = color000000,
          fontSize = getDisplayService().getFontSize(13f).sp
        )
        ContractDateBox(
          value = curEndDate,
          textColor = color000000,
          placeholderColor = color8B8B8B,
          iconColor = color606060,
          borderColor = colorDCDCDC,
          inputBg = colorFFFFFF,
          modifier = Modifier.weight(1f),
          onClick = { openDatePicker(DATE_FIELD_END) },
        )
      }
    }
    // With an external controller, this composable renders no picker of its own.
    if (pickerController == null) {
      LabelPicker(controller = fallbackController)
    }
  }
}

/**
 * Clears Compose focus and also calls Uni.hideKeyboard, both before a picker opens and when the
 * row is tapped.
 */
private fun hideKeyboard(focusManager: FocusManager) {
  focusManager.clearFocus()
  Uni.hideKeyboard()
}

@Composable
private fun ContractDateBox(
  value: String,
  textColor: Color,
  placeholderColor: Color,
  iconColor: Color,
  borderColor: Color,
  inputBg: Color,
  onClick: () -> Unit,
  modifier: Modifier = Modifier,
) {
  Row(
    modifier = modifier
      .height(32.5.dp)
      .background(inputBg, RoundedCornerShape(4.dp))
      .border(0.5.dp, borderColor, RoundedCornerShape(4.dp))
      .clickable(onClick = onClick)
      .padding(horizontal = 5.dp),
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Box(
      modifier = Modifier.weight(1f),
      contentAlignment = Alignment.Center,
    ) {
      // A blank value shows the placeholder in the lighter colour at normal weight; a set value is
      // bold.
      val isPlaceholder = value.isBlank()
      Text(
        text = if (isPlaceholder) "未选择" else value,
        color = if (isPlaceholder) placeholderColor else textColor,
        fontSize = getDisplayService().getFontSize(13f).sp,
        fontWeight = if (isPlaceholder) FontWeight.Normal else FontWeight.Bold,
        textAlign = TextAlign.Center,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
      )
    }
    Icon(symbol = "\uEAB5", iconSize = 11f, iconColor = iconColor)
  }
}

/**
 * Builds the picker tree year → month → day, with years descending from the current year plus
 * yearOffset down to 1999 inclusive. With offset 50, the list begins with 50 future years before
 * the current one, which matches index 50 in openDatePicker.
 */
private fun buildContractDatePickerItems(yearOffset: Int): List<PickerItem> {
  val calendar = Calendar.getInstance()
  val startYear = calendar.get(Calendar.YEAR) + yearOffset
  return startYear.downTo(1999).map { year ->
    PickerItem(year.toString(), year.toString(), children = (1..12).map { month ->
      PickerItem(month.toString(), month.toString(), children = (1..daysInMonth(year, month)).map { day ->
        PickerItem(day.toString(), day.toString())
      })
    })
  }
}

private fun daysInMonth(year: Int, month: Int): Int {
  return when (month) {
    // February gets 29 days for any year divisible by 4 and 28 otherwise.
    2 -> if (year % 4 == 0) 29 else 28
    4, 6, 9, 11 -> 30
    else -> 31
  }
}

/**
 * Turns the picker label into a zero-padded dash date: a three-part label whose later parts are 3
 * and 5 becomes year-03-05. With fewer than three parts or a blank month part, only the first part
 * is returned.
 */
private fun PickerResult.toDateText(): String {
  val segments = label.split("-")
  return if (segments.size >= 3 && !segments.getOrNull(1).isNullOrBlank()) {
    "${segments[0]}-${segments[1].pad2()}-${segments[2].pad2()}"
  } else {
    segments.firstOrNull().orEmpty()
  }
}

private fun String.pad2(): String {
  // Non-numeric text is returned unchanged.
  val number = toIntOrNull() ?: return this
  return if (number < 10) "0$number" else "$number"
}

/**
 * True when source is the same day as target or later; false when either is blank, a dash
 * placeholder, or text that LocalDate.parse cannot read as an ISO yyyy-MM-dd date.
 */
private fun isSameOrAfter(source: String, target: String): Boolean {
  if (source.isBlank() || target.isBlank() || source in invalidDateTexts || target in invalidDateTexts) return false
  val sourceDate = source.toLocalDateOrNull() ?: return false
  val targetDate = target.toLocalDateOrNull() ?: return false
  return !sourceDate.isBefore(targetDate)
}

/**
 * runCatching turns any parse exception into null instead of letting it propagate.
 */
private fun String.toLocalDateOrNull(): LocalDate? = runCatching { LocalDate.parse(this) }.getOrNull()
