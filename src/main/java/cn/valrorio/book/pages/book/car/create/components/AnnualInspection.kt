/*
 * Shows the annual-inspection due date of a car bill as a form row, lets the user pick a year and
 * month in a date picker, and toggles a reminder for that date. AnnualInspection keeps local state
 * seeded from its parameters. By default those parameters read from and write back to the bill
 * held by the BillService instance. The private AnnualInspectionRow only draws that state and
 * reports clicks. A picked date updates local state first and then the change callback. A reminder
 * toggle flips local state at once, syncs it in a coroutine for saved bills and reverts on
 * failure.
 */
package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.LaunchedEffect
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

import kotlinx.coroutines.launch

/**
 * Value stored when the inspection is marked expired instead of dated. It is offered as an extra
 * year option in the picker, and both resolver functions return early for it.
 */
private const val ANNUAL_INSPECTION_EXPIRED = "过期"

/**
 * Every default argument reads the bill when the function is called, so callers can override any
 * of them. The default onModifyTipStatus stores the negation of its argument, so it must be given
 * the status before the change.
 */
@Composable
fun AnnualInspection(
    billService: BillService = BillService.getInstance(),
    annualInspection: String = billService.bill.annualInspection,
    billType: String = billService.bill.billType,
    wholesaleFlag: Boolean = billService.bill.wholesaleFlag,
    showTip: Boolean = billService.bill.showTipBtn.annualInspection,
    showTipBtn: Boolean = true,
    canModifyBasicInfo: Boolean = billService.canModifyBasicInfo(),
    canModifyInfo: Boolean = billService.canModifyInfo(),
    overviewAuth: Boolean = billService.overviewAuth(),
    onAnnualInspectionChange: (String) -> Unit = { value ->
        if (billService.bill.annualInspection != value) {
            // Writes and marks the bill modified only when the value differs, so re-picking the
            // same month does not flag the bill.
            billService.bill.annualInspection = value
            billService.markModified()
        }
    },
    onModifyTipStatus: (tipStatus: Boolean) -> Unit = { tipStatus ->
        billService.bill.showTipBtn = billService.bill.showTipBtn.copy(annualInspection = !tipStatus)
    },
    onPermissionDenied: () -> Unit = {
        billService.showReadonlyTip()
    }
) {
    // Keyed on annualInspection, so a new value from the caller replaces any local selection.
    val selectedAnnualInspection = remember(annualInspection) { mutableStateOf(annualInspection) }
    // Keyed on showTip, so a new value from the caller replaces an optimistic toggle that has not
    // been rolled back.
    val currentShowTip = remember(showTip) { mutableStateOf(showTip) }
    val showDatePicker = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Any one of the three checks failing disables editing. Row clicks and toggle clicks then only
    // call onPermissionDenied.
    val disabled = !(canModifyBasicInfo && canModifyInfo && overviewAuth)
    // Compared by exact string. Only bill types other than that one get the sync hint, through the
    // row's sync flag.
    val isNotNewCar = billType != "新车"
    // The wholesale label wins. Sell-car mode gives an empty string, which the row treats as no
    // hint. Otherwise the shop-sync label is used.
    val syncText = if (wholesaleFlag) "(批发必填项)" else if (billService.isSellCarMode()) "" else "(同步店铺)"

    // Copies the incoming value again after each change of annualInspection, following the keyed
    // remember above.
    LaunchedEffect(annualInspection) {
        selectedAnnualInspection.value = annualInspection
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        AnnualInspectionRow(
            value = selectedAnnualInspection.value,
            sync = isNotNewCar,
            tip = syncText,
            isWholesale = wholesaleFlag,
            showTip = currentShowTip.value,
            showTipBtn = showTipBtn,
            onRowClick = {
                if (disabled) {
                    // Opens no picker when disabled.
                    onPermissionDenied()
                } else {
                    showDatePicker.value = true
                }
            },
            onTipClick = {
                if (disabled) {
                    onPermissionDenied()
                    // Leaves only this lambda, so neither the toggle nor the bill changes.
                    return@AnnualInspectionRow
                }
                val newTipStatus = !currentShowTip.value
                val oldTipStatus = currentShowTip.value
                currentShowTip.value = newTipStatus
                onModifyTipStatus(oldTipStatus)
                // Only saved bills sync the reminder; a failed sync rolls the toggle back
                if (billService.bill.billId > 0) {
                    // Runs on the composition's scope, so the request is cancelled if this
                    // composable leaves composition.
                    scope.launch {
                        // The server gets "1" for on and "0" for off, together with the currently
                        // selected date.
                        val status = if (newTipStatus) "1" else "0"
                        val annualInspection = selectedAnnualInspection.value
                        val success = billService.modifyTipStatus(
                            "年检",
                            status,
                            annualInspection
                        )
                        // Rollback mirrors the change. The local state returns to the old status,
                        // and passing the new status makes the default callback store its
                        // negation, the old one.
                        if (!success) {
                            currentShowTip.value = oldTipStatus
                            onModifyTipStatus(newTipStatus)
                            Uni.showFailToast("设置失败")
                        }
                    }
                }
            }
        )
        // The picker exists only while this flag is true; onHide clears it for both confirm and
        // dismiss.
        if (showDatePicker.value) {
            // The range runs from the resolved start year to ten years ahead. For example, in 2025
            // the value "2020-05" gives 2020 through 2035.
            DatePickerSingle(
                startYear = resolveAnnualInspectionStartYear(selectedAnnualInspection.value),
                endYear = currentYear() + 10,
                initialDate = resolveAnnualInspectionInitialDate(selectedAnnualInspection.value),
                dateFormat = "yyyy-MM",
                tip = "年检到期",
                yearFilterOptions = listOf(ANNUAL_INSPECTION_EXPIRED),
                onConfirm = { result ->
                    val date = result.date.trim()
                    if (date.isNotBlank()) {
                        // Set locally before the callback, so the row shows the new date even if
                        // the caller does not pass it back in.
                        selectedAnnualInspection.value = date
                        onAnnualInspectionChange(date)
                    }
                },
                onHide = {
                    showDatePicker.value = false
                }
            )
        }
    }
}

/**
 * Stateless row with a label, the value or a placeholder, an icon, an optional hint and an
 * optional reminder toggle, followed by a divider. Every click goes to the callbacks.
 */
@Composable
private fun AnnualInspectionRow(
    value: String,
    sync: Boolean,
    tip: String,
    isWholesale: Boolean,
    showTip: Boolean,
    showTipBtn: Boolean,
    onRowClick: () -> Unit,
    onTipClick: () -> Unit
) {
    // This source drives the pressed background colour, and indication is null so no ripple is
    // drawn.
    val rowInteractionSource = remember { MutableInteractionSource() }
    val rowPressed by rowInteractionSource.collectIsPressedWithQuickTapAsState()
    val emptyText = value.isBlank()
    val text = if (emptyText) "请选择" else value
    val textColor = colorResource(if (emptyText) R.color.color_A9A9A9 else R.color.color_000000)
    // The hint turns red only for a wholesale bill with no value, marking a required field that is
    // still empty.
    val tipColor = colorResource(if (emptyText && isWholesale) R.color.color_C40000 else R.color.color_C4C4C4)

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // A Box lets the hint and the toggle overlay the row at fixed positions instead of taking
        // part in the Row layout.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = displayService.getFontSize(41f).dp)
                .background(colorResource(if (rowPressed) R.color.color_pressed else R.color.color_FFFFFF))
                .clickable(
                    interactionSource = rowInteractionSource,
                    indication = null,
                    onClick = onRowClick
                ),
            contentAlignment = Alignment.TopStart
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = displayService.getFontSize(41f).dp)
                    .padding(start = 15.dp, end = 13.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "年检到期",
                    color = colorResource(R.color.color_000000),
                    fontSize = displayService.getFontSize(14f).sp,
                    fontWeight = FontWeight.Normal,
                    style = createFormCompactTextStyle
                )
                Row(
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = displayService.getFontSize(40f).dp)
                        .padding(start = 10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = text,
                        color = textColor,
                        fontSize = displayService.getFontSize(16f).sp,
                        fontWeight = if (emptyText) FontWeight.Normal else FontWeight.Bold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        textAlign = TextAlign.End,
                        modifier = Modifier.weight(1f),
                        style = createFormCompactTextStyle
                    )
                }
                Icon(
                    symbol = "\ueab5",
                    iconSize = 14f,
                    iconColor = colorResource(R.color.color_8B8B8B),
                    modifier = Modifier.padding(start = 6.dp)
                )
            }
            // Needs both the sync flag and a non-blank hint. An empty hint in sell-car mode
            // therefore hides it.
            if (sync && tip.isNotBlank()) {
                Text(
                    text = tip,
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .padding(start = 15.dp, bottom = 0.dp),
                    color = tipColor,
                    fontSize = displayService.getFontSize(10f).sp,
                    fontWeight = FontWeight.Normal,
                    style = createFormCompactTextStyle
                )
            }
            // The toggle appears only once a value exists and the caller allows it. It sits 90dp
            // from the start, between the label and the value, with its own click handler.
            if (!emptyText && showTipBtn) {
                Column(
                    modifier = Modifier
                        .align(Alignment.CenterStart)
                        .offset(x = 90.dp)
                        .width(50.dp)
                        .heightIn(min = displayService.getFontSize(40f).dp)
                        .clickable(onClick = onTipClick),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // toggle2 is shown when the reminder is on, and toggle1 when it is off.
                    Image(
                        painter = painterResource(if (showTip) R.drawable.toggle2 else R.drawable.toggle1),
                        contentDescription = null,
                        modifier = Modifier.width(30.dp).height(18.dp),
                        contentScale = ContentScale.Fit
                    )
                    Text(
                        text = "到期提醒",
                        modifier = Modifier.padding(top = 1.dp),
                        color = colorResource(R.color.color_A9A9A9),
                        fontSize = displayService.getFontSize(9f).sp,
                        style = createFormCompactTextStyle
                    )
                }
            }
        }
        // Divider 0.5dp high, inset 15dp on each side.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 15.dp, end = 15.dp)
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

/**
 * Turns the stored value into the picker's yyyy-MM initial date. Slashes become dashes, and the
 * expired value passes through unchanged. Extra parts are ignored, so "2024/3/15" gives "2024-03".
 * Unparsable input, a non-positive year or a month outside 1..12 falls back to the current month.
 */
private fun resolveAnnualInspectionInitialDate(value: String): String {
    val normalized = value.trim().replace("/", "-")
    if (normalized == ANNUAL_INSPECTION_EXPIRED) {
        return normalized
    }
    val parts = normalized.split("-")
    val year = parts.getOrNull(0)?.toIntOrNull()
    val month = parts.getOrNull(1)?.toIntOrNull()
    if (year != null && month != null && year > 0 && month in 1..12) {
        return "$year-${month.toString().padStart(2, '0')}"
    }
    val calendar = Calendar.getInstance()
    // Calendar.MONTH counts from zero, hence the +1 before padding.
    return "${calendar.get(Calendar.YEAR)}-${(calendar.get(Calendar.MONTH) + 1).toString().padStart(2, '0')}"
}

/**
 * Uses the stored year only when it is positive and earlier than the current year; otherwise it
 * uses the current year. In 2025, "2019-08" gives 2019 and "2027-01" gives 2025, which still
 * covers 2027. The expired value also gives the current year.
 */
private fun resolveAnnualInspectionStartYear(value: String): Int {
    val currentYear = currentYear()
    val normalized = value.trim().replace("/", "-")
    if (normalized == ANNUAL_INSPECTION_EXPIRED) {
        return currentYear
    }
    val parsedYear = normalized.split("-").firstOrNull()?.toIntOrNull()
    return if (parsedYear != null && parsedYear > 0 && parsedYear < currentYear) {
        parsedYear
    } else {
        currentYear
    }
}

/**
 * Reads the year from Calendar.getInstance, which uses the default time zone and locale.
 */
private fun currentYear(): Int {
    return Calendar.getInstance().get(Calendar.YEAR)
}
