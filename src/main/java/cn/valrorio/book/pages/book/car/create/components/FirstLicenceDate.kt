/*
 * Renders the first-licence-date row of the car form and, through its default callbacks, writes a
 * picked month back into the bill held by BillService. The public composable keeps local copies of
 * the date and emission standard, shows FirstLicenceDateRow, and opens DatePickerSingle when a
 * writable row is tapped. On confirm it pushes the date, then fills dependent fields. It clears
 * transfer times for the new-car value, sets an annual inspection date derived from the month, and
 * fills the emission standard only if none is set, calling onModified last. Of the non-composable
 * helpers, only syncEnvironmentalStandard writes state; the rest parse strings or read Calendar.
 */
package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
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
import cn.valrorio.common.components.DatePickerSingleResult
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.displayService

import java.util.Calendar

/**
 * Compared against the picker result on confirm. This text contains no "-", so both derive helpers
 * return "" for it: choosing it clears transfer times but sets no inspection date or emission
 * standard.
 */
private const val FIRST_LICENCE_NEW_CAR = "新车未上牌"

/**
 * Every default reads or writes service.bill or a service check, so passing explicit values and
 * callbacks redirects them. The tip still always consults service.isSellCarMode().
 */
@Composable
fun FirstLicenceDate(
    service: BillService = BillService.getInstance(),
    modifier: Modifier = Modifier,
    firstLicenceDate: String = service.bill.firstLicenceDate,
    carType: String = service.bill.carType,
    truckType: String = service.bill.truckType,
    billType: String = service.bill.billType,
    wholesaleFlag: Boolean = service.bill.wholesaleFlag,
    environmentalStandard: String = service.bill.environmentalStandard,
    isSellCar: Boolean = false,
    canModifyBasicInfo: Boolean = service.canModifyBasicInfo(),
    canModifyInfo: Boolean = service.canModifyInfo(),
    overviewAuth: Boolean = service.overviewAuth(),
    onFirstLicenceDateChange: (String) -> Unit = { service.bill.firstLicenceDate = it },
    onTransferTimesChange: (String) -> Unit = { service.bill.transferTimes = it },
    onAnnualInspectionChange: (String) -> Unit = { service.bill.annualInspection = it },
    onEnvironmentalStandardChange: (String) -> Unit = { service.bill.environmentalStandard = it },
    onModified: () -> Unit = {},
    onPermissionDenied: () -> Unit = { service.showReadonlyTip() },
) {
    // Keyed on the parameter, so a new incoming date replaces the local copy. A confirmed pick
    // shows at once, before the caller passes it back.
    val selectedFirstLicenceDate = remember(firstLicenceDate) { mutableStateOf(firstLicenceDate) }
    val currentEnvironmentalStandard = remember(environmentalStandard) { mutableStateOf(environmentalStandard) }
    // Not keyed, so the picker's open flag survives parameter changes.
    var showDatePicker by remember { mutableStateOf(false) }
    // The picker callbacks can run after later recompositions. Reading these holders calls the
    // most recent lambdas rather than the ones captured when the picker opened.
    val latestOnFirstLicenceDateChange = rememberUpdatedState(onFirstLicenceDateChange)
    val latestOnTransferTimesChange = rememberUpdatedState(onTransferTimesChange)
    val latestOnAnnualInspectionChange = rememberUpdatedState(onAnnualInspectionChange)
    val latestOnEnvironmentalStandardChange = rememberUpdatedState(onEnvironmentalStandardChange)
    val latestOnModified = rememberUpdatedState(onModified)
    val latestOnPermissionDenied = rememberUpdatedState(onPermissionDenied)

    // Required unless the car is "卡车货车" and either the truck type or the bill type exempts it; see
    // isFirstLicenceDateRequired.
    val requiredByCarType = isFirstLicenceDateRequired(carType, truckType, billType)
    // Wholesale takes precedence, so a wholesale bill in sell-car mode still gets the wholesale
    // tip. An empty tip hides the tip line. The service's sell-car mode picks the tip, while the
    // isSellCar parameter only hides the required marker.
    val tip = if (wholesaleFlag) {
        "(批发必填项)"
    } else if (service.isSellCarMode()) {
        ""
    } else {
        "(同步店铺)"
    }
    // Readonly if any one of the three permission checks fails.
    val readonly = !(canModifyBasicInfo && canModifyInfo && overviewAuth)

    // Re-applies the parameter after composition as well, so together with the keyed remember the
    // local copy tracks the latest caller value.
    LaunchedEffect(firstLicenceDate) {
        selectedFirstLicenceDate.value = firstLicenceDate
    }
    LaunchedEffect(environmentalStandard) {
        currentEnvironmentalStandard.value = environmentalStandard
    }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        FirstLicenceDateRow(
            value = selectedFirstLicenceDate.value,
            required = requiredByCarType,
            tip = tip,
            isWholesale = wholesaleFlag,
            isSellCar = isSellCar,
            onRowClick = {
                if (readonly) {
                    // Readonly taps call only the denial callback and never open the picker.
                    latestOnPermissionDenied.value()
                    return@FirstLicenceDateRow
                }
                showDatePicker = true
            },
        )
        if (showDatePicker) {
            // The year range runs from 1970 to one past the current year. The initial value is
            // normalised to yyyy-MM and falls back to the current month when the stored text does
            // not parse. A blank confirmed result returns early, so nothing is written and
            // onModified is not called.
            DatePickerSingle(
                startYear = 1970,
                endYear = currentFirstLicenceYear() + 1,
                value = resolveFirstLicenceInitialDate(selectedFirstLicenceDate.value),
                dateFormat = "yyyy-MM",
                tip = "首次上牌",
                onConfirm = { newDate ->
                    val normalized = newDate.date.trim()
                    if (normalized.isBlank()) return@DatePickerSingle
                    selectedFirstLicenceDate.value = normalized
                    latestOnFirstLicenceDateChange.value(normalized)
                    if (normalized == FIRST_LICENCE_NEW_CAR) {
                        // Only the exact new-car text clears transfer times; any other date leaves
                        // them untouched.
                        latestOnTransferTimesChange.value("")
                    }
                    deriveAnnualInspectionByFirstLicence(normalized).takeIf { it.isNotBlank() }?.let {
                        // A blank derivation, from unparseable text or the new-car value, leaves
                        // the inspection date as it was rather than clearing it. Because the steps
                        // run in order, onModified comes after every field write.
                        latestOnAnnualInspectionChange.value(it)
                    }
                    syncEnvironmentalStandard(currentEnvironmentalStandard, latestOnEnvironmentalStandardChange, normalized)
                    latestOnModified.value()
                },
                onHide = { showDatePicker = false },
            )
        }
    }
}

/**
 * Draws the label, the value, an icon, an optional tip and a divider. All decisions come from the
 * arguments, and the only local state is the press interaction.
 */
@Composable
private fun FirstLicenceDateRow(
    value: String,
    required: Boolean,
    tip: String,
    isWholesale: Boolean,
    isSellCar: Boolean,
    onRowClick: () -> Unit,
) {
    val rowInteraction = remember { MutableInteractionSource() }
    // The clickable has no indication, so this pressed flag alone gives tap feedback, through the
    // background colour.
    val rowPressed by rowInteraction.collectIsPressedWithQuickTapAsState()
    val valueIsEmpty = value.isBlank()
    // A value counts as missing only if it is empty and the field is required. A blank value on an
    // exempt truck is not missing and shows no marker.
    val missing = valueIsEmpty && required
    // The tip and the required marker never show together, because a missing value hides the tip.
    val showTip = !missing && tip.isNotBlank()

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Minimum heights come from displayService.getFontSize, so they follow the same scaling as
        // the text sizes.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = displayService.getFontSize(41f).dp)
                .background(color = colorResource(if (rowPressed) R.color.color_pressed else R.color.color_FFFFFF))
                .clickable(
                    interactionSource = rowInteraction,
                    indication = null,
                ) { onRowClick() },
            contentAlignment = Alignment.TopStart
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = displayService.getFontSize(41f).dp)
                    .padding(start = 15.dp, end = 13.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(
                    modifier = Modifier.heightIn(min = displayService.getFontSize(40f).dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = "首次上牌",
                        color = colorResource(R.color.color_000000),
                        fontSize = displayService.getFontSize(14f).sp,
                        fontWeight = FontWeight.Normal,
                        style = createFormCompactTextStyle
                    )
                    // The required marker is suppressed for sell-car rows even when the value is
                    // missing.
                    if (missing && !isSellCar) {
                        Image(
                            painter = painterResource(id = R.drawable.required),
                            contentDescription = null,
                            modifier = Modifier
                                .padding(start = 3.dp, bottom = 6.dp)
                                .size(7.dp),
                            contentScale = ContentScale.Fit
                        )
                    }
                }
                // A blank value shows the "请选择" placeholder in grey. A set value is bold black,
                // kept to one line and ellipsized at the end.
                Text(
                    text = value.ifBlank { "请选择" },
                    modifier = Modifier
                        .weight(1f)
                        .padding(start = 10.dp),
                    color = colorResource(if (valueIsEmpty) R.color.color_A9A9A9 else R.color.color_000000),
                    fontSize = displayService.getFontSize(16f).sp,
                    fontWeight = if (valueIsEmpty) FontWeight.Normal else FontWeight.Bold,
                    textAlign = TextAlign.End,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = createFormCompactTextStyle,
                )
                Icon(
                    symbol = "\uEAB5",
                    iconSize = 14f,
                    iconColor = colorResource(R.color.color_8B8B8B),
                    modifier = Modifier.padding(start = 6.dp),
                )
            }
            // The tip is red only when the value is empty on a wholesale bill, and grey otherwise.
            // It is aligned to the bottom of the Box, over the row's lower edge.
            if (showTip) {
                Text(
                    text = tip,
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .padding(start = 15.dp),
                    color = colorResource(if (valueIsEmpty && isWholesale) R.color.color_C40000 else R.color.color_C4C4C4),
                    fontSize = displayService.getFontSize(10f).sp,
                    fontWeight = FontWeight.Normal,
                    style = createFormCompactTextStyle,
                )
            }
        }
        // A half-dp divider, inset 15dp on both sides.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 15.dp, end = 15.dp),
            horizontalArrangement = Arrangement.Start,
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

/**
 * Fills the emission standard only when the current one is blank, so a standard that is already
 * set is never overwritten.
 */
private fun syncEnvironmentalStandard(
    currentEnvironmentalStandard: MutableState<String>,
    latestOnEnvironmentalStandardChange: State<(String) -> Unit>,
    firstLicenceDate: String,
) {
    if (currentEnvironmentalStandard.value.isBlank()) {
        val inferred = deriveEnvironmentalStandardByFirstLicenceDate(firstLicenceDate)
        if (inferred.isNotBlank()) {
            // The shared state is updated first, so a second confirm in the same composition sees
            // a non-blank value and does not infer again.
            currentEnvironmentalStandard.value = inferred
            latestOnEnvironmentalStandardChange.value(inferred)
        }
    }
}

/**
 * "卡车货车" with truck type "专用车" or bill type "抵押车" returns false. "卡车货车" with neither exemption
 * returns true, and any other car type returns true whatever the other two are.
 */
private fun isFirstLicenceDateRequired(
    carType: String,
    truckType: String,
    billType: String,
): Boolean {
    if (carType != "卡车货车") return true
    return !(truckType == "专用车" || billType == "抵押车")
}

/**
 * Derives the annual inspection date (yyyy-MM) from a first licence date in yyyy-MM form.
 */
private fun deriveAnnualInspectionByFirstLicence(firstLicenceDate: String): String {
    // Input without "-", such as the new-car value, yields "", and the caller then skips the
    // update.
    if (!firstLicenceDate.contains("-")) return ""
    val parts = firstLicenceDate.split("-")
    var year = parts.getOrNull(0)?.toIntOrNull() ?: return ""
    val month = parts.getOrNull(1)?.toIntOrNull() ?: return ""
    if (month <= 0) return ""
    val calendar = Calendar.getInstance()
    val currentYear = calendar.get(Calendar.YEAR)
    val currentMonth = calendar.get(Calendar.MONTH) + 1
    // Whole years between now and the licence year; months are weighed in the branches below. A
    // future year gives a negative diff and falls into the first branch.
    val diff = currentYear - year
    year = when {
        // Up to six years the result is year+6. At exactly six years, once the current month is
        // past the licence month, it becomes year+10. Example: diff 6 with licence month 3 gives
        // year+10 in month 5, but year+6 in month 3.
        diff <= 6 -> {
            if (diff == 6 && currentMonth > month) year + 10 else year + 6
        }

        // From seven to ten years the result is year+10, moving to year+11 once the licence month
        // of a ten-year-old date has passed.
        diff in 7..10 -> {
            if (diff == 10 && currentMonth > month) year + 11 else year + 10
        }

        else -> {
            // Beyond ten years the date falls on the licence month every year: this year if that
            // month has not passed, otherwise next year. Example: diff 12 with licence month 3 in
            // current month 5 gives year+13.
            if (currentMonth > month) year + diff + 1 else year + diff
        }
    }
    if (year <= 0) return ""
    // The month is zero-padded, so month 3 renders as "-03".
    return "$year-${month.toString().padStart(2, '0')}"
}

/**
 * Infers the emission standard from the year of the first licence date.
 */
private fun deriveEnvironmentalStandardByFirstLicenceDate(firstLicenceDate: String): String {
    // Only the leading year counts, so "2016-07" gives "国五". A non-numeric first part, such as the
    // new-car value, gives "".
    val year = firstLicenceDate.split("-").getOrNull(0)?.toIntOrNull() ?: return ""
    // Thresholds are checked from newest down, so each year maps to the first bound it meets. Any
    // year before 2009 gets "国三".
    return when {
        year >= 2019 -> "国六"
        year >= 2014 -> "国五"
        year >= 2009 -> "国四"
        else -> "国三"
    }
}

private fun resolveFirstLicenceInitialDate(value: String): String {
    // Accepts "/" or "-" as separator, so " 2020/3 " becomes "2020-03". "2020-13", blank text and
    // the new-car value fall through to the current month.
    val parts = value.trim().replace("/", "-").split("-")
    if (parts.size >= 2) {
        val year = parts[0].toIntOrNull()
        val month = parts[1].toIntOrNull()
        if (year != null && month != null && year > 0 && month in 1..12) {
            return "$year-${month.toString().padStart(2, '0')}"
        }
    }
    val calendar = Calendar.getInstance()
    // Calendar.MONTH is zero-based, hence the +1.
    return "${calendar.get(Calendar.YEAR)}-${(calendar.get(Calendar.MONTH) + 1).toString().padStart(2, '0')}"
}

/**
 * Sets the picker's upper bound. It reads the default-time-zone calendar on each recomposition
 * while the picker is shown.
 */
private fun currentFirstLicenceYear(): Int {
    val calendar = Calendar.getInstance()
    return calendar.get(Calendar.YEAR)
}
