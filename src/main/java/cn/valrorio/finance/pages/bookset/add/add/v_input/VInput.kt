/*
 * Shows a one-line, tappable amount field for the bookkeeping entry screen. The map-based overload
 * reads "value" and "isFocus" and passes them to the typed overload. The typed overload turns the
 * value into text, picks gray, red or black for it, and draws it right-aligned with a red caret
 * bar when focused. One remembered interaction source links the click handler to the pressed
 * background. Two private helpers turn loosely typed map values into text and booleans.
 */
package cn.valrorio.finance.pages.bookset.add.add.v_input

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.common.services.displayService
import cn.valrorio.finance.R

/**
 * 以参数表驱动的输入金额组件
 * @param params 参数表，读取 "value" 与 "isFocus"
 * @param onBack 返回回调（当前未使用）
 */
@Composable
fun VInput(params: Map<String, Any?> = emptyMap(), onBack: () -> Unit = {}) {
    // A missing key reads as null, so the value shows the placeholder and isFocus falls back to
    // false.
    VInput(value = params["value"], isFocus = params["isFocus"].asBoolean())
}

/**
 * 功能描述：记账-输入金额的组件
 *
 * @param value 输入金额
 * @param isFocus 是否显示光标
 * @param onTap 点击输入框触发
 * @param onDollarTap 点击输入框时随 onTap 一并触发
 */
@Composable
fun VInput(value:Any? = "",isFocus: Boolean = false,modifier: Modifier = Modifier,onTap: ()-> Unit = {},onDollarTap: ()-> Unit = {}) {
    // Only strings, numbers and booleans produce text, so a Double 12.5 shows "12.5" while a list
    // shows the placeholder.
    val amountText = value.asValueText()
    val displayText = amountText.ifEmpty { "输入金额" }

    // 判断金额正负
    val amountColor = if (amountText.isEmpty()) {
        // 暂无金额时显示浅色文字
        colorResource(id = R.color.color_8B8B8B)
    } else {
        // 有金额时判断正负
        val amountValue = amountText.toDoubleOrNull()
        // Text that does not parse stays black, so a lone "-" typed so far is black and "-3" turns
        // red.
        if (amountValue != null && amountValue < 0) {
            colorResource(id = R.color.color_C40000) // 负数用红色
        } else {
            colorResource(id = R.color.color_000000) // 正数用黑色
        }
    }

    // 按压状态
    val pressedBackgroundColor = colorResource(id = R.color.color_pressed)
    // Remembering keeps one source across recompositions, so presses recorded by clickable reach
    // collectIsPressedAsState.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()

    // The Box lets the caret bar overlay the row at its end edge, independent of the text layout.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 30.dp),
        contentAlignment = Alignment.Center
    ){
        // 整个输入框区域可点击
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(30.dp)
                .padding(start = 10.dp)
                .background(if (!isPressed) Color.Transparent else pressedBackgroundColor) // 按压时显示背景色
                .clickable(
                    interactionSource = interactionSource,
                    indication = null // 移除默认的涟漪效果
                ) {
                    // Every tap calls onTap first, then onDollarTap.
                    onTap()
                    onDollarTap()
                }
                .padding(start = 10.dp, end = 15.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // 金额显示
            Text(
                text = displayText,
                color = amountColor, // 根据正负动态设置颜色
                fontSize = displayService.getFontSize(15f).sp,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1
            )
        }
        // The caret sits a fixed 36dp from the end and does not move with the text length.
        if(isFocus){
            Box(
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .padding(end = 36.dp)
                    .width(0.5.dp)
                    .height(19.dp)
                    .background(colorResource(id = R.color.color_C40000))
            )
        }
    }

}

// 仅字符串、数字与布尔值可转为显示文本，其余为空
private fun Any?.asValueText(): String {
    if (this == null) {
        return ""
    }
    if (this is String) {
        return this
    }
    // Any other type yields empty text, which the caller shows as the placeholder in gray.
    if (this !is Number && this !is Boolean) {
        return ""
    }
    // A Double 1.0 gives "1.0", and a Boolean gives "true" or "false", which does not parse as a
    // number and shows in black.
    return this.toString()
}

// 布尔值、非零数字、"true" 或 "1" 视为真，其余类型取默认值
private fun Any?.asBoolean(defaultValue: Boolean = false): Boolean {
    if (this is Boolean) {
        return this
    }
    if (this is Number) {
        // toInt truncates first, so 0.5 becomes 0 and reads as false.
        return this.toInt() != 0
    }
    if (this is String) {
        // The match is exact and case-sensitive, so "True" or " 1" give false, not the default.
        return this == "true" || this == "1"
    }
    // Null and every other type return defaultValue.
    return defaultValue
}
