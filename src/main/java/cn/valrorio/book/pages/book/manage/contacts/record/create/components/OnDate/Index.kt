/*
 * Renders one tappable row that shows an ISO-style date string, or today's date when the doc's
 * date is blank, and lets the user change it through a three-level year/month/day label picker.
 * The doc seeds a remembered state that drives the display. The launched effect pushes today's
 * date back out when the doc arrives blank. A picker confirm is turned into a padded date string
 * by toOnDateValue and passed to notify, which updates the state, writes into the given doc and
 * emits a new RecordOnDateDoc. Without a supplied controller the row uses its own fallback
 * controller and hosts its own LabelPicker.
 */
package cn.valrorio.book.pages.book.manage.contacts.record.create.components.OnDate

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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.geometry.Offset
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
import cn.valrorio.common.models.RecordOnDateDoc
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.Uni

import java.time.LocalDate

@Composable
fun RecordCreateOnDate(
    bookId: Long = 0,
    doc: RecordOnDateDoc = RecordOnDateDoc(),
    pickerController: LabelPickerController? = null,
    onDocChange: (RecordOnDateDoc) -> Unit = {},
) {
    val focusManager = LocalFocusManager.current
    val fallbackController = remember { LabelPickerController() }
    // The fallback is remembered on every composition, even when a controller is passed, so the
    // remember calls happen in the same order each time; it is used only when pickerController is
    // null.
    val currentController = pickerController ?: fallbackController
    val interactionSource = remember { MutableInteractionSource() }

    val dividerColor = colorResource(id = R.color.color_DCDCDC)
    val labelColor = colorResource(id = R.color.color_000000)
    val valueColor = colorResource(id = R.color.color_000000)
    val placeholderColor = colorResource(id = R.color.color_8B8B8B)
    val arrowColor = colorResource(id = R.color.color_606060)

    // Keyed on doc, so a new doc instance discards the previous local value. A blank date shows
    // today's LocalDate.toString form, yyyy-MM-dd.
    val onDateState = remember(doc) {
        mutableStateOf(doc.onDate.ifBlank { today() })
    }

    // A blank incoming date is not only displayed as today but also reported through notify, so
    // the caller's model receives the default. A non-blank date only resyncs the local state.
    LaunchedEffect(doc) {
        val nextOnDate = doc.onDate.ifBlank { today() }
        if (doc.onDate.isBlank()) {
            notify(doc, onDocChange, onDateState, nextOnDate)
        } else {
            onDateState.value = nextOnDate
        }
    }

    Column {
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .height(55.dp)
                    // bottom divider line
                    .drawBehind {
                        val strokeWidth = 0.5.dp.toPx()
                        val y = size.height - strokeWidth / 2
                        drawLine(
                            color = dividerColor,
                            start = Offset(0f, y),
                            end = Offset(size.width, y),
                            strokeWidth = strokeWidth,
                        )
                    }.clickable(
                        interactionSource = interactionSource,
                        indication = null,
                    ) {
                        // Focus and the keyboard are dismissed before the picker opens. The picker
                        // data is rebuilt on each tap, so the year range follows the current year.
                        hideKeyboard(focusManager)
                        val data = onDatePickerData()
                        currentController.open(
                            LabelPickerOptions(
                                data = data,
                                value = onDatePickerInitialIndexes(data, onDateState.value.ifBlank { today() }),
                                onConfirm = { result ->
                                    notify(doc, onDocChange, onDateState, result.toOnDateValue())
                                },
                            ),
                        )
                    },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "入职日期",
                fontSize = displayService.getFontSize(15f).sp,
                color = labelColor,
            )

            Spacer(modifier = Modifier.weight(1f))

            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = onDateState.value.ifBlank { "未选择" },
                    fontSize = displayService.getFontSize(15f).sp,
                    color = if (onDateState.value.isBlank()) placeholderColor else valueColor,
                    fontWeight = if (onDateState.value.isBlank()) FontWeight.Normal else FontWeight.Bold,
                    modifier = Modifier.padding(end = 5.dp),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                Icon(symbol = "\ueab5", iconSize = 11f, iconColor = arrowColor)
            }
        }

        // With an external controller, the LabelPicker it drives is expected to be rendered by
        // whoever owns that controller.
        if (pickerController == null) {
            LabelPicker(controller = fallbackController)
        }
    }
}

private fun today(): String = LocalDate.now().toString()

private fun notify(
    doc: RecordOnDateDoc,
    onDocChange: (RecordOnDateDoc) -> Unit,
    onDateState: MutableState<String>,
    nextOnDate: String,
) {
    val nextDoc = RecordOnDateDoc(nextOnDate)
    onDateState.value = nextOnDate
    // The captured doc is mutated as well as replaced, so later confirms and effects that still
    // hold this same instance see the new date.
    doc.onDate = nextOnDate
    onDocChange(nextDoc)
}

private fun hideKeyboard(focusManager: FocusManager) {
    // Clears Compose focus first, then asks Uni to hide the platform keyboard.
    focusManager.clearFocus()
    Uni.hideKeyboard()
}

private fun onDatePickerData(): List<PickerItem> {
    val currentYear = LocalDate.now().year
    // Years run from next year down to 1999, so index 0 is next year. All labels and values are
    // unpadded strings, for example month "3" and day "7".
    return (currentYear + 1 downTo 1999).map { year ->
        PickerItem(
            label = year.toString(),
            value = year.toString(),
            children = (1..12).map { month ->
                PickerItem(
                    label = month.toString(),
                    value = month.toString(),
                    children = (1..daysInMonth(year, month)).map { day ->
                        PickerItem(
                            label = day.toString(),
                            value = day.toString(),
                        )
                    },
                )
            },
        )
    }
}

private fun daysInMonth(year: Int, month: Int): Int =
    when (month) {
        // February has 29 days whenever year % 4 == 0, so 2000 gives 29 and 1999 gives 28.
        2 -> if (year % 4 == 0) 29 else 28
        4, 6, 9, 11 -> 30
        else -> 31
    }

private fun onDatePickerInitialIndexes(data: List<PickerItem>, onDate: String): List<Int> {
    // An unparsable string falls back to today instead of failing.
    val date =
        runCatching { LocalDate.parse(onDate) }
            .getOrDefault(LocalDate.now())
    // indexOfFirst returns -1 when nothing matches, and coerceAtLeast turns that into 0. A year
    // outside the list therefore selects the first entry, which is next year. With the current
    // year Y, a date in Y, March 7 maps to [1, 2, 6].
    val yearIndex = data.indexOfFirst { it.value == date.year.toString() }.coerceAtLeast(0)
    val monthItems = data.getOrNull(yearIndex)?.children.orEmpty()
    val monthIndex = monthItems.indexOfFirst { it.value == date.monthValue.toString() }.coerceAtLeast(0)
    val dayItems = monthItems.getOrNull(monthIndex)?.children.orEmpty()
    val dayIndex = dayItems.indexOfFirst { it.value == date.dayOfMonth.toString() }.coerceAtLeast(0)
    return listOf(yearIndex, monthIndex, dayIndex)
}

/**
 * Splits the result label on hyphens, expecting year-month-day labels. For example, "2024-3-7"
 * becomes "2024-03-07".
 */
private fun PickerResult.toOnDateValue(): String {
    val parts = label.split("-")
    // Building a full date needs at least three parts and a non-blank month; otherwise only the
    // first segment is returned, so "2024" stays "2024".
    if (parts.size >= 3 && parts.getOrNull(1)?.isNotBlank() == true) {
        val year = parts[0]
        val month = pad2(parts[1])
        val day = pad2(parts[2])
        return "$year-$month-$day"
    }
    return parts.firstOrNull().orEmpty()
}

private fun pad2(value: String): String {
    // Non-numeric text is returned unchanged. Numbers below 10 get a leading zero, so "7" becomes
    // "07", while "12" stays "12".
    val number = value.toIntOrNull() ?: return value
    return if (number < 10) {
        "0$number"
    } else {
        number.toString()
    }
}
