/*
 * Renders a numeric keypad with a title row and a digit grid, and edits a string value one key at
 * a time. A tap flows from MainNumberKey or ActionNumberKey into the remembered keyClick, then
 * onKeyClick. onKeyClick handles hide, ok, the lock, delete and clear, and passes every other key
 * to appendKey. appendKey builds a candidate string, and applyCandidate checks it for length and
 * with numberKeyboardValidationMessage before updateValue commits it to local state and the
 * caller. The strings "-1" and "纯电动" are handled as whole-value tokens throughout, and the helper
 * functions at the end decide key layout, key labels and header text.
 */
package cn.valrorio.common.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import cn.valrorio.common.services.audioService
import cn.valrorio.common.utils.Uni
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import cn.valrorio.common.R
import cn.valrorio.common.services.displayService
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.ui.res.painterResource

// 交给外部自行处理关闭逻辑
@Composable
fun NumberKeyboard(
    tip: String,//异常提示
    // 键值输入
    value: String,
    onValueChange: (String) -> Unit={},
    // 键盘行数
    rows: Int = 4,
    // 是否显示小数点
    showDot: Boolean = false,
    showOk: Boolean = false,
    allowX: Boolean = false, // 是否允许输入 X
    keepNegativeOne: Boolean = false,
    // 是否显示错误
    showError: Boolean = false,
    // 键值输入范围
    range: ClosedRange<Float>? = null,
    unit:String="",
    // 异常提示
    disabledTip:String="键盘已锁定",
    disableModel:Boolean = false,
    // 小数位数上限，仅参与校验
    maxDecimalPlaces: Int? = null,
    // 输入值的最大长度
    maxLength: Int = if (keepNegativeOne) 6 else 5,
    prefix: String = "",
    valueColor: Color = Color(0xFFC40000),
    sureText: String = "确定",
    onHide: () -> Unit = {},
    onOk: (String) -> Unit = {},
) {
    // Haptic handle taken from the composition; performKeyFeedback uses it.
    val haptic = LocalHapticFeedback.current
    // Seeded from value only on first composition, because remember has no key; later edits build
    // on this state, and the header reads the caller's value, so the caller sees edits only
    // through onValueChange.
    var current by remember { mutableStateOf(value) }
    val hapticEnabled = true

    // Plays the short click sound, then the keyboard-tap haptic; onKeyClick calls it for every
    // non-empty key except hide, before the lock check.
    fun performKeyFeedback() {
        if (!hapticEnabled) {
            return
        }
        audioService.playShortClickFast()
        haptic.performHapticFeedback(HapticFeedbackType.KeyboardTap)
    }

    // Writes the local state and notifies the caller in the same step, so the next key builds on
    // what the caller was just told.
    fun updateValue(s: String) {
        current = s
        onValueChange(s)
    }

    // Gates a proposed full value: it checks length first, then the validation message, and
    // commits only if both pass. For example, with maxLength 5, "12345" plus "6" gives "123456" of
    // length 6, which is rejected without a toast unless showError is set.
    fun applyCandidate(candidate: String) {
        if (candidate.length > maxLength) {
            if (showError) {
                Uni.showToast("最多${maxLength}个字")
            }
            return
        }
        // On a message the toast is shown and current stays unchanged, so the rejected key has no
        // effect.
        val message = numberKeyboardValidationMessage(candidate, tip, unit, maxDecimalPlaces, disabledTip)
        if (message != null) {
            Uni.showToast(message)
            return
        }
        updateValue(candidate)
    }

    // Turns one key into the next candidate string based on current; the tokens "-1" and "纯电动"
    // replace the whole value instead of being concatenated.
    fun appendKey(key: String) {
        if ((key == "X" || key == "x") && !allowX) return
        if (key == "." && !showDot) return
        var text = current
        // A minus is accepted only as the first character; on any other text it is dropped.
        if (key == "-") {
            // 负号只能作为第一个字符
            if (text.isEmpty()) {
                applyCandidate("-")
            }
            return
        }
        if (key == "-1") {
            applyCandidate("-1")
            return
        }
        // Since && binds tighter than ||, a dot is refused on empty text, on "纯电动", or on "-1"
        // when keepNegativeOne is false.
        if (key == ".") {
            if (text.isEmpty() || text == "纯电动" || text == "-1" && !keepNegativeOne) {
                return
            }
            // Only one dot is allowed, and never right after a lone minus: "12" becomes "12.",
            // while "-" and "1.5" stay as they are.
            if (text != "-" && !text.contains('.')) {
                applyCandidate("$text.")
            }
            return
        }
        var next = key
        // 马力下输入 X 表示纯电动
        if (tip == "马力" && (key == "X" || key == "x") && allowX) {
            next = "纯电动"
        }
        // Clears the base when current is the "-1" token (unless keepNegativeOne), when a digit
        // follows "纯电动", or when "纯电动" itself is entered. So "纯电动" then "5" gives "5", never
        // "纯电动5".
        if (text == "-1" && !keepNegativeOne || text == "纯电动" && next != "纯电动" || next == "纯电动") {
            text = ""
        }
        // Collapses leading zeros: "0" plus "0" stays "0", and "0" plus "7" becomes "7". Any other
        // key is appended, so "0" plus "X" gives "0X".
        next = if (next == "0" && text == "0") {
            "0"
        } else if (text == "0" && next.length == 1 && next[0] in '1'..'9') {
            // 去掉前导 0
            next
        } else {
            text + next
        }
        applyCandidate(next)
    }

    // Dispatch order matters. Empty keys from blank placeholders are ignored. hide skips feedback
    // and the lock. ok gives feedback and reports current even while locked. Any other key is
    // blocked by the lock unless it is del or clear.
    fun onKeyClick(key: String) {
        if (key.isEmpty()) {
            return
        }
        if (key == "hide") {
            onHide()
            return
        }
        // Feedback plays before the lock check, so a blocked key still clicks and vibrates.
        performKeyFeedback()
        if (key == "ok") {
            onOk(current)
            return
        }
        // 锁定时只允许删除和清空
        if (disableModel && key != "del" && key != "clear") {
            if (disabledTip.isNotBlank()) {
                Uni.showToast(disabledTip)
            }
            return
        }
        val text = current
        if (key == "del") {
            if (text.isNotEmpty()) {
                // "-1" and "纯电动" are cleared as a whole. Otherwise the last character is dropped,
                // so "12.5" becomes "12.".
                updateValue(if (text != "-1" && text != "纯电动") text.dropLast(1) else "")
            }
            return
        }
        if (key == "clear") {
            updateValue("")
            return
        }
        appendKey(key)
    }

    // Cached tap handler, rebuilt only when a listed key changes; a new parameter read by
    // onKeyClick must be added here, or the cached lambda keeps its old value.
    val keyClick: (String) -> Unit =
        remember(
            onHide,
            onOk,
            disableModel,
            disabledTip,
            hapticEnabled,
            haptic,
            onValueChange,
            allowX,
            showDot,
            tip,
            keepNegativeOne,
            maxLength,
            showError,
            unit,
            maxDecimalPlaces
        ) {
            { key ->
                onKeyClick(key)
            }
        }

    // Same caching as keyClick, for the arrow image in the header, and it always takes the hide
    // path.
    val hideClick: () -> Unit =
        remember(
            onHide,
            onOk,
            disableModel,
            disabledTip,
            hapticEnabled,
            haptic,
            onValueChange,
            allowX,
            showDot,
            tip,
            keepNegativeOne,
            maxLength,
            showError,
            unit,
            maxDecimalPlaces
        ) {
            {
                onKeyClick("hide")
            }
        }
    // Collected as state, so a theme switch recomposes the panel with the matching colors and
    // icons.
    val isDarkMode by displayService.isDarkMode().collectAsState()
    val panelBackground = if (isDarkMode) Color(0xFF161616) else colorResource(R.color.color_DCDCDC)
    val titleColor = if (isDarkMode) Color(0xFFF0F0F0) else colorResource(R.color.color_272727)
    Column(
        Modifier
            .fillMaxWidth()
            .background(panelBackground)
            .padding(horizontal = 6.dp, vertical = 6.dp)
    ) {
        // 标题、当前值与收起按钮
        Row(Modifier.fillMaxWidth().height(40.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(text = tip, color = titleColor, fontSize = displayService.getFontSize(15f).sp)
            // Shows the caller's value, not current, and appends the unit only when that value is
            // non-empty; for example, "-1" without keepNegativeOne shows "面议" followed by the
            // unit.
            Text(
                text = displayNumberKeyboardValue(value, keepNegativeOne, prefix) + if (value.isNotEmpty()) unit else "",
                color = valueColor,
                fontSize = displayService.getFontSize(18f).sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f).padding(horizontal = 8.dp),
            )
            Image(
                painter = painterResource(if (isDarkMode) R.drawable.keyboard_arrowdown_light else R.drawable.keyboard_arrowdown_dark),
                contentDescription = null,
                modifier = Modifier.size(32.dp).clickable { hideClick() }
            )
        }
        // The digit grid takes three quarters of the width and the action column one quarter.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Column(Modifier.weight(3f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Three fixed digit rows plus a bottom row of three positions chosen by
                // bottomNumberKeyboardKey; blank positions still take up space.
                listOf(listOf("1", "2", "3"), listOf("4", "5", "6"), listOf("7", "8", "9"), (0..2).map {
                    bottomNumberKeyboardKey(it, keepNegativeOne, allowX, showDot)
                }).forEach { row ->
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // keyClick serves for both tap and long press; a long press on X sends a
                        // lowercase "x".
                        row.forEach { item ->
                            MainNumberKey(item, allowX, showDot, tip, Modifier.weight(1f), keyClick, keyClick)
                        }
                    }
                }
            }
            // 删除、清空与确定；锁定时删除和清空仍可用
            Column(Modifier.weight(1f).height(226.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // The delete key shows only its icon, so its label text is never drawn.
                ActionNumberKey(
                    "删除", "del", false, true,
                    if (isDarkMode) R.drawable.keyboard_del_light else R.drawable.keyboard_del_dark,
                    Modifier.fillMaxWidth().weight(1f), keyClick
                )
                ActionNumberKey("清空", "clear", false, false, 0, Modifier.fillMaxWidth().weight(1f), keyClick)
                // The confirm key takes weight 2; without it, delete and clear split the 226dp
                // column between them.
                if (showOk) {
                    ActionNumberKey(sureText, "ok", true, false, 0, Modifier.fillMaxWidth().weight(2f), keyClick)
                }
            }
        }
    }
}

// 主要键盘键，支持点按和长按两种动作。
@Composable
private fun MainNumberKey(
    item: String,
    showX: Boolean,
    showPoint: Boolean,
    tip: String,
    modifier: Modifier = Modifier,
    onClick: (String) -> Unit,
    onLongClick: (String) -> Unit,
) {
    // The label may differ from the key code: under 马力, "X" shows as "纯电动", and disabled X or dot
    // keys show blank.
    val text = displayNumberKeyboardKey(item, showX, showPoint, tip)
    val isDarkMode by displayService.isDarkMode().collectAsState()
    val bg = if (isDarkMode) Color(0xFF272727) else colorResource(R.color.color_FFFFFF)
    val textColor = if (isDarkMode) Color(0xFFF0F0F0) else colorResource(R.color.color_272727)
    val hintColor = if (isDarkMode) Color(0xFF8B8B8B) else colorResource(R.color.color_A9A9A9)
    // A long press acts only on an enabled X key, and a tap ignores empty placeholders, so blank
    // cells draw a box but emit nothing.
    Box(
        modifier = modifier
            .height(52.dp)
            .clip(RoundedCornerShape(5.dp))
            .background(bg)
            .combinedClickable(
                onLongClick = {
                    if (item == "X" && showX) onLongClick("x")
                },
                onClick = {
                    if (item.isNotEmpty()) onClick(item)
                },
            ),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // The dot shows as a larger bold middle dot, and "纯电动" uses a smaller font so three
            // characters fit the cell.
            val mainText = if (item == ".") "·" else text
            val fontSize = displayService.getFontSize(
                if (item == ".") 26f else if (text == "纯电动") 17f else 20f,
            ).sp
            val fontWeight = if (item == ".") FontWeight.Bold else FontWeight.Normal
            Text(
                text = mainText,
                modifier = Modifier.padding(top = 2.dp),
                fontSize = fontSize,
                fontWeight = fontWeight,
                color = textColor,
                textAlign = TextAlign.Center,
            )
            if (item == "X" && showX) {
                Text(
                    text = "长按是小写x",
                    color = hintColor,
                    fontSize = displayService.getFontSize(11f).sp,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}

/**
 * Action cell whose confirm variant uses a fixed red background and white bold text.
 * painterResource runs only when showDelIcon is true, so callers pass 0 for deleteIcon otherwise.
 */
@Composable
private fun ActionNumberKey(
    label: String,
    key: String,
    isConfirm: Boolean,
    showDelIcon: Boolean,
    deleteIcon: Int,
    modifier: Modifier = Modifier,
    onClick: (String) -> Unit
) {
    val isDarkMode by displayService.isDarkMode().collectAsState()
    val normalBackground = if (isDarkMode) Color(0xFF272727) else colorResource(R.color.color_FFFFFF)
    val normalTextColor = if (isDarkMode) Color(0xFFF0F0F0) else colorResource(R.color.color_272727)

    Box(
        modifier =
            modifier
                .clip(RoundedCornerShape(5.dp))
                .background(if (isConfirm) Color(0xFFC40000) else normalBackground)
                .clickable { onClick(key) },
        contentAlignment = Alignment.Center
    ) {
        if (showDelIcon) {
            Image(
                painter = painterResource(id = deleteIcon),
                contentDescription = null,
                modifier = Modifier.size(25.dp)
            )
        } else {
            Text(
                text = label,
                color = if (isConfirm) Color.White else normalTextColor,
                fontSize = displayService.getFontSize(18f).sp,
                fontWeight = if (isConfirm) FontWeight.Bold else FontWeight.Normal,
                textAlign = TextAlign.Center
            )
        }
    }
}

/**
 * Returns a toast message to reject nextValue, or null to accept it. The checks run in order:
 * sentinel tokens and 马力 pass, then decimal places by tip, then an integer-digit limit for values
 * with X, then a numeric ceiling by tip.
 */
private fun numberKeyboardValidationMessage(
    nextValue: String,
    tip: String,
    unitLabel: String,
    unitPrecision: Int?,
    disabledTip: String
): String? {
    if (nextValue.isEmpty()) return null
    if (nextValue == "-" || nextValue == "-1" || nextValue == "纯电动") return null
    // 马力不校验
    if (tip == "马力") return null

    // 精度校验：根据 tip 类型和单位确定精度
    val maxDecimalDigits = when (tip) {
        "表显里程" -> if (unitLabel.contains("万")) 4 else 2  // 公里:2, 万公里:4
        "账户余额" -> 2
        "进店里程" -> 2
        "离店里程" -> 2
        "座位数" -> null         // 不校验小数位
        else -> unitPrecision?.coerceAtLeast(0) // 其他场景跟随传入的精度
    }
    // Without a dot, substringAfter returns "", so integers count zero decimals; "12.345" against
    // a limit of 2 counts 3 and is rejected.
    if (maxDecimalDigits != null) {
        val decimalDigits = nextValue.substringAfter('.', "").length
        if (decimalDigits > maxDecimalDigits) {
            return "最多精确到小数点后${maxDecimalDigits}位数"
        }
    }

    // Values with X are not numeric, so their integer part is counted instead. For example,
    // "1234567X" with unit "元" has 8 characters, more than 6, and the X counts toward the length.
    // Outside "万元", the message appears only when disabledTip is blank, and the default
    // disabledTip is not blank.
    if (nextValue.contains('X') || nextValue.contains('x')) {
        val integerDigits = nextValue.substringBefore('.').removePrefix("-").length
        val maxIntegerDigits = if (unitLabel == "万元") 3 else 6
        return if (integerDigits > maxIntegerDigits) {
            if (unitLabel == "万元") {
                "金额太大啦，以万元为单位"
            } else if (disabledTip.isBlank()) {
                "金额太大啦，以元为单位"
            } else {
                null
            }
        } else {
            null
        }
    }

    // Text that does not parse is accepted; "12." parses as 12.0 and goes on to the range check.
    val numericValue = nextValue.toDoubleOrNull() ?: return null
    return when (tip) {
        "账户余额" -> if (disabledTip.isBlank() && numericValue > 999999999.99999) "金额太大啦，以元为单位" else null
        "进店里程", "离店里程" -> if (disabledTip.isBlank() && numericValue > 999999999.99999) "里程太大啦，以公里为单位" else null
        "表显里程" -> {
            // The limit is 999 when the unit contains "万", otherwise 9,990,000; both cases share
            // the 999万公里 message.
            val maxValue = if (unitLabel.contains("万")) 999.0 else 999.0 * 10000
            if (disabledTip.isBlank() && numericValue > maxValue) "最大999万公里" else null
        }
        "座位数" -> if (disabledTip.isBlank() && numericValue > 100) "座位数不能超过100" else null
        else -> {
            // The default ceiling is 999.99 in "万元" units; the "万元" message ignores disabledTip,
            // unlike the "元" one.
            val maxValue = if (unitLabel == "万元") 999.99 else 99999999999.99
            if (numericValue > maxValue) {
                if (unitLabel == "万元") {
                    "金额太大啦，以万元为单位"
                } else if (disabledTip.isBlank()) {
                    "金额太大啦，以元为单位"
                } else {
                    null
                }
            } else {
                null
            }
        }
    }
}

/**
 * Picks the label for bottom-row position 0, 1 or 2. The negative layout is always ".", "0", "-",
 * regardless of showX and showPoint. Otherwise it is "X", "0", "." with "" placeholders for
 * disabled keys.
 */
private fun bottomNumberKeyboardKey(
    item: Int,
    showNegative: Boolean,
    showX: Boolean,
    showPoint: Boolean
): String {
    return if (showNegative) {
        when (item) {
            0 -> "."
            1 -> "0"
            else -> "-"
        }
    } else {
        when (item) {
            0 -> if (showX) "X" else ""
            1 -> "0"
            else -> if (showPoint) "." else ""
        }
    }
}

/**
 * Maps a key code to its visible label; disabled X or dot keys map to "".
 */
private fun displayNumberKeyboardKey(
    item: String,
    showX: Boolean,
    showPoint: Boolean,
    tip: String
): String {
    return when (item) {
        "X" -> if (showX) if (tip == "马力") "纯电动" else "X" else ""
        "." -> if (showPoint) item else ""  // 不允许小数时不显示小数点
        else -> item
    }
}

/**
 * Header text: "-1" becomes "面议" only when negatives are not kept, and the prefix is added only to
 * a non-empty value.
 */
private fun displayNumberKeyboardValue(
    text: String,
    showNegative: Boolean,
    prefix: String
): String {
    if (text == "-1" && !showNegative) return "面议"
    if (text.isEmpty()) return ""
    return "$prefix$text"
}
