package cn.valrorio.book.pages.book.manage.close_acct.create

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import org.json.JSONObject

/**
 * Null and JSONObject.NULL both give default; numbers are truncated toward zero (3.9 becomes 3)
 * and strings are trimmed first, so " 42 " gives 42 while "4.2" or "" gives default.
 */
private fun asLong(value: Any?, default: Long = 0L): Long = when (value) {
    null, JSONObject.NULL -> default
    is Number -> value.toLong()
    is String -> value.trim().toLongOrNull() ?: default
    else -> default
}

// Prefers "code", falling back to "status" when "code" is missing or not numeric.
private fun responseCode(body: Map<String, Any?>): Int =
    asLong(body["code"], asLong(body["status"])).toInt()

/**
 * A msg that is present but blank or only whitespace still falls back to default.
 */
private fun responseMessage(body: Map<String, Any?>, default: String): String =
    body["msg"].asText(default).takeUnless { it.isBlank() } ?: default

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

private fun bookManageCloseAcctCreatePageLambda18(callback: MutableState<String>, value: String) {
    callback.value = value
}

private fun bookManageCloseAcctCreatePageLambda21(callback: MutableState<String>, value: String) {
    callback.value = value
}

private fun bookManageCloseAcctCreatePageLambda24(callback: MutableState<String>, value: String) {
    callback.value = value
}

private fun bookManageCloseAcctCreatePageLambda27(callback: MutableIntState, value: Int) {
    callback.intValue = value
}

/**
 * This and the next entry point render the same page with the same arguments.
 */
@Composable
internal fun bookManageCloseAcctCreatePageLambda6(map: Map<String, Any?>, onBack: () -> Unit, onSubmit: (String, Map<String, Any?>) -> Unit) {
    BookManageCloseAcctCreatePage(map, onBack, onSubmit)
}

@Composable
internal fun bookManageCloseAcctCreatePageLambda61(map: Map<String, Any?>, onBack: () -> Unit, onSubmit: (String, Map<String, Any?>) -> Unit) {
    BookManageCloseAcctCreatePage(map, onBack, onSubmit)
}

@Composable
internal fun bottomActionLambda85(text: String, background: Color, content: Color, onClick: () -> Unit, modifier: Modifier) {
    BottomAction(text, background, content, onClick, modifier)
}

@Composable
internal fun cashbookManageCloseAcctCreatePageLambda66(map: Map<String, Any?>, onBack: () -> Unit, onSubmit: (String, Map<String, Any?>) -> Unit) {
    CashbookManageCloseAcctCreatePage(map, onBack, onSubmit)
}

@Composable
internal fun closeAcctTipsLambda81(color: Color) {
    CloseAcctTips(color)
}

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
    TitleInput(title, value, textColor, hintColor, borderColor, onValueChange)
}
