/*
 * Renders the scrap-date field of a car bill form and lets the user pick a year and month.
 * MotorScrapDate holds a local copy of the date and a DatePickerController; tapping the row either
 * reports a permission denial or opens the picker in year-month mode. A confirmed, non-blank label
 * updates the local copy and is then passed to onScrapDateChange and onModified. By default every
 * input is read from the shared BillService bill, and MotorScrapDateRow only draws the row, its
 * hint and a divider.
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
import cn.valrorio.common.components.DatePickerController
import cn.valrorio.common.components.DatePickerMode
import cn.valrorio.common.components.DatePickerOptions
import cn.valrorio.common.components.DatePickerSortOrder
import cn.valrorio.common.components.Icon
import cn.valrorio.common.components.LabelDatePicker
import cn.valrorio.common.services.displayService

import java.util.Calendar

/**
 * 报废日期表单项，点击后以年月模式选择日期；
 * 无修改权限时调用 onPermissionDenied。
 */
@Composable
fun MotorScrapDate(
    service: BillService = BillService.getInstance(),
    modifier: Modifier = Modifier,
    scrapDate: String = service.bill.scrapDate,
    billType: String = service.bill.billType,
    wholesaleFlag: Boolean = service.bill.wholesaleFlag,
    canModifyBasicInfo: Boolean = service.canModifyBasicInfo(),
    canModifyInfo: Boolean = service.canModifyInfo(),
    overviewAuth: Boolean = service.overviewAuth(),
    onScrapDateChange: (String) -> Unit = { service.bill.scrapDate = it },
    onModified: () -> Unit = {},
    onPermissionDenied: () -> Unit = { service.showReadonlyTip() },
) {
    // Keyed on scrapDate, so a new value from the caller replaces the local copy and drops any
    // picked value that has not come back through scrapDate.
    var localScrapDate by remember(scrapDate) { mutableStateOf(scrapDate) }
    // The controller is remembered once and shared with LabelDatePicker below, so both calls to
    // open and the picker itself use the same instance across recompositions.
    val pickerController = remember { DatePickerController() }
    // The onConfirm lambda built in openDatePicker is kept by the picker after this composition,
    // so the callbacks are read through rememberUpdatedState to make it call the newest lambdas
    // passed in.
    val latestOnScrapDateChange by rememberUpdatedState(onScrapDateChange)
    val latestOnPermissionDenied by rememberUpdatedState(onPermissionDenied)
    val latestOnModified by rememberUpdatedState(onModified)
    // Any bill type other than the literal "新车" counts as syncing, which enables the hint text in
    // the row.
    val syncStore = billType != "新车"
    // Editing is blocked if any one of the three permission flags is false.
    val locked = !canModifyBasicInfo || !canModifyInfo || !overviewAuth

    fun openDatePicker() {
        if (locked) {
            latestOnPermissionDenied()
            return
        }
        // The picker always opens at the current month, not at the stored scrap date;
        // Calendar.MONTH is zero-based, so 0 becomes "01" after adding 1 and padding.
        val calendar = Calendar.getInstance()
        val currentYear = calendar.get(Calendar.YEAR)
        val currentMonth = (calendar.get(Calendar.MONTH) + 1).toString().padStart(2, '0')
        // The allowed range spans 101 whole years: from January of the current year minus 50
        // through December of the current year plus 50, listed newest first.
        pickerController.open(
            DatePickerOptions(
                mode = DatePickerMode.YEAR_MONTH,
                value = "$currentYear-$currentMonth",
                start = "${currentYear - 50}-01",
                end = "${currentYear + 50}-12",
                sortOrder = DatePickerSortOrder.DESC,
                format = "yyyy-MM",
                onConfirm = { picked ->
                    val nextValue = picked.label.trim()
                    if (nextValue.isNotBlank()) {
                        // A blank or whitespace-only label is ignored. Otherwise the local state
                        // is set first so the row shows the value at once, then the caller is
                        // told, then onModified fires.
                        localScrapDate = nextValue
                        latestOnScrapDateChange(nextValue)
                        latestOnModified()
                    }
                },
            )
        )
    }

    // Also copies scrapDate into the local state after each composition in which scrapDate
    // changed.
    LaunchedEffect(scrapDate) {
        localScrapDate = scrapDate
    }

    // The controller is shared with LabelDatePicker, and openDatePicker drives that picker through
    // pickerController.open.
    Column(modifier = modifier.fillMaxWidth().background(colorResource(R.color.color_FFFFFF))) {
        /**  报废日期 */
        MotorScrapDateRow(
            value = localScrapDate,
            isWholesale = wholesaleFlag,
            shouldSyncStore = syncStore,
            onRowClick = ::openDatePicker,
        )
        LabelDatePicker(pickerController)
    }
}

/**
 * Draws one tappable form row: a label, a required marker while the value is blank, the value or
 * the placeholder "请选择", a trailing icon, an optional hint line and a bottom divider.
 */
@Composable
private fun MotorScrapDateRow(
    value: String,
    isWholesale: Boolean,
    shouldSyncStore: Boolean,
    onRowClick: () -> Unit,
) {
    // The same interaction source is given to clickable below. Its pressed state swaps the row
    // background to color_pressed, which replaces the ripple turned off by indication = null.
    val dateInteractionSource = remember { MutableInteractionSource() }
    val isDatePressed = dateInteractionSource.collectIsPressedWithQuickTapAsState()
    val shownValue = value.ifBlank { "请选择" }
    // The hint shows only when the bill syncs: the wholesale text takes priority
    // over the store-sync text, and the store-sync text is hidden in sell-car mode.
    val hintText = if (!shouldSyncStore) {
        ""
    } else if (isWholesale) {
        "(批发必填项)"
    } else if (!BillService.getInstance().isSellCarMode()) {
        "(同步店铺)"
    } else {
        ""
    }

    Column(modifier = Modifier.fillMaxWidth().background(colorResource(R.color.color_FFFFFF))) {
        // The Box lets the hint Text overlap the Row and makes the full row width the click
        // target.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = displayService.getFontSize(41f).dp)
                .background(
                    colorResource(
                        if (isDatePressed.value) R.color.color_pressed else R.color.color_FFFFFF
                    )
                )
                .clickable(
                    interactionSource = dateInteractionSource,
                    indication = null,
                    onClick = onRowClick,
                ),
        ) {
            // The minimum height of 41 is scaled by displayService, so the row grows with the
            // font-size setting.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = displayService.getFontSize(41f).dp)
                    .padding(start = 15f.dp, end = 13f.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Row(
                    modifier = Modifier.heightIn(min = displayService.getFontSize(40f).dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = "报废日期",
                        color = colorResource(R.color.color_000000),
                        fontSize = displayService.getFontSize(14f).sp,
                        fontWeight = FontWeight.Normal,
                        style = createFormCompactTextStyle,
                    )
                    // The required marker disappears as soon as any non-blank value is set.
                    if (value.isBlank()) {
                        Image(
                            painter = painterResource(R.drawable.required),
                            contentDescription = null,
                            modifier = Modifier.padding(bottom = 6f.dp).size(7f.dp),
                            contentScale = ContentScale.Fit,
                        )
                    }
                }
                // weight(1f) gives the value all the width left between the label and the icon.
                // Long dates are cut to one line with an ellipsis. The placeholder is shown grey
                // and normal, and a real value black and bold.
                Text(
                    text = shownValue,
                    modifier = Modifier.weight(1f).padding(start = 10f.dp),
                    color = colorResource(
                        if (value.isBlank()) R.color.color_A9A9A9 else R.color.color_000000
                    ),
                    fontSize = displayService.getFontSize(16f).sp,
                    fontWeight = if (value.isBlank()) FontWeight.Normal else FontWeight.Bold,
                    textAlign = TextAlign.End,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = createFormCompactTextStyle,
                )
                // The trailing glyph is drawn with the Icon component at size 14, 5dp after the
                // value.
                Icon(
                    "\ueac3",
                    iconSize = 14f,
                    iconColor = colorResource(R.color.color_8B8B8B),
                    modifier = Modifier.padding(start = 5f.dp),
                )
            }
            // The hint is drawn over the bottom-left of the row inside the Box, so it adds no
            // height. It is red while a wholesale bill has no date set, and grey otherwise.
            if (hintText.isNotBlank()) {
                Text(
                    text = hintText,
                    color = colorResource(if (value.isBlank() && isWholesale) R.color.color_C40000 else R.color.color_C4C4C4),
                    fontSize = displayService.getFontSize(10f).sp,
                    fontWeight = FontWeight.Normal,
                    modifier = Modifier.align(Alignment.BottomStart).padding(start = 15f.dp, bottom = 0f.dp),
                    style = createFormCompactTextStyle,
                )
            }
        }
        // The divider is a 0.5dp line inset 15dp on both sides, so it does not reach the screen
        // edges.
        Row(modifier = Modifier.fillMaxWidth().padding(start = 15f.dp, end = 15f.dp)) {
            Box(
                modifier = Modifier.weight(1f).height(0.5f.dp).background(colorResource(R.color.color_F0F0F0))
            )
        }
    }
}
