package cn.valrorio.book.pages.book.manage.close_acct.create

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.getDisplayService

// This part of the file holds the date-picker callbacks, the Cashbook page
// entry point, and the section title and title input composables.
// Used here, declared in other parts:
//   fun BookManageCloseAcctCreatePage(params: Map<String, Any>, onBack: () -> Unit, onNavigate: (String, Map<String, Any>) -> Unit)
//   fun setPickerVisible(visible: MutableState<Boolean>, value: Boolean)
//   fun openDate(visible: MutableState<*>, stockStart: MutableState<*>, stockEnd: MutableState<*>, soldStart: MutableState<*>, pickerIndex: MutableIntState, soldEnd: MutableState<*>, type: CloseAcctPickerType)
private fun openStockStartPicker(
    stockEndTimestampVisible: MutableState<Boolean>,
    stockStartTime: MutableState<Long>,
    stockEndTime: MutableState<Long>,
    soldTime: MutableState<Long>,
    datePickerTypeIndex: MutableIntState,
    showPickerTimestamp: MutableState<Long>
) {
    // The four open wrappers differ only in the picker type. Arguments are passed by position, so
    // their order must follow openDate's parameter list.
    openDate(
        stockEndTimestampVisible,
        stockStartTime,
        stockEndTime,
        soldTime,
        datePickerTypeIndex,
        showPickerTimestamp,
        CloseAcctPickerType.STOCK_START,
    )
}

private fun openStockEndPicker(
    stockEndTimestampVisible: MutableState<Boolean>,
    stockStartTime: MutableState<Long>,
    stockEndTime: MutableState<Long>,
    soldTime: MutableState<Long>,
    datePickerTypeIndex: MutableIntState,
    showPickerTimestamp: MutableState<Long>
) {
    openDate(
        stockEndTimestampVisible,
        stockStartTime,
        stockEndTime,
        soldTime,
        datePickerTypeIndex,
        showPickerTimestamp,
        CloseAcctPickerType.STOCK_END,
    )
}

private fun openSoldStartPicker(
    stockEndTimestampVisible: MutableState<Boolean>,
    stockStartTime: MutableState<Long>,
    stockEndTime: MutableState<Long>,
    soldTime: MutableState<Long>,
    datePickerTypeIndex: MutableIntState,
    showPickerTimestamp: MutableState<Long>
) {
    openDate(
        stockEndTimestampVisible,
        stockStartTime,
        stockEndTime,
        soldTime,
        datePickerTypeIndex,
        showPickerTimestamp,
        CloseAcctPickerType.SOLD_START,
    )
}

private fun openSoldEndPicker(
    stockEndTimestampVisible: MutableState<Boolean>,
    stockStartTime: MutableState<Long>,
    stockEndTime: MutableState<Long>,
    soldTime: MutableState<Long>,
    datePickerTypeIndex: MutableIntState,
    showPickerTimestamp: MutableState<Long>
) {
    openDate(
        stockEndTimestampVisible,
        stockStartTime,
        stockEndTime,
        soldTime,
        datePickerTypeIndex,
        showPickerTimestamp,
        CloseAcctPickerType.SOLD_END,
    )
}

/**
 * Only hides the picker; the picked timestamps and picker type index stay as they are.
 */
private fun hidePicker(stockEndTimestampVisible: MutableState<Boolean>) {
    setPickerVisible(stockEndTimestampVisible, false)
}

@Composable
fun CashbookManageCloseAcctCreatePage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
) {
    // Forwards unchanged to the Book page. The defaults let it be called with no arguments, and
    // navigation and back then do nothing.
    BookManageCloseAcctCreatePage(
        params = params,
        onBack = onBack,
        onNavigate = onNavigate
    )
}

@Composable
private fun SectionTitle(text: String, textColor: Color, modifier: Modifier = Modifier) {
    // Font size goes through the display service with 17 as the base, so it follows the user's
    // display scaling.
    Text(
        text = text,
        modifier = modifier
            .fillMaxWidth()
            .padding(start = 15.dp),
        color = textColor,
        fontSize = getDisplayService().getFontSize(17f).sp,
        fontWeight = FontWeight.Bold
    )
}

@Composable
private fun TitleInput(
    value: String,
    placeholder: String,
    textColor: Color,
    placeholderColor: Color,
    backgroundColor: Color,
    onValueChange: (String) -> Unit
) {
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier
            .padding(top = 10.dp)
            .fillMaxWidth(0.92f)
            .height(40.dp)
            .background(backgroundColor, RoundedCornerShape(4.dp))
            .padding(horizontal = 10.dp),
        textStyle = androidx.compose.ui.text.TextStyle(
            color = textColor,
            fontSize = getDisplayService().getFontSize(14f).sp
        ),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text),
        singleLine = true,
        decorationBox = { innerTextField ->
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxSize()) {
                // Placeholder and field share this Box so they overlap; the placeholder is drawn
                // first so the field sits on top and keeps the cursor and touches.
                Box(modifier = Modifier.weight(1f)) {
                    // The placeholder shows only while the value is empty and disappears on the
                    // first typed character.
                    if (value.isEmpty()) {
                        Text(text = placeholder, color = placeholderColor, fontSize = getDisplayService().getFontSize(14f).sp, maxLines = 1, overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis)
                    }
                    innerTextField()
                }
            }
        }
    )
}
