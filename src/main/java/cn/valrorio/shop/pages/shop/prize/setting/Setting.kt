/*
 * Draws one prize activity's settings over a remembered PrizeSettingPageState. Params are applied
 * once on entry, and if that fails the page toasts and goes back. Rows read myForm and pass taps
 * to state methods that open the date picker or number keyboard, switch the person type, or edit
 * phone rows and remarks; prizeType and personType decide which rows appear. The bottom bar sends
 * delete and copy through onBackDelta and save through onBack. The helpers at the end compute the
 * remarks height, offset dates, digit filtering, list reading and response messages.
 */
package cn.valrorio.shop.pages.shop.prize.setting

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import cn.valrorio.common.components.DateTimePicker
import cn.valrorio.common.components.DateTimePickerController
import cn.valrorio.common.components.Keyboard
import cn.valrorio.common.components.KeyboardController
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.utils.Uni

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import org.json.JSONArray

/**
 * Settings of one prize activity (the detail page's record in the params): end time, draw times,
 * like count, who may draw and remarks; saved, copied as a new activity, or deleted.
 */
@Composable
fun ShopPrizeSettingPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onBackDelta: (Int) -> Unit = { onBack() },
) {
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    // The first frame draws the state's initial form, since params are applied only in the effect
    // below.
    val state = remember { PrizeSettingPageState() }
    val dateController = remember { DateTimePickerController() }
    val keyboardController = remember { KeyboardController() }
    val hideKeyboard = { focusManager.clearFocus() }
    val form = state.myForm

    LaunchedEffect(Unit) {
        // A false result shows a fail toast and leaves through onBack, so the user is not left on
        // an unfilled form.
        if (!state.applyPageParams(params)) {
            Uni.showFailToast("页面参数错误")
            onBack()
        }
    }
    // Keyed on Unit, so HideLoadingOnDispose's cleanup runs once, when the page leaves
    // composition.
    DisposableEffect(Unit) { HideLoadingOnDispose() }

    Box(modifier = Modifier.fillMaxSize().background(Color(0xFFF0F0F0))) {
        Column(modifier = Modifier.fillMaxSize()) {
            // Only prizeType 3 gets the first title; every other value gets the second.
            NavBar(title = if (form.prizeType == 3) "点赞活动设置" else "抽奖活动设置", onBackClick = onBack)
            Column(modifier = Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState())) {
                SettingRow("活动结束时间", state.getFollowDateDisplay()) { state.openDatePicker(dateController, hideKeyboard) }
                // Visibility by prizeType: 2 shows the like-count row and the draw rows, 3 shows
                // only the like-count row, and any other value shows only the draw rows.
                if (form.prizeType == 2 || form.prizeType == 3) {
                    // ifBlank also treats whitespace-only values as unset and shows the
                    // placeholder.
                    SettingRow("点赞达标数", form.likeCount.ifBlank { "请设置" }) { state.openLikeCountKeyboard(keyboardController, hideKeyboard) }
                }
                if (form.prizeType != 3) {
                    SettingRow("抽奖次数", form.prizeTimes.ifBlank { "请设置" }) { state.openTimesKeyboard(keyboardController, hideKeyboard) }
                    // The check mark follows personType, so the two rows act as a radio pair, and
                    // only personType 2 opens the phone list below.
                    SettingRow("抽奖人：不限", if (form.personType == 1) "✓" else "") { state.onTypeClick(1) }
                    SettingRow("抽奖人：指定客户", if (form.personType == 2) "✓" else "") { state.onTypeClick(2) }
                    if (form.personType == 2) {
                        // Rows have no key, so each callback captures the position; after a
                        // delete, later rows get their new indices on the next recomposition.
                        form.phoneList.forEachIndexed { index, item ->
                            Row(modifier = Modifier.padding(top = 1.dp).fillMaxWidth().background(Color.White).padding(16.dp)) {
                                Text("手机号")
                                // Each keystroke goes to onPhoneChange, and losing focus calls
                                // onPhoneBlur for the same index.
                                BasicTextField(
                                    value = item.phone,
                                    onValueChange = { state.onPhoneChange(index, it) },
                                    singleLine = true,
                                    modifier = Modifier
                                        .padding(horizontal = 15.dp)
                                        .weight(1f)
                                        .onFocusChanged { if (!it.isFocused) state.onPhoneBlur(index) },
                                )
                                // The first row has no delete action, so this UI never removes the
                                // last phone row.
                                if (index > 0) {
                                    Text("删除", color = Color(0xFFC40000), modifier = Modifier.clickable { state.delPhoneItem(index) })
                                }
                            }
                        }
                        SettingRow("添加手机号", "") { state.addPhoneItem() }
                    }
                }
                Text("备注", color = Color.Gray, modifier = Modifier.padding(16.dp))
                BasicTextField(
                    value = form.remarks,
                    onValueChange = { state.patchForm(PrizeSettingFormPatch(remarks = it)) },
                    modifier = Modifier.fillMaxWidth().height(state.getRemarksHeight().dp).background(Color.White).padding(16.dp),
                )
            }
            Row(modifier = Modifier.fillMaxWidth().padding(15.dp)) {
                // Delete and copy use onBackDelta, which defaults to onBack but lets a caller pop
                // several pages.
                BottomButton("删除", Color(0xFF8B8B8B), Modifier.weight(1f)) { state.onDeleteClick(scope, onBackDelta) }
                BottomButton("复制", Color(0xFF006000), Modifier.padding(horizontal = 10.dp).weight(1f)) { state.onCopyClick(scope, onBackDelta) }
                // With weights 1:1:2, save gets half the row and delete and copy a quarter each;
                // copy's quarter includes its 10dp side padding.
                BottomButton("保存", Color(0xFFC40000), Modifier.weight(2f)) {
                    // Clearing focus first triggers the blur handling of a focused phone field
                    // before the save starts.
                    hideKeyboard()
                    state.onSaveClick(scope, onBack)
                }
            }
        }
        DateTimePicker(controller = dateController)
        Keyboard(controller = keyboardController)
    }
}

@Composable
private fun SettingRow(title: String, value: String, onClick: () -> Unit) {
    // clickable comes before the inner padding, so the whole padded row responds to taps.
    Row(modifier = Modifier.padding(top = 1.dp).fillMaxWidth().background(Color.White).clickable(onClick = onClick).padding(16.dp)) {
        Text(title, modifier = Modifier.weight(1f))
        Text(value, color = Color(0xFFC40000))
    }
}

@Composable
private fun BottomButton(text: String, color: Color, modifier: Modifier, onClick: () -> Unit) {
    Text(
        text,
        color = Color.White,
        textAlign = TextAlign.Center,
        modifier = modifier.background(color).clickable(onClick = onClick).padding(12.dp),
    )
}

/** The remarks box grows with its lines, from 3 to 8 lines of 20dp. */
internal fun calculateRemarksHeight(remarks: String): Int = (remarks.count { it == '\n' } + 1).coerceIn(3, 8) * 20 + 32

/** Today plus [days] calendar days, as yyyy-MM-dd. */
internal fun getDateOffset(days: Int): String {
    // add rolls over months and years: adding 3 days on the 30th of a 31-day month gives the 2nd
    // of the next month, and negative days go back.
    val calendar = Calendar.getInstance()
    calendar.add(Calendar.DATE, days)
    return SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(calendar.time)
}

/** The picker's "yyyy-MM-dd HH:mm" label with seconds added, as endTime is kept. */
internal fun normalizePickedTime(value: String): String =
    if (value.matches(Regex("^\\d{4}-\\d{2}-\\d{2}\\s\\d{2}:\\d{2}$"))) "$value:00" else value

/**
 * Non-digits are dropped before truncating: "12a345" with maxLength 4 gives "1234". isDigit also
 * accepts non-ASCII Unicode digits.
 */
internal fun digitsOnly(value: String, maxLength: Int): String = value.filter(Char::isDigit).take(maxLength)

/**
 * A Kotlin List is returned as it is, a JSONArray is copied element by element with opt, and
 * anything else, including null, gives an empty list.
 */
internal fun asValueList(value: Any?): List<Any?> = when (value) {
    is List<*> -> value
    is JSONArray -> (0 until value.length()).map { value.opt(it) }
    else -> emptyList()
}

/**
 * A missing, null or blank msg falls back to default; other values become text through toString,
 * so the number 0 gives "0".
 */
internal fun responseMsg(response: Map<String, Any?>, default: String): String =
    response["msg"]?.toString()?.takeIf { it.isNotBlank() } ?: default
