/*
 * Holds small helpers for the close-account create page: four picker openers, a picker hider,
 * single-value state setters and composable wrappers. Each opener passes the same six states to
 * openDate and adds a fixed CloseAcctPickerType. hidePicker clears the same
 * stockEndTimestampVisible flag, so that one flag controls picker visibility for all four date
 * slots. The setters write one value into a Compose state holder. The wrappers pass their
 * arguments by position to the page and section composables and add no logic of their own.
 */
package cn.valrorio.book.pages.book.manage.close_acct.create

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R
import cn.valrorio.common.components.DatePickerBothDateTypeConfig
import cn.valrorio.common.components.DatePickerBoth
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.components.rememberHasUnsavedChanges
import cn.valrorio.common.utils.Uni
import java.time.LocalDate
import cn.valrorio.common.components.DatePickerBothResult
import cn.valrorio.common.services.getUserService
import cn.valrorio.common.utils.UniShowModalResult
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.getDisplayService
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.width
import androidx.compose.ui.text.style.TextOverflow
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.displayService
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import org.json.JSONArray
import org.json.JSONObject

/**
 * Each of these strings is also the picker type id that the confirm handler gets back through
 * dateType. Only the daily block reuses its id as the visible category label; the stock and sold
 * blocks show shorter labels.
 */

fun onRemarkChanged(
    state: MutableState<CloseAcctInfoState>,
    value: String
) {
    // copy keeps every other field and assigns a new object, so readers of state see the change.
    // The remark is stored untrimmed, so blank text is kept as given.
    state.value = state.value.copy(remark = value)
}


/**
 * Differs from the three openers below only in passing CloseAcctPickerType.STOCK_START. All four
 * share the same visibility flag, time states, type index and timestamp.
 */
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

/**
 * Passes STOCK_END. Apart from that it gets exactly the same six states as the stock-start opener.
 */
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

/**
 * The two sold openers receive the single soldTime state along with both stock times, just like
 * the stock openers.
 */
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

/**
 * Passes SOLD_END. It is the last of the four openers that differ only in the type constant.
 */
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
    // Clears the same stockEndTimestampVisible flag that all four openers pass to openDate,
    // whatever the picker type.
    setPickerVisible(stockEndTimestampVisible, false)
}


/**
 * Writes straight into the state holder with no range check, so zero or a negative Long is stored
 * as given.
 */
private fun bookManageCloseAcctCreatePageLambda9(callback: MutableLongState, value: Long) {
    callback.longValue = value
}

/**
 * Passing null clears the stored info.
 */
private fun bookManageCloseAcctCreatePageLambda12(callback: MutableState<CloseAcctInfoState?>, value: CloseAcctInfoState?) {
    callback.value = value
}

/**
 * This and the next two setters replace the string as a whole, with no trimming or length check,
 * so an empty string is stored as given.
 */
private fun bookManageCloseAcctCreatePageLambda18(callback: MutableState<String>, value: String) {
    callback.value = value
}

private fun bookManageCloseAcctCreatePageLambda21(callback: MutableState<String>, value: String) {
    callback.value = value
}

private fun bookManageCloseAcctCreatePageLambda24(callback: MutableState<String>, value: String) {
    callback.value = value
}

/**
 * Stores the Int with no range check, so a negative or out-of-range value reaches whatever reads
 * this state.
 */
private fun bookManageCloseAcctCreatePageLambda27(callback: MutableIntState, value: Int) {
    callback.intValue = value
}

/**
 * This and the next entry point render the same page with the same arguments.
 */
@Composable
internal fun bookManageCloseAcctCreatePageLambda6(map: Map<String, Any?>, onBack: () -> Unit, onSubmit: (String, Map<String, Any?>) -> Unit) {
    // Passes its three arguments by position; the map is handed over unchanged, including any null
    // values.
    BookManageCloseAcctCreatePage(map, onBack, onSubmit)
}

@Composable
internal fun bookManageCloseAcctCreatePageLambda61(map: Map<String, Any?>, onBack: () -> Unit, onSubmit: (String, Map<String, Any?>) -> Unit) {
    BookManageCloseAcctCreatePage(map, onBack, onSubmit)
}

@Composable
internal fun bottomActionLambda85(text: String, background: Color, content: Color, onClick: () -> Unit, modifier: Modifier) {
    // text, background and content follow BottomAction's order. background and content are both
    // Color, so swapping them would still compile but invert the colours.
    BottomAction(text, background, content, onClick, modifier)
}

@Composable
internal fun cashbookManageCloseAcctCreatePageLambda66(map: Map<String, Any?>, onBack: () -> Unit, onSubmit: (String, Map<String, Any?>) -> Unit) {
    // Sends the cashbook variant to CashbookManageCloseAcctCreatePage with the same three
    // arguments, rather than to the book page used by the two wrappers above.
    CashbookManageCloseAcctCreatePage(map, onBack, onSubmit)
}

@Composable
internal fun closeAcctTipsLambda81(color: Color) {
    CloseAcctTips(color)
}

/**
 * Only passes arguments on to DateBox. enabled and onClick go through untouched, so whether a
 * disabled box still reacts to taps depends on DateBox.
 */
@Composable
internal fun dateBoxLambda78(
    text: String,
    enabled: Boolean,
    backgroundColor: Color,
    borderColor: Color,
    textColor: Color,
    labelColor: Color,
    onClick: () -> Unit,
    modifier: Modifier
) {
    // Arguments are positional and four are Color, so reordering them would still compile but swap
    // the colours.
    DateBox(text, enabled, backgroundColor, borderColor, textColor, labelColor, onClick, modifier)
}

/**
 * startText and endText are passed separately from range and are not computed from it here.
 */
@Composable
internal fun dateRangeBlockLambda75(
    title: String,
    startText: String,
    endText: String,
    range: CloseDateRange,
    backgroundColor: Color,
    borderColor: Color,
    textColor: Color,
    labelColor: Color,
    onStartClick: () -> Unit,
    onEndClick: () -> Unit
) {
    // The start and end pairs and the four colours must keep the callee's order, since a swap
    // still compiles.
    DateRangeBlock(title, startText, endText, range, backgroundColor, borderColor, textColor, labelColor, onStartClick, onEndClick)
}

@Composable
internal fun innerDividerLambda79(color: Color) {
    InnerDivider(color)
}

@Composable
internal fun sectionTitleLambda67(title: String, color: Color, modifier: Modifier) {
    // modifier is passed on as given, so any size or padding comes from the caller.
    SectionTitle(title, color, modifier)
}

@Composable
internal fun titleInputLambda71(
    title: String,
    value: String,
    textColor: Color,
    hintColor: Color,
    borderColor: Color,
    onValueChange: (String) -> Unit
) {
    // The three Color arguments follow the two strings, and their order must match TitleInput's,
    // since a swap still compiles.
    TitleInput(title, value, textColor, hintColor, borderColor, onValueChange)
}
