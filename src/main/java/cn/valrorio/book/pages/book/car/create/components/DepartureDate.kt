/*
 * Renders a tappable row for the departure date of a bill, and a month picker that edits that
 * date. DepartureDate reads its defaults from the shared BillService bill, keeps a local copy of
 * the selected value, and passes the row a display value and a click handler. A tap opens the
 * picker only when all three permission flags allow it. A confirmed date is trimmed, checked
 * against the first licence date, and only then stored locally and reported through
 * onDepartureDateChange. resolveInitialDate turns the stored text into the picker's starting
 * year-month.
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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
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
import cn.valrorio.common.components.DatePickerSingle
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.Uni

import java.util.Calendar

/**
 * Each default argument is read from BillService when the composable is called, so a caller that
 * passes none of them works directly on the singleton's bill.
 */
@Composable
fun DepartureDate(
    billService: BillService = BillService.getInstance(),
    departureDate: String = billService.bill.departureDate,
    firstLicenceDate: String = billService.bill.firstLicenceDate,
    billType: String = billService.bill.billType,
    wholesaleFlag: Boolean = billService.bill.wholesaleFlag,
    canModifyBasicInfo: Boolean = billService.canModifyBasicInfo(),
    canModifyInfo: Boolean = billService.canModifyInfo(),
    overviewAuth: Boolean = billService.overviewAuth(),
    onDepartureDateChange: (String) -> Unit = { value ->
        if (billService.bill.departureDate != value) {
            // The bill is written and markModified is called only when the value actually differs,
            // so confirming the same date again does not flag the bill as changed.
            billService.bill.departureDate = value
            billService.markModified()
        }
    },
    onPermissionDenied: () -> Unit = {
        billService.showReadonlyTip()
    }
) {
    // Keyed on departureDate, so a new value from the caller replaces the local selection instead
    // of being hidden by an older pick.
    val selectedDepartureDate = remember(departureDate) { mutableStateOf(departureDate) }
    val showDatePicker = remember { mutableStateOf(false) }
    // The picker's confirm callback reads these two holders at call time, so it sees the latest
    // first licence date and change handler even if they changed while the picker was open.
    val firstLicenceDateState = androidx.compose.runtime.rememberUpdatedState(firstLicenceDate)
    val onDepartureDateChangeState = androidx.compose.runtime.rememberUpdatedState(onDepartureDateChange)

    val isNewCar = billType == "新车"
    val wholesaleTip = if (wholesaleFlag) "(批发必填项)" else ""
    // Any one missing right (basic info, info, or overview) makes the row read-only.
    val shouldDisableActions = !canModifyBasicInfo || !canModifyInfo || !overviewAuth

    // Copies the caller's date into local state again whenever that date changes, alongside the
    // keyed remember above.
    LaunchedEffect(departureDate) {
        selectedDepartureDate.value = departureDate
    }

    fun openDatePicker() {
        // A denied tap never opens the picker; it only calls onPermissionDenied, which by default
        // shows the read-only tip.
        if (shouldDisableActions) {
            onPermissionDenied()
            return
        }
        showDatePicker.value = true
    }

    fun applySelectedDate(rawDate: String) {
        val normalizedDate = rawDate.trim()
        // A blank result from the picker is ignored, and the picker stays open.
        if (normalizedDate.isBlank()) return

        val firstLicence = firstLicenceDateState.value.trim()
        // Uses plain string comparison, which orders zero-padded dates correctly. For example, a
        // picked "2021-03" against a first licence "2020-12" compares "2021" > "2020", so the
        // modal is shown. A picked "2020-12" against "2020-12-05" is a prefix and therefore
        // smaller, so it is accepted. A blank first licence date skips the check.
        if (firstLicence.isNotBlank() && normalizedDate > firstLicence) {
            Uni.showModal(
                title = "提示",
                content = "出厂日期不能大于首次上牌日期！",
                showCancel = false,
                confirmText = "确定",
            )
            // On rejection nothing is stored and the picker stays visible, so the user can choose
            // again.
            return
        }

        // The local value is set and the picker is closed before the change handler runs, so the
        // row shows the new date even if the handler does nothing.
        selectedDepartureDate.value = normalizedDate
        showDatePicker.value = false
        onDepartureDateChangeState.value(normalizedDate)
    }

    Column(modifier = Modifier.fillMaxWidth().background(colorResource(id = R.color.color_FFFFFF))) {
        // 日期选择行
        DepartureDateRow(
            value = selectedDepartureDate.value,
            required = isNewCar,
            tip = wholesaleTip,
            isWholesale = wholesaleFlag,
            onRowClick = { openDatePicker() },
        )

        if (showDatePicker.value) {
            // The year range runs from 1970 to one year past the current year. In 2024, for
            // example, the last selectable year is 2025.
            val currentYear = currentDepartureYear()
            val endYear = currentYear + 1
            // Seeded from the local selection rather than the parameter, so the picker starts at
            // the month last chosen on this screen.
            val initialDate = resolveInitialDate(departureDate = selectedDepartureDate.value)

            DatePickerSingle(
                startYear = 1970,
                endYear = endYear,
                initialDate = initialDate,
                dateFormat = "yyyy-MM",
                tip = "出厂日期",
                onConfirm = { selectedDate -> applySelectedDate(rawDate = selectedDate.date) },
                onCancel = { showDatePicker.value = false },
            )
        }
    }
}

@Composable
private fun DepartureDateRow(
    value: String,
    required: Boolean,
    tip: String,
    isWholesale: Boolean,
    onRowClick: () -> Unit,
) {
    val interactionSource = remember { MutableInteractionSource() }
    val quickPressed = collectIsPressedWithQuickTapAsState(interactionSource = interactionSource)
    // The row background switches to the pressed colour while the quick-tap press state is true;
    // the click itself shows no ripple because indication is null.
    val rowBackground = if (quickPressed.value) {
        colorResource(id = R.color.color_pressed)
    } else {
        colorResource(id = R.color.color_FFFFFF)
    }

    // An empty date shows a grey, normal-weight placeholder, and a filled date shows in black
    // bold.
    val displayValue = if (value.isBlank()) "请选择" else value
    val valueTextColor = if (value.isBlank()) {
        colorResource(id = R.color.color_A9A9A9)
    } else {
        colorResource(id = R.color.color_000000)
    }
    // The tip turns red only when the date is still empty on a wholesale bill, and stays grey
    // otherwise.
    val tipColor = if (value.isBlank() && isWholesale) {
        colorResource(id = R.color.color_C40000)
    } else {
        colorResource(id = R.color.color_C4C4C4)
    }

    Column(modifier = Modifier.fillMaxWidth().background(colorResource(id = R.color.color_FFFFFF))) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = displayService.getFontSize(41f).dp)
                .background(rowBackground)
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                ) { onRowClick() },
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = displayService.getFontSize(41f).dp)
                    .padding(start = 15.dp, end = 13.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Row(
                    modifier = Modifier.heightIn(min = displayService.getFontSize(40f).dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = "出厂日期",
                        color = colorResource(id = R.color.color_000000),
                        fontSize = displayService.getFontSize(14f).sp,
                        fontWeight = FontWeight.Normal,
                        style = createFormCompactTextStyle,
                    )
                    // The required marker shows only for the new-car bill type, while the date is
                    // empty, and when no wholesale tip is displayed, so the two hints never appear
                    // together.
                    if (tip.isBlank() && value.isBlank() && required) {
                        Image(
                            painter = painterResource(id = R.drawable.required),
                            contentDescription = null,
                            modifier = Modifier
                                .padding(bottom = 6.dp)
                                .size(7.dp),
                            contentScale = ContentScale.Fit,
                        )
                    }
                }

                // Takes the remaining width between the label and the arrow icon, and is
                // right-aligned and cut to one line with an ellipsis.
                Text(
                    text = displayValue,
                    modifier = Modifier
                        .weight(1f)
                        .padding(start = 10.dp),
                    color = valueTextColor,
                    fontSize = displayService.getFontSize(16f).sp,
                    fontWeight = if (value.isBlank()) FontWeight.Normal else FontWeight.Bold,
                    textAlign = TextAlign.End,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = createFormCompactTextStyle,
                )

                Icon(
                    symbol = "\uEAB5",
                    iconSize = 14f,
                    iconColor = colorResource(id = R.color.color_8B8B8B),
                    modifier = Modifier.padding(start = 6.dp),
                )
            }

            // Drawn inside the same Box and pinned to its bottom-left corner, so the tip overlays
            // the lower edge of the row instead of adding height.
            if (tip.isNotBlank()) {
                Text(
                    text = tip,
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .padding(start = 15.dp, bottom = 0.dp),
                    color = tipColor,
                    fontSize = displayService.getFontSize(10f).sp,
                    fontWeight = FontWeight.Normal,
                    style = createFormCompactTextStyle,
                )
            }
        }

        // A 0.5 dp divider inset 15 dp on each side, drawn under every row.
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 15.dp, end = 15.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(0.5.dp)
                    .background(colorResource(id = R.color.color_F0F0F0)),
            )
        }
    }
}

private fun resolveInitialDate(departureDate: String): String {
    // Accepts both slash and dash separators and keeps only year and month. For example,
    // "2019/3/15" becomes "2019-03".
    val text = departureDate.trim().replace("/", "-")
    val parts = text.split("-")
    if (parts.size >= 2) {
        val y = parts[0].toIntOrNull()
        val m = parts[1].toIntOrNull()
        // A non-numeric part, a year of zero or less, or a month outside 1..12 falls through to
        // the current month. For example, "2019-13" yields the current month.
        if (y != null && m != null && y > 0 && m in 1..12) {
            return "${y}-${m.toString().padStart(2, '0')}"
        }
    }

    val now = Calendar.getInstance()
    // Calendar.MONTH is zero-based, so 1 is added and the result is padded. For example, March
    // becomes "03".
    return "${now.get(Calendar.YEAR)}-${(now.get(Calendar.MONTH) + 1).toString().padStart(2, '0')}"
}

private fun currentDepartureYear(): Int {
    return Calendar.getInstance().get(Calendar.YEAR)
}
