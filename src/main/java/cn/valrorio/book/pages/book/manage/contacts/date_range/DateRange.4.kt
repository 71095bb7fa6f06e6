package cn.valrorio.book.pages.book.manage.contacts.date_range

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R
import cn.valrorio.common.components.DatePickerSingleResult
import cn.valrorio.common.components.SelectSingleController

/**
 * 日常记账的起止日期设置项
 */
private fun LazyListScope.dateRangeItem(
    redColor: Color,
    textColor: Color,
    subTextColor: Color,
    placeholderColor: Color,
    cardBg: Color,
    contactInfo: MutableState<DateRangeContactInfo>,
    controller: SelectSingleController,
    selectorField: MutableState<DateRangeField>,
    pickerField: MutableState<DateRangeField>,
    fixedField: MutableState<DateRangeField>,
) {
    // The whole daily start/end section is one lazy-list item, so both rows and their optional
    // fixed-date rows are recomposed and scrolled as a unit.
    item {
        val dailyStartDisplay = displayOf(contactInfo, DateRangeField.DailyStart)
        val dailyEndDisplay = displayOf(contactInfo, DateRangeField.DailyEnd)
        val dailyStartFixedDate = fixedValueOf(contactInfo, DateRangeField.DailyStart)
        val dailyEndFixedDate = fixedValueOf(contactInfo, DateRangeField.DailyEnd)
        // The remember blocks have no keys, so each lambda keeps the controller and state objects
        // from its first composition; passing new instances later will not reach these handlers.
        val onDailyStartClick = remember {
            { openSelector(controller, selectorField, pickerField, fixedField, contactInfo, DateRangeField.DailyStart) }
        }
        val onDailyEndClick = remember {
            { openSelector(controller, selectorField, pickerField, fixedField, contactInfo, DateRangeField.DailyEnd) }
        }
        val onDailyStartPick = remember {
            { openDatePicker(controller, fixedField, pickerField, selectorField, DateRangeField.DailyStart) }
        }
        val onDailyEndPick = remember {
            { openDatePicker(controller, fixedField, pickerField, selectorField, DateRangeField.DailyEnd) }
        }

        // The start and end rows share scopeName and note and differ only in their suffix, display
        // text, fixed value and handlers.
        DateRangeSection(
            scopeName = "日常记账",
            startSuffix = "开始日期",
            endSuffix = "结束日期",
            note = "以支出/收款日期计算",
            startDisplay = dailyStartDisplay,
            endDisplay = dailyEndDisplay,
            startValue = dailyStartFixedDate,
            endValue = dailyEndFixedDate,
            redColor = redColor,
            textColor = textColor,
            subTextColor = subTextColor,
            placeholderColor = placeholderColor,
            cardBg = cardBg,
            onStartClick = onDailyStartClick,
            onEndClick = onDailyEndClick,
            onStartPick = onDailyStartPick,
            onEndPick = onDailyEndPick,
        )
    }
}

/**
 * 清除选中的字段
 */
private fun clearFirstField(state: MutableState<DateRangeField>) {
    // Passing null clears the selection for the given state holder; this and clearSecondField do
    // the same thing and differ only in which state the caller passes.
    setSelectedField(state, null)
}

/**
 * 清除选中的字段
 */
private fun clearSecondField(state: MutableState<DateRangeField>) {
    setSelectedField(state, null)
}

/**
 * 当固定日期选择完成时，更新对应的数据和选择状态
 * @param field 要设置的字段
 * @param result 选择的日期结果
 */
private fun onFixedDatePicked(
    field: DateRangeField,
    contactInfo: MutableState<DateRangeContactInfo>,
    selectorField: MutableState<DateRangeField>,
    pickerField: MutableState<DateRangeField>,
    result: DatePickerSingleResult
) {
    // Only result.date is used from the picker result; the field, contact info and both selection
    // states are handed on so setFixedDate can store the date and update the selection together.
    setFixedDate(contactInfo, selectorField, pickerField, field, result.date)
}

@Composable
private fun DateRangeSection(
    scopeName: String,
    startSuffix: String,
    endSuffix: String,
    note: String,
    startDisplay: String,
    endDisplay: String,
    startValue: String,
    endValue: String,
    redColor: Color,
    textColor: Color,
    subTextColor: Color,
    placeholderColor: Color,
    cardBg: Color,
    onStartClick: () -> Unit,
    onEndClick: () -> Unit,
    onStartPick: () -> Unit,
    onEndPick: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 12.5.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        DateRangeSelectorRow(
            scopeName,
            startSuffix,
            startDisplay,
            note,
            redColor,
            textColor,
            subTextColor,
            cardBg,
            onStartClick,
        )
        // The fixed-date row is shown only when the start selector's display text is exactly
        // "选择固定日期", so this literal must match what displayOf returns for that choice.
        if (startDisplay == "选择固定日期") {
            HorizontalDivider(
                thickness = 0.5.dp,
                color = colorResource(R.color.color_DCDCDC),
            )
            DateRangeFixedDateRow(
                "选择开始日期",
                startValue,
                textColor,
                placeholderColor,
                cardBg,
                onStartPick,
            )
        }
        // A 2.5dp gap separates the start group from the end group, including its fixed-date row
        // when that row is present.
        Spacer(modifier = Modifier.height(2.5.dp))
        DateRangeSelectorRow(
            scopeName,
            endSuffix,
            endDisplay,
            note,
            redColor,
            textColor,
            subTextColor,
            cardBg,
            onEndClick,
        )
        // Same exact-text check as the start row; if the display label changes, the end fixed-date
        // row stops appearing.
        if (endDisplay == "选择固定日期") {
            HorizontalDivider(
                thickness = 0.5.dp,
                color = colorResource(R.color.color_DCDCDC),
            )
            DateRangeFixedDateRow(
                "选择结束日期",
                endValue,
                textColor,
                placeholderColor,
                cardBg,
                onEndPick,
            )
        }
    }
}
