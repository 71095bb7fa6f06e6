/*
 * Shows and edits a bill's planned sale period and its start date as two tappable rows, backed by
 * a single-choice list and a date picker. SalePeriod keeps local copies of the period and date,
 * which it resyncs whenever the incoming parameters change. Picking a period also resets the date
 * to a default, pushes both values out through the change callbacks and then saves the period in a
 * coroutine. Picking a date only pushes the date out and does not save. SalePeriodContent and its
 * row composables are stateless and only render the strings and forward clicks.
 */
package cn.valrorio.book.pages.book.car.create.components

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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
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
import cn.valrorio.common.components.SelectSingleController
import cn.valrorio.common.components.SelectSingle
import cn.valrorio.common.components.SelectSingleOpenParams
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.DateUtils

import java.time.LocalDate
import java.util.Date

import kotlinx.coroutines.launch

@Composable
fun SalePeriod(
    billService: BillService = BillService.getInstance(),
    modifier: Modifier = Modifier,
    salePeriod: String = billService.bill.salePeriod,
    salePeriodDate: String = billService.bill.salePeriodDate,
    getCarDate: String = billService.bill.getCarDate,
    canModifyBasicInfo: Boolean = billService.canModifyBasicInfo(),
    canModifyInfo: Boolean = billService.canModifyInfo(),
    overviewAuth: Boolean = billService.overviewAuth(),
    onSalePeriodChange: (String) -> Unit = { billService.bill.salePeriod = it },
    onSalePeriodDateChange: (String) -> Unit = { billService.bill.salePeriodDate = it },
    onSaveSalePeriod: suspend (String) -> Boolean = { billService.saveSalePeriod(it) },
    onModified: () -> Unit = {},
    onPermissionDenied: () -> Unit = { billService.showReadonlyTip() }
) {
    // The controller is remembered so the same instance is both opened here and handed to
    // SelectSingle below; the options list is built once because it holds 201 fixed strings.
    val selectSalePeriodController = remember { SelectSingleController() }
    val salePeriodOptions = remember { salePeriodOptions() }
    val scope = rememberCoroutineScope()
    // Keying remember on the parameter resets the local copy whenever the caller passes a new
    // value, so the rows show a pending choice until the parent catches up.
    var selectedSalePeriod by remember(salePeriod) { mutableStateOf(salePeriod) }
    var selectedSalePeriodDate by remember(salePeriodDate) { mutableStateOf(salePeriodDate) }
    var showSalePeriodDatePicker by remember { mutableStateOf(false) }
    // Editing needs all three permissions; if any one is false, both rows only show the read-only
    // tip.
    val salePeriodDisabled = !(canModifyBasicInfo && canModifyInfo && overviewAuth)
    // The wrappers let the helper functions and the coroutine launched in applySalePeriod call the
    // callbacks from the latest recomposition rather than those captured when the closures were
    // created.
    val latestOnSalePeriodChange by rememberUpdatedState(onSalePeriodChange)
    val latestOnSalePeriodDateChange by rememberUpdatedState(onSalePeriodDateChange)
    val latestOnSaveSalePeriod by rememberUpdatedState(onSaveSalePeriod)
    val latestOnModified by rememberUpdatedState(onModified)
    val latestOnPermissionDenied by rememberUpdatedState(onPermissionDenied)

    fun openSalePeriodPicker() {
        if (salePeriodDisabled) {
            latestOnPermissionDenied()
            return
        }
        // A blank period is shown in the list as the SALE_PERIOD_NONE option so that choice is
        // preselected.
        selectSalePeriodController.open(
            SelectSingleOpenParams(
                value = selectedSalePeriod.ifBlank { SALE_PERIOD_NONE },
                tip = "计划售卖周期",
                options = salePeriodOptions
            )
        )
    }

    // Takes the picked label and maps the SALE_PERIOD_NONE option to an empty period, which also
    // clears the date. Any real period resets the date to the default from getCarDate. For
    // example, picking "3 天" while the period is blank stores "3 天" and sets the date to the part
    // of getCarDate before its first space.
    fun applySalePeriod(nextSalePeriodRaw: String) {
        val nextSalePeriod = nextSalePeriodRaw.trim()
        if (nextSalePeriod.isBlank()) return
        val normalizedSalePeriod = if (nextSalePeriod == SALE_PERIOD_NONE) "" else nextSalePeriod
        val normalizedSalePeriodDate = if (normalizedSalePeriod.isBlank()) {
            ""
        } else {
            resolveSalePeriodDefaultDate(getCarDate)
        }
        // Re-picking the current period with an unchanged default date skips the callbacks, the
        // modified signal and the save.
        if (selectedSalePeriod == normalizedSalePeriod && selectedSalePeriodDate == normalizedSalePeriodDate) return
        selectedSalePeriod = normalizedSalePeriod
        selectedSalePeriodDate = normalizedSalePeriodDate
        latestOnSalePeriodChange(normalizedSalePeriod)
        latestOnSalePeriodDateChange(normalizedSalePeriodDate)
        latestOnModified()
        // The save runs after the callbacks, so the bill already holds the new values. runCatching
        // means an exception from the save is swallowed, and the returned Boolean is not read.
        scope.launch {
            runCatching { latestOnSaveSalePeriod(normalizedSalePeriod) }
        }
    }

    fun openSalePeriodDatePicker() {
        if (salePeriodDisabled) {
            latestOnPermissionDenied()
            return
        }
        showSalePeriodDatePicker = true
    }

    // A blank date from the picker is ignored and leaves the picker open, since the early return
    // skips the flag reset.
    fun applySalePeriodDate(result: DatePickerSingleResult) {
        val nextDate = result.date.trim()
        if (nextDate.isBlank()) return
        // Closing without writing needs both the local copy and the service's bill to already hold
        // this date. If only one of them matches, the date is written again through the callback.
        if (selectedSalePeriodDate == nextDate && billService.bill.salePeriodDate == nextDate) {
            showSalePeriodDatePicker = false
            return
        }
        selectedSalePeriodDate = nextDate
        latestOnSalePeriodDateChange(nextDate)
        latestOnModified()
        showSalePeriodDatePicker = false
    }

    // These effects run when the keys change, assigning the same values that the keyed remember
    // calls above already picked up.
    LaunchedEffect(salePeriod) {
        selectedSalePeriod = salePeriod
    }

    LaunchedEffect(salePeriodDate) {
        selectedSalePeriodDate = salePeriodDate
    }

    SalePeriodContent(
        modifier = modifier,
        salePeriod = selectedSalePeriod,
        salePeriodDate = selectedSalePeriodDate,
        onSalePeriodClick = { openSalePeriodPicker() },
        onSalePeriodDateClick = { openSalePeriodDatePicker() }
    )

    // The confirmed option's label is used as the period value itself, so the strings from
    // salePeriodOptions are exactly what gets stored.
    SelectSingle(
        controller = selectSalePeriodController,
        onConfirm = { value -> applySalePeriod(value.label) }
    )
    if (showSalePeriodDatePicker) {
        // The year range runs from 1999 to the year after the current one. The picker always opens
        // on today's date, formatted by DateUtils, whatever date is stored.
        DatePickerSingle(
            startYear = 1999,
            endYear = LocalDate.now().year + 1,
            value = DateUtils.formatDate(Date()),
            dateFormat = "yyyy-MM-dd",
            tip = "计划开始日期",
            onConfirm = { result -> applySalePeriodDate(result) },
            onCancel = { showSalePeriodDatePicker = false }
        )
    }
}

/**
 * Places the period row above the start-date row, showing the date row only when a period is set.
 */
@Composable
private fun SalePeriodContent(
    modifier: Modifier,
    salePeriod: String,
    salePeriodDate: String,
    onSalePeriodClick: () -> Unit,
    onSalePeriodDateClick: () -> Unit
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        SalePeriodMainRow(
            salePeriod = salePeriod,
            showDivider = salePeriod.isBlank(),
            onClick = onSalePeriodClick
        )
        if (salePeriod.isBlank().not()) {
            SalePeriodDateRow(
                salePeriodDate = salePeriodDate,
                onClick = onSalePeriodDateClick
            )
        }
    }
}

@Composable
private fun SalePeriodMainRow(
    salePeriod: String,
    showDivider: Boolean,
    onClick: () -> Unit
) {
    // indication is null on the clickable below, so the only press feedback is this pressed state
    // switching the background colour.
    val sourceInteractionSource = remember { MutableInteractionSource() }
    val isPressed by sourceInteractionSource.collectIsPressedWithQuickTapAsState()
    val isEmpty = salePeriod.isBlank()
    // A blank period is shown as the SALE_PERIOD_NONE text in the lighter, non-bold style,
    // matching how the picker preselects it.
    val displaySalePeriod = if (isEmpty) SALE_PERIOD_NONE else salePeriod

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = displayService.getFontSize(41f).dp)
                .background(
                    if (isPressed) {
                        colorResource(R.color.color_pressed)
                    } else {
                        colorResource(R.color.color_FFFFFF)
                    }
                )
                .clickable(
                    interactionSource = sourceInteractionSource,
                    indication = null,
                    onClick = onClick
                ),
            contentAlignment = Alignment.Center
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = displayService.getFontSize(41f).dp)
                    .padding(start = 15.dp, end = 13.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "计划售卖周期",
                    fontSize = displayService.getFontSize(14f).sp,
                    fontWeight = FontWeight.Normal,
                    color = colorResource(R.color.color_000000),
                    style = SalePeriodCompactTextStyle
                )
                Text(
                    text = displaySalePeriod,
                    modifier = Modifier
                        .weight(1f)
                        .padding(start = 10.dp),
                    fontSize = displayService.getFontSize(16f).sp,
                    fontWeight = if (isEmpty.not()) FontWeight.Bold else FontWeight.Normal,
                    color = if (isEmpty.not()) {
                        colorResource(R.color.color_000000)
                    } else {
                        colorResource(R.color.color_A9A9A9)
                    },
                    textAlign = TextAlign.End,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = SalePeriodCompactTextStyle
                )
                Icon(
                    symbol = "\uEAB5",
                    iconSize = 14f,
                    iconColor = colorResource(R.color.color_8B8B8B),
                    modifier = Modifier.padding(start = 6.dp)
                )
            }

            // The hint is a Box sibling aligned to BottomStart, so it overlays the lower edge of
            // the row rather than adding height; maxLines and ellipsis keep it to one line.
            Text(
                text = "到期将会收到系统提醒您是否调价，以计划开始日期当天开始计算",
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(start = 15.dp, end = 15.dp, bottom = 0.dp),
                fontSize = displayService.getFontSize(10f).sp,
                fontWeight = FontWeight.Normal,
                color = colorResource(R.color.color_C4C4C4),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = SalePeriodCompactTextStyle
            )
        }

        if (showDivider) {
            DividerLine()
        }
    }
}

/**
 * Start-date row, inset further (45dp start padding) on its own background to read as a child of
 * the period row, with the same pressed-state colour swap.
 */
@Composable
private fun SalePeriodDateRow(
    salePeriodDate: String,
    onClick: () -> Unit
) {
    val sourceInteractionSource = remember { MutableInteractionSource() }
    val isPressed by sourceInteractionSource.collectIsPressedWithQuickTapAsState()
    val isEmpty = salePeriodDate.isBlank()
    // A blank date shows a placeholder prompt instead, and is drawn in the grey, normal-weight
    // style.
    val displayDate = if (isEmpty) "请选择" else salePeriodDate

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = displayService.getFontSize(32f).dp)
            .background(
                if (isPressed) {
                    colorResource(R.color.color_pressed)
                } else {
                    colorResource(R.color.color_F0F0F0)
                }
            )
            .clickable(
                interactionSource = sourceInteractionSource,
                indication = null,
                onClick = onClick
            )
            .padding(start = 45.dp, end = 13.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = "计划开始日期",
            fontSize = displayService.getFontSize(14f).sp,
            fontWeight = FontWeight.Normal,
            color = colorResource(R.color.color_8B8B8B)
        )
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = displayDate,
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 10.dp),
                fontSize = displayService.getFontSize(16f).sp,
                fontWeight = if (isEmpty.not()) FontWeight.Bold else FontWeight.Normal,
                color = if (isEmpty.not()) {
                    colorResource(R.color.color_000000)
                } else {
                    colorResource(R.color.color_A9A9A9)
                },
                textAlign = TextAlign.End,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Icon(
                symbol = "\uEAB5",
                iconSize = 14f,
                iconColor = colorResource(R.color.color_8B8B8B),
                modifier = Modifier.padding(start = 5.dp)
            )
        }
    }
}

@Composable
private fun DividerLine() {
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

/**
 * Builds 201 entries: the SALE_PERIOD_NONE option first, then "1 天" through "200 天".
 */
private fun salePeriodOptions(): List<String> {
    return listOf(SALE_PERIOD_NONE) + (1..200).map { "$it 天" }
}

/**
 * Keeps only the text before the first space of getCarDate after trimming, so a value with a time
 * part reduces to its date part. If that leaves nothing, for example when getCarDate is blank, it
 * falls back to today's date formatted by DateUtils.
 */
private fun resolveSalePeriodDefaultDate(getCarDate: String): String {
    return getCarDate.trim().substringBefore(" ").ifBlank { DateUtils.formatDate(Date()) }
}

/**
 * Used both as the display text for an unset period and as the list option that clears it;
 * applySalePeriod turns it into an empty string, so it is never stored.
 */
private const val SALE_PERIOD_NONE = "不计划"

/**
 * Turning off includeFontPadding drops Android's extra font padding above and below the glyphs, so
 * the label, value and overlaid hint fit inside the compact main row.
 */
private val SalePeriodCompactTextStyle: TextStyle = TextStyle(
    platformStyle = PlatformTextStyle(
        includeFontPadding = false
    )
)
