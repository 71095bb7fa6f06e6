package cn.valrorio.book.pages.book.car.sale.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.book.components.AutoScalePersonDateLayout
import cn.valrorio.common.components.DatePickerSingle
import cn.valrorio.common.components.DatePickerSingleResult
import cn.valrorio.common.models.BillSaleSubItem
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.DateUtils
import cn.valrorio.common.utils.Uni

import java.util.Calendar
import java.util.Date

/**
 * Row showing the payee or payer and the receipt date. Tapping the row picks the person, and
 * tapping the date opens a date picker.
 */
@Composable
private fun SaleChildPersonSection(
    item: BillSaleSubItem,
    index: Int,
    isRefund: Boolean,
    onPayPersonClick: (Int) -> Unit,
    onPayDatePick: (Int, String) -> Boolean
) {
    // Keyed on itemId and index, so a recycled row showing another item or position starts with
    // the dialog closed.
    var showPayDateDialog by remember(item.itemId, index) { mutableStateOf(false) }
    val interactionSource = remember { MutableInteractionSource() }
    // Read here because the row sets indication to null; this pressed flag drives the only press
    // highlight.
    val isPayPersonAndDatePressed = interactionSource.collectIsPressedAsState().value

    fun openPayDatePicker() {
        // onPayDatePick with an empty date tells whether the picker may be opened
        if (!onPayDatePick(index, "")) return
        Uni.hideKeyboard()
        showPayDateDialog = true
    }

    fun onPayDateConfirm(result: DatePickerSingleResult) {
        val dateResult = normalizeSaleDateText(result.date)
        // A date that normalizes to blank is not passed on, so onPayDatePick only ever receives an
        // empty string as the permission check.
        if (dateResult.isBlank()) return
        onPayDatePick(index, dateResult)
    }

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(34.dp)
                .background(if (isPayPersonAndDatePressed) colorResource(R.color.color_pressed) else Color.Transparent)
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    onClick = { onPayPersonClick(index) }
                ),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = if (isRefund) "付款人/日期" else "收款人/日期",
                modifier = Modifier.padding(start = 15.dp),
                color = colorResource(R.color.color_606060),
                fontSize = displayService.getFontSize(13f).sp
            )
            // Keeps only the text before the first space of receiptDate, dropping any time part.
            // An empty receiptDate stays an empty string.
            val payPersonAndDateAndDateTime = item.receiptDate.split(" ").firstOrNull() ?: ""
            val hasPayeeAvatar = hasPayeePortrait(item)
            // Leaves 27 dp more for the name when an avatar is drawn beside it.
            val payeeNameWidthDp = if (hasPayeeAvatar) 83.dp else 56.dp
            AutoScalePersonDateLayout(
                person = item.payee.name,
                dateText = payPersonAndDateAndDateTime,
                nameFontSize = displayService.getFontSize(14f),
                dateFontSize = displayService.getFontSize(14f),
                nameMaxWidth = payeeNameWidthDp,
                modifier = Modifier
                    .weight(1f)
                    .height(34.dp),
                autoScale = true,
                content = { panelWidth ->
                    SalePayPersonAndDateCell(
                        name = item.payee.name,
                        dateText = payPersonAndDateAndDateTime,
                        receiptAvatar = customerPortraitSource(item),
                        showFullDate = panelWidth >= 112f,
                        onClick = { onPayPersonClick(index) },
                        onDateClick = { openPayDatePicker() }
                    )
                }
            )
        }
        SaleWhiteDivider()
        if (showPayDateDialog) {
            // The picker runs from 1999 through next year, so a date up to a year ahead can be
            // chosen.
            val payDateYear = Calendar.getInstance().get(Calendar.YEAR) + 1
            DatePickerSingle(
                mStartYear = 1999,
                mEndYear = payDateYear,
                mSelectedDate = DateUtils.formatDate(Date()),
                mDateFormat = "yyyy-MM-dd",
                dialogTitle = if (isRefund) "付款日期" else "收款日期",
                showDay = true,
                onConfirm = ::onPayDateConfirm,
                onDismiss = { showPayDateDialog = false }
            )
        }
    }
}
