/*
 * Shows one row of a record-creation form where the user picks a birthday and whether it is lunar
 * or solar. Tapping the row opens a cascading year/month/day picker through a
 * LabelPickerController; the controller is either passed in by the caller or created locally.
 * Confirming the picker turns the chosen label into "YYYY-MM-DD" text, and tapping the type toggle
 * flips the type between 1 (lunar, 农历) and 0 (solar, 阳历). Both paths go through applyChange, which
 * updates local state, writes into the given doc and reports a fresh RecordBirthdayDoc to
 * onDocChange.
 */
package cn.valrorio.book.pages.book.manage.contacts.record.create.components.Birthday

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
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
import cn.valrorio.common.models.RecordBirthdayDoc
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.utils.Uni

import java.util.Calendar

@Composable
fun RecordCreateBirthday(
    bookId: Long = 0L,
    doc: RecordBirthdayDoc = RecordBirthdayDoc(),
    pickerController: LabelPickerController? = null,
    onDocChange: (RecordBirthdayDoc) -> Unit = {},
) {
    val focusManager = LocalFocusManager.current
    val localController = remember { LabelPickerController() }
    val controller = pickerController ?: localController
    val interactionSource = remember { MutableInteractionSource() }

    val dividerColor = colorResource(R.color.color_DCDCDC)
    val textPrimary = colorResource(R.color.color_000000)
    val textHolder = colorResource(R.color.color_000000)
    val textPlaceholder = colorResource(R.color.color_8B8B8B)
    val iconColor = colorResource(R.color.color_606060)

    // Keying remember on doc resets both states when a different doc is passed in, so the row
    // never keeps values from the previous doc.
    val birthdayState = remember(doc) { mutableStateOf(doc.birthday) }
    val typeState = remember(doc) { mutableStateOf(doc.birthdayType) }

    // Both parameters default to the current state, so each caller passes only the field it
    // changes. The change is applied in three places: the Compose state (for redraw), the passed
    // doc object (mutated in place), and a new RecordBirthdayDoc sent to onDocChange.
    fun applyChange(nextBirthday: String = birthdayState.value, nextType: Int = typeState.value) {
        birthdayState.value = nextBirthday
        typeState.value = nextType
        doc.birthday = nextBirthday
        doc.birthdayType = nextType
        onDocChange(RecordBirthdayDoc(nextBirthday, nextType))
    }

    fun hideKeyboard() {
        // Clearing Compose focus and calling Uni.hideKeyboard makes sure no text field keeps the
        // keyboard open over the picker.
        focusManager.clearFocus()
        Uni.hideKeyboard()
    }

    LaunchedEffect(key1 = doc) {
        birthdayState.value = doc.birthday
        typeState.value = doc.birthdayType
    }

    Column {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(55.dp)
                .drawBehind {
                    val strokeWidth = 0.5.dp.toPx()
                    // The line sits half a stroke above the bottom edge so the whole 0.5dp stroke
                    // stays inside the row's bounds.
                    val y = size.height - strokeWidth / 2f
                    drawLine(
                        color = dividerColor,
                        start = Offset(0f, y),
                        end = Offset(size.width, y),
                        strokeWidth = strokeWidth
                    )
                }
                .clickable(
                    interactionSource = interactionSource,
                    indication = null
                ) {
                    hideKeyboard()
                    // The picker always opens at today, not at the stored birthday. The values are
                    // column indices. Year index 1 is the current year, because the year list
                    // starts at next year. Calendar.MONTH is already 0-based, and the day is
                    // shifted to 0-based. For example, March 15 gives [1, 2, 14].
                    val today = Calendar.getInstance()
                    val defaultMonthIndex = today.get(Calendar.MONTH)
                    val defaultDayIndex = today.get(Calendar.DAY_OF_MONTH) - 1
                    controller.open(
                        LabelPickerOptions(
                            data = buildBirthdayPickerItems(),
                            value = listOf(1, defaultMonthIndex, defaultDayIndex),
                            onConfirm = { result ->
                                applyChange(nextBirthday = toBirthdayText(result))
                            }
                        )
                    )
                },
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "真实生日",
                color = textPrimary,
                fontSize = getDisplayService().getFontSize(15f).sp
            )
            Spacer(modifier = Modifier.weight(1f))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Row(
                    modifier = Modifier
                        .padding(end = 15.dp)
                        .clickable(
                            interactionSource = interactionSource,
                            indication = null
                        ) {
                            // Flips 0 to 1 and 1 to 0; any other stored type value becomes 1.
                            applyChange(nextType = if (typeState.value == 0) 1 else 0)
                        },
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    BirthdayTypeOption(
                        text = "农历",
                        selected = typeState.value == 1,
                        textColor = textHolder
                    )
                    BirthdayTypeOption(
                        text = "阳历",
                        selected = typeState.value == 0,
                        textColor = textHolder
                    )
                }
                Row(
                    modifier = Modifier.width(120.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // A blank birthday shows the grey "未选择" placeholder in normal weight; a set
                    // birthday is shown bold in the darker colour.
                    val hasBirthday = birthdayState.value.isNotBlank()
                    Text(
                        text = if (hasBirthday) birthdayState.value else "未选择",
                        modifier = Modifier
                            .weight(1f)
                            .padding(end = 5.dp),
                        color = if (hasBirthday) textHolder else textPlaceholder,
                        fontSize = getDisplayService().getFontSize(15f).sp,
                        fontWeight = if (hasBirthday) FontWeight.Bold else FontWeight.Normal,
                        textAlign = TextAlign.End,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                    Icon(
                        symbol = "\ueab5",
                        iconSize = 11f,
                        iconColor = iconColor
                    )
                }
            }
        }
        // When the caller supplies a controller, this composable renders no picker for it.
        if (pickerController == null) {
            LabelPicker(localController)
        }
    }
}

/**
 * Draws one type label followed by a 15dp image, toggle_check when selected and toggle_bg
 * otherwise; the image itself has no click handling.
 */
@Composable
private fun BirthdayTypeOption(
    text: String,
    selected: Boolean,
    textColor: Color
) {
    Row(
        modifier = Modifier.padding(end = 15.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = text,
            modifier = Modifier.padding(end = 7.5.dp),
            color = textColor,
            fontSize = getDisplayService().getFontSize(15f).sp,
            fontWeight = FontWeight.Bold
        )
        Image(
            modifier = Modifier.size(15.dp),
            painter = painterResource(
                id = if (selected) R.drawable.toggle_check else R.drawable.toggle_bg
            ),
            contentDescription = null
        )
    }
}

/**
 * Builds the three-level tree the picker cascades through: years from next year down to 1900, then
 * months 1–12 per year, then that month's day count. Labels and values are unpadded numbers, so in
 * 2025 the first year is "2026", there are 127 years, and February 2024 has 29 days.
 */
private fun buildBirthdayPickerItems(): List<PickerItem> {
    val currentYear = Calendar.getInstance().get(Calendar.YEAR)
    return (currentYear + 1 downTo 1900).map { year ->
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
                            value = day.toString()
                        )
                    }
                )
            }
        )
    }
}

/**
 * Expects month as 1–12. Any value outside 2, 4, 6, 9 and 11, including out-of-range numbers, gets
 * 31.
 */
private fun daysInMonth(year: Int, month: Int): Int {
    return when (month) {
        // February gets 29 days in Gregorian leap years; for example, 2024 and 2000 get 29 while
        // 1900 gets 28.
        2 -> if ((year % 4 == 0 && year % 100 != 0) || year % 400 == 0) 29 else 28
        4, 6, 9, 11 -> 30
        else -> 31
    }
}

private fun toBirthdayText(result: PickerResult): String {
    // The picker result label is split on "-", one part per level.
    val parts = result.label.split("-")
    // If there are fewer than three parts or the month part is blank, only the year text is kept
    // (for example "1990"); otherwise month and day are zero-padded, so "1990-3-7" becomes
    // "1990-03-07". Any parts after the third are dropped.
    return if (parts.size < 3 || parts.getOrNull(1).isNullOrBlank()) {
        parts.firstOrNull().orEmpty()
    } else {
        "${parts[0]}-${parts[1].pad2()}-${parts[2].pad2()}"
    }
}

/**
 * Numbers below 10 get a leading zero ("7" becomes "07", "12" stays "12"); text that does not
 * parse as an integer is returned unchanged.
 */
private fun String.pad2(): String = toIntOrNull()?.let { value ->
    if (value < 10) "0$value" else value.toString()
} ?: this
