package cn.valrorio.book.pages.book.manage.contacts.date_range

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import cn.valrorio.common.components.SelectSingleController

// Lays out the stock and sold date-range sections, followed by a third section, as lazy list items.
fun LazyListScope.addDateRangeItems(
    color1: Color, color2: Color, color3: Color, color4: Color, color5: Color,
    contactInfo: MutableState<DateRangeContactInfo>,
    controller: SelectSingleController,
    startField: MutableState<DateRangeField>,
    endField: MutableState<DateRangeField>,
    pickerField: MutableState<DateRangeField>
) {
    // Each section is a separate lazy item. Its state reads happen inside the item's own content,
    // so a change to contactInfo recomposes only the items that read it.
    item {
        val displayStart = displayOf(contactInfo, DateRangeField.StockStart)
        val displayEnd = displayOf(contactInfo, DateRangeField.StockEnd)
        // The fixed values are read apart from the display text. The section gets both and uses
        // each for its own purpose.
        val fixedStart = fixedValueOf(contactInfo, DateRangeField.StockStart)
        val fixedEnd = fixedValueOf(contactInfo, DateRangeField.StockEnd)
        // Both sections pass the same start and end labels. Only the title and the hint, receive
        // date versus sale date, tell them apart.
        DateRangeSection(
            title = "库存",
            startLabel = "车辆开始日期",
            endLabel = "车辆结束日期",
            hint = "以收车日期计算",
            displayStart = displayStart,
            displayEnd = displayEnd,
            fixedStart = fixedStart,
            fixedEnd = fixedEnd,
            color1, color2, color3, color4, color5,
            onStartSelect = { openSelector(controller, startField, endField, pickerField, contactInfo, DateRangeField.StockStart) },
            onEndSelect = { openSelector(controller, startField, endField, pickerField, contactInfo, DateRangeField.StockEnd) },
            onStartPick = { openDatePicker(controller, pickerField, endField, startField, DateRangeField.StockStart) },
            onEndPick = { openDatePicker(controller, pickerField, endField, startField, DateRangeField.StockEnd) }
        )
    }
    // This mirrors the stock item, but every callback targets the Sold fields. Copying the stock
    // item without renaming those fields would make the sold controls edit the stock range.
    item {
        val displayStart = displayOf(contactInfo, DateRangeField.SoldStart)
        val displayEnd = displayOf(contactInfo, DateRangeField.SoldEnd)
        val fixedStart = fixedValueOf(contactInfo, DateRangeField.SoldStart)
        val fixedEnd = fixedValueOf(contactInfo, DateRangeField.SoldEnd)
        DateRangeSection(
            title = "已售",
            startLabel = "车辆开始日期",
            endLabel = "车辆结束日期",
            hint = "以销售日期计算",
            displayStart = displayStart,
            displayEnd = displayEnd,
            fixedStart = fixedStart,
            fixedEnd = fixedEnd,
            color1, color2, color3, color4, color5,
            onStartSelect = { openSelector(controller, startField, endField, pickerField, contactInfo, DateRangeField.SoldStart) },
            onEndSelect = { openSelector(controller, startField, endField, pickerField, contactInfo, DateRangeField.SoldEnd) },
            onStartPick = { openDatePicker(controller, pickerField, endField, startField, DateRangeField.SoldStart) },
            onEndPick = { openDatePicker(controller, pickerField, endField, startField, DateRangeField.SoldEnd) }
        )
    }
    item {
        // The third section gets the same controller and field states, so every section shares one
        // selector and picker.
        thirdSectionItem(color1, color2, color3, color4, color5, contactInfo, controller, startField, endField, pickerField)
    }
}
