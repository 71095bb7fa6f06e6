/*
 * Renders a tappable scrap-date row for the car bill form and, when editing is allowed, opens a
 * year-month-day picker whose confirmed label is written back through onScrapDateChange. ScrapDate
 * keeps a local copy of the date in selectedValue, re-seeded whenever the scrapDate argument
 * changes, and hands it to the private ScrapDateRow for display. Taps flow from ScrapDateRow's
 * onRowClick back to ScrapDate, which either reports a permission denial or opens the shared
 * DatePickerController. LabelDatePicker, composed below the row, is bound to that same controller,
 * and currentScrapDatePickerValue supplies the picker's initial value.
 */
package cn.valrorio.book.pages.book.car.create.components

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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.book.services.BillService
import cn.valrorio.common.components.DatePickerController
import cn.valrorio.common.components.DatePickerMode
import cn.valrorio.common.components.DatePickerOptions
import cn.valrorio.common.components.DatePickerSortOrder
import cn.valrorio.common.components.Icon
import cn.valrorio.common.components.LabelDatePicker
import cn.valrorio.common.components.PickerResult
import cn.valrorio.common.services.displayService

import java.util.Calendar

/**
 * Every parameter defaults to a value or action on the BillService singleton, so callers may pass
 * nothing. Passing explicit values drives the row from outside, but the confirm handler still
 * compares against billService.bill.scrapDate.
 */
@Composable
fun ScrapDate(
    billService: BillService = BillService.getInstance(),
    modifier: Modifier = Modifier,
    scrapDate: String = billService.bill.scrapDate,
    billType: String = billService.bill.billType,
    canModifyBasicInfo: Boolean = billService.canModifyBasicInfo(),
    canModifyInfo: Boolean = billService.canModifyInfo(),
    overviewAuth: Boolean = billService.overviewAuth(),
    onScrapDateChange: (String) -> Unit = { billService.bill.scrapDate = it },
    onModified: () -> Unit = {},
    onPermissionDenied: () -> Unit = { billService.showReadonlyTip() },
) {
    // Keyed on scrapDate, so a new argument discards the local selection. It holds the label shown
    // until the caller passes a different date.
    var selectedValue by remember(scrapDate) { mutableStateOf(scrapDate) }
    val datePickerController = remember { DatePickerController() }
    // The onConfirm lambda is built at click time and runs later. Reading the callbacks through
    // these states makes it call the newest ones from recomposition rather than those captured
    // when the picker opened.
    val latestScrapDateChange by rememberUpdatedState(onScrapDateChange)
    val latestModified by rememberUpdatedState(onModified)
    val latestPermissionDenied by rememberUpdatedState(onPermissionDenied)
    // Any bill type other than the literal "新车" enables the hint text under the row, which
    // ScrapDateRow also hides in sell-car mode.
    val shouldSyncShop = billType != "新车"
    // Editing needs all three permissions to be true. If any is false, a tap only calls
    // onPermissionDenied.
    val isReadonly = !(canModifyBasicInfo && canModifyInfo && overviewAuth)

    // Also assigns selectedValue when scrapDate changes. Together with the remember key, this
    // keeps the shown value in step with the argument.
    LaunchedEffect(scrapDate) {
        selectedValue = scrapDate
    }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
    ) {
        ScrapDateRow(
            value = selectedValue,
            sync = shouldSyncShop,
            onRowClick = {
                if (isReadonly) {
                    latestPermissionDenied()
                } else {
                    // The picker range runs from 100 years before to 50 years after the current
                    // year. With current year Y, start is "(Y-100)-01-01" and end is
                    // "(Y+50)-12-31".
                    val today = Calendar.getInstance()
                    val year = today.get(Calendar.YEAR)
                    datePickerController.open(
                        DatePickerOptions(
                            mode = DatePickerMode.YEAR_MONTH_DAY,
                            value = currentScrapDatePickerValue(),
                            start = "${year - 100}-01-01",
                            end = "${year + 50}-12-31",
                            sortOrder = DatePickerSortOrder.DESC,
                            format = "yyyy-MM-dd",
                            onConfirm = { result: PickerResult ->
                                val nextValue = result.label.trim()
                                if (nextValue.isBlank()) return@DatePickerOptions
                                if (selectedValue != nextValue || billService.bill.scrapDate != nextValue) {
                                    // The label is trimmed, and blank labels are ignored. An
                                    // update fires when the label differs from either the local
                                    // value or the bill's stored date, so re-picking the shown
                                    // date still writes a bill whose stored date differs.
                                    // selectedValue changes first so the row updates at once, then
                                    // the change callback runs, then the modified callback.
                                    selectedValue = nextValue
                                    latestScrapDateChange(nextValue)
                                    latestModified()
                                }
                            },
                        ),
                    )
                }
            },
        )

        // Bound to the same controller instance that onRowClick opens, so the options passed to
        // open() reach this picker.
        LabelDatePicker(controller = datePickerController)
    }
}

/**
 * Draws the label, the value or a placeholder, a trailing icon, an optional hint and a 0.5 dp
 * divider. Its only state is press tracking.
 */
@Composable
private fun ScrapDateRow(
    value: String,
    sync: Boolean,
    onRowClick: () -> Unit,
) {
    // Blank or whitespace-only values count as empty. They show the placeholder "请选择" in grey at
    // normal weight, while a real value shows in black and bold.
    val hasValue = value.isNotBlank()
    // The ripple is disabled (indication = null). Press feedback instead comes from swapping the
    // Box background colour based on this source's pressed state.
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedWithQuickTapAsState()
    val displayText = value.ifBlank { "请选择" }
    val valueColorRes = if (hasValue) R.color.color_000000 else R.color.color_A9A9A9
    val valueWeight = if (hasValue) FontWeight.Bold else FontWeight.Normal

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF)),
    ) {
        // The minimum height follows displayService.getFontSize(41F). The inner Row repeats that
        // minimum so its content centres vertically within the same height.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = displayService.getFontSize(41F).dp)
                .background(colorResource(if (pressed) R.color.color_pressed else R.color.color_FFFFFF))
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    onClick = onRowClick,
                ),
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = displayService.getFontSize(41F).dp)
                    .padding(start = 15.dp, end = 13.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "报废日期",
                    color = colorResource(R.color.color_000000),
                    fontSize = displayService.getFontSize(14F).sp,
                    fontWeight = FontWeight.Normal,
                    style = createFormCompactTextStyle,
                )
                // Takes the remaining width and aligns to the end. It truncates to one line with
                // an ellipsis so long values do not push the icon out.
                Text(
                    text = displayText,
                    color = colorResource(valueColorRes),
                    fontSize = displayService.getFontSize(16F).sp,
                    fontWeight = valueWeight,
                    modifier = Modifier
                        .weight(1f)
                        .padding(start = 10.dp),
                    textAlign = TextAlign.End,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = createFormCompactTextStyle,
                )
                Icon(
                    symbol = "\ueab5",
                    iconSize = 14F,
                    iconColor = colorResource(R.color.color_8B8B8B),
                    modifier = Modifier.padding(start = 6.dp),
                )
            }
            // Reads the singleton directly rather than a parameter, so this hint depends on
            // BillService's sell-car mode even when ScrapDate received explicit arguments. It is
            // overlaid at the bottom-left of the Box.
            if (sync && !BillService.getInstance().isSellCarMode()) {
                Text(
                    text = "(同步店铺)",
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .padding(start = 15.dp, bottom = 0.dp),
                    color = colorResource(R.color.color_C4C4C4),
                    fontSize = displayService.getFontSize(10F).sp,
                    fontWeight = FontWeight.Normal,
                    style = createFormCompactTextStyle,
                )
            }
        }
        // The divider is inset 15 dp on each side and drawn as a 0.5 dp tall box filling the row
        // width.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 15.dp, end = 15.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(0.5f.dp)
                    .background(colorResource(R.color.color_F0F0F0)),
            )
        }
    }
}

/**
 * Builds today's date as yyyy-MM-dd to match the picker's format. Calendar.MONTH is zero-based, so
 * March gives 2 + 1 = 3, padded to "03", and day 5 becomes "05".
 */
private fun currentScrapDatePickerValue(): String {
    val today = Calendar.getInstance()
    val year = today.get(Calendar.YEAR)
    val month = (today.get(Calendar.MONTH) + 1).toString().padStart(2, '0')
    val day = today.get(Calendar.DAY_OF_MONTH).toString().padStart(2, '0')
    return "$year-$month-$day"
}
