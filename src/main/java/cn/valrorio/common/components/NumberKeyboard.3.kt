package cn.valrorio.common.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.R
import cn.valrorio.common.services.displayService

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

private fun numberKeyboardValidationMessage(
    nextValue: String,
    tip: String,
    unitLabel: String,
    unitPrecision: Int?,
    disabledTip: String
): String? {
    if (nextValue.isEmpty()) return null
    // These sentinel inputs bypass every check. "-1" is the negotiable-price marker shown as 面议,
    // and 纯电动 is the 马力 label of the X key.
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
    if (maxDecimalDigits != null) {
        // Without a point this is "", so whole numbers count as 0 decimals. For example, "12.345"
        // has 3, which is over a limit of 2.
        val decimalDigits = nextValue.substringAfter('.', "").length
        if (decimalDigits > maxDecimalDigits) {
            return "最多精确到小数点后${maxDecimalDigits}位数"
        }
    }

    // A value containing X cannot be parsed as a number, so only its integer length is limited
    // here and the numeric range checks below never run for it.
    if (nextValue.contains('X') || nextValue.contains('x')) {
        // For example, "-1234X.5" counts 5 integer digits: the part before the point with the
        // minus sign removed.
        val integerDigits = nextValue.substringBefore('.').removePrefix("-").length
        val maxIntegerDigits = if (unitLabel == "万元") 3 else 6
        return if (integerDigits > maxIntegerDigits) {
            if (unitLabel == "万元") {
                "金额太大啦，以万元为单位"
            } else if (disabledTip.isBlank()) {
                "金额太大啦，以元为单位"
            } else {
                // Over-long input outside 万元 is accepted silently when disabledTip is set.
                null
            }
        } else {
            null
        }
    }

    // Input that does not parse, such as "." or "1.", gets no message.
    val numericValue = nextValue.toDoubleOrNull() ?: return null
    return when (tip) {
        "账户余额" -> if (disabledTip.isBlank() && numericValue > 999999999.99999) "金额太大啦，以元为单位" else null
        "进店里程", "离店里程" -> if (disabledTip.isBlank() && numericValue > 999999999.99999) "里程太大啦，以公里为单位" else null
        "表显里程" -> {
            // Both limits equal 999万公里. In 万 units it is 999, otherwise 9,990,000 km.
            val maxValue = if (unitLabel.contains("万")) 999.0 else 999.0 * 10000
            if (disabledTip.isBlank() && numericValue > maxValue) "最大999万公里" else null
        }
        "座位数" -> if (disabledTip.isBlank() && numericValue > 100) "座位数不能超过100" else null
        else -> {
            val maxValue = if (unitLabel == "万元") 999.99 else 99999999999.99
            if (numericValue > maxValue) {
                // The 万元 message is returned even when disabledTip is set.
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

private fun bottomNumberKeyboardKey(
    item: Int,
    showNegative: Boolean,
    showX: Boolean,
    showPoint: Boolean
): String {
    // Keys 0, 1 and 2 form the bottom row. With negative enabled, showX and showPoint are ignored.
    // An empty string marks a blank key.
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

private fun displayNumberKeyboardValue(
    text: String,
    showNegative: Boolean,
    prefix: String
): String {
    // This is checked before the empty case so "-1" never gets the prefix.
    if (text == "-1" && !showNegative) return "面议"
    if (text.isEmpty()) return ""
    return "$prefix$text"
}
