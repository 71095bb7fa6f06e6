/*
 * Renders one sub-payment row of a bill: a label built from the index and refund flag, an amount
 * box, and a fixed unit label. The amount box takes one of three forms, chosen by canEditItemMoney
 * and useCustomKeyboard. Only the system-keyboard form edits text itself: it cleans each change
 * with sanitizeMoneyText, warns via hasPrecisionOverflow, writes the result into item.money.value
 * and passes it to onItemMoneyChange. The local moneyText mirrors item.money.value and is re-read
 * whenever that value, the item id or the index changes. This way, amounts set elsewhere, such as
 * through the custom keyboard path, appear in the row.
 */
package cn.valrorio.book.pages.book.car.cost.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.common.components.GifResourceImage
import cn.valrorio.common.models.BillCostSubItem
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.Uni

/**
 * 子款项金额组件：左侧款项名称，右侧金额框与"元"单位。
 *
 * 金额框有三种形态：自定义键盘下的只显示框、系统数字键盘输入框、不可编辑的只读框。
 */
@Composable
fun ChildMoney(
    amountInputModifier: Modifier = Modifier,
    item: BillCostSubItem = BillCostSubItem(),
    index: Int = 0,  // 子项索引，用于显示名称
    isRefund: Boolean = false,  // 是否退款款项，用于决定颜色
    canEditItemMoney: Boolean = false,
    useCustomKeyboard: Boolean = false,
    showAmountCursor: Boolean = false,
    onItemMoneyChange: (Int, String) -> Unit = { _, _ -> },
    onItemMoneyEditClick: (Int) -> Unit = {},
    onItemMoneyReadonlyClick: (Int) -> Unit = {}
) {
    // Keyed on itemId and index, so a different item placed at this position starts from its own
    // stored amount instead of keeping the previous row's text.
    var moneyText by remember(item.itemId, index) { mutableStateOf(item.money.value) }
    val moneyInteractionSource = remember { MutableInteractionSource() }
    // The interaction source is attached only to the read-only clickable below, so the pressed
    // highlight can only appear when the amount is not editable.
    val isMoneyPressed by moneyInteractionSource.collectIsPressedAsState()
    val dividerColor = colorResource(R.color.color_FFFFFF)
    
    // Resyncs the displayed text when item.money.value changes from outside this composable. After
    // a local edit it fires too, but it then just reassigns the same sanitized string.
    LaunchedEffect(item.itemId, index, item.money.value) {
        moneyText = item.money.value
    }
    
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(34.dp)
            .drawBehind {
                // 底部分隔线
                val strokeWidth = 0.5.dp.toPx()
                // The line is centred half a stroke above the bottom edge so its full width stays
                // inside the row's bounds instead of being clipped.
                val y = size.height - strokeWidth / 2
                drawLine(
                    color = dividerColor,
                    start = Offset(0f, y),
                    end = Offset(size.width, y),
                    strokeWidth = strokeWidth
                )
            }
            .background(if (isMoneyPressed) colorResource(R.color.color_pressed) else Color.Transparent),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // 款项名称：退款款项显示"第N笔退款"，正常款项显示"第N笔付款"，首笔为定金
        Text(
            text = if (isRefund) {
                "第${index + 1}笔退款"
            } else {
                // A non-refund item at index 0 is labelled as the deposit. Others count from one,
                // so index 2 gives the third payment label.
                if (index == 0) "已付定金(第1笔付款)" else "第${index + 1}笔付款"
            },
            modifier = Modifier
                .padding(start = 15.dp)
                .then(if (isRefund) Modifier.width(75.dp) else Modifier),
            fontSize = displayService.getFontSize(13f).sp,
            color = colorResource(R.color.color_606060),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        // 金额区域：不可编辑时整块可点击
        Row(
            modifier = Modifier
                .weight(1f)
                .then(
                    if (!canEditItemMoney) {
                        // indication is null, so the only visual press feedback is the row
                        // background driven by isMoneyPressed.
                        Modifier.clickable(
                            interactionSource = moneyInteractionSource,
                            indication = null,
                            onClick = { onItemMoneyReadonlyClick(index) }
                        )
                    } else {
                        Modifier
                    }
                ),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Editable with custom keyboard shows a tap-only box. Editable without it shows a real
            // text field. Otherwise the read-only box is shown and the whole area is clickable.
            if (canEditItemMoney) {
                if (useCustomKeyboard) {
                    // amountInputModifier reaches only this form; the other two boxes ignore it.
                    ChildMoneyCustomValueBox(
                        modifier = amountInputModifier,
                        value = moneyText,
                        isRefund = isRefund,
                        showAmountCursor = showAmountCursor,
                        onClick = { onItemMoneyEditClick(index) }
                    )
                } else {
                    ChildMoneyInputBox(
                        value = moneyText,
                        isRefund = isRefund,
                        onValueChange = { newValue ->
                            val sanitizedValue = sanitizeMoneyText(newValue.take(11))
                            if (hasPrecisionOverflow(newValue.take(11))) {
                                Uni.showToast("最多精确到小数点后2位数")
                            }
                            moneyText = sanitizedValue
                            item.money.value = sanitizedValue
                            onItemMoneyChange(index, sanitizedValue)
                        }
                    )
                }
            } else {
                // 不可编辑状态：只读显示
                ChildMoneyReadonlyValueBox(
                    value = moneyText,
                    isRefund = isRefund
                )
            }
            Text(
                text = "元",
                fontSize = displayService.getFontSize(14f).sp,
                color = colorResource(R.color.color_606060),
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(end = 15.dp)
            )
        }
    }
}

// 自定义键盘模式：只显示金额和光标，点击后交由外部键盘编辑
@Composable
private fun RowScope.ChildMoneyCustomValueBox(
    modifier: Modifier,
    value: String,
    isRefund: Boolean,
    showAmountCursor: Boolean,
    onClick: () -> Unit
) {
    // The caller's modifier is outermost, ahead of this box's own padding and weight. The weight
    // lets the box fill the width left beside the unit label.
    Row(
        modifier = modifier
            .padding(start = 10.dp, end = 5.dp)
            .height(28.dp)
            .weight(1f)
            .padding(vertical = 2.dp)
            .background(
                colorResource(R.color.color_FFFFFF),
                RoundedCornerShape(3.dp)
            )
            .clickable { onClick() }
            .padding(start = 5.dp, end = 5.dp),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = if (value.isBlank()) "请输入" else value,
            fontSize = displayService.getFontSize(if (value.isBlank()) 14f else 15f).sp,
            color = when {
                // A blank value shows the grey placeholder regardless of isRefund, because that
                // branch is checked first.
                value.isBlank() -> colorResource(R.color.color_8B8B8B)
                isRefund -> colorResource(R.color.color_606060)
                else -> colorResource(R.color.color_279F45)
            },
            fontWeight = if (value.isBlank()) FontWeight.Normal else FontWeight.Bold,
            textAlign = TextAlign.End,
            modifier = Modifier.weight(1f),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        Box(
            modifier = Modifier
                .padding(start = 1.dp)
                .width(2.dp)
                .height(16.dp),
            contentAlignment = Alignment.Center
        ) {
            // The cursor is hidden with alpha 0 rather than removed, so its 2dp slot stays and the
            // text does not shift when it blinks on or off.
            GifResourceImage(
                resId = R.drawable.cursor,
                modifier = Modifier
                    .width(2.dp)
                    .height(16.dp)
                    .alpha(if (showAmountCursor) 1f else 0f)
            )
        }
    }
}

// 系统数字键盘输入框
@Composable
private fun RowScope.ChildMoneyInputBox(
    value: String,
    isRefund: Boolean,
    onValueChange: (String) -> Unit
) {
    Box(
        modifier = Modifier
            .padding(start = 10.dp, end = 5.dp)
            .height(28.dp)
            .weight(1f)
            .padding(vertical = 2.dp)
            .background(
                colorResource(R.color.color_FFFFFF),
                RoundedCornerShape(3.dp)
            )
            .padding(start = 5.dp, end = 5.dp),
        contentAlignment = Alignment.CenterEnd
    ) {
        // The field is controlled: it shows whatever value the parent stores, so the parent's
        // sanitized text, not the raw keystrokes, is what remains visible.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            textStyle = TextStyle(
                fontSize = displayService.getFontSize(15f).sp,
                color = colorResource(if (isRefund) R.color.color_606060 else R.color.color_279F45),
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.End
            ),
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Decimal
            ),
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            decorationBox = { innerTextField ->
                if (value.isBlank()) {
                    // The placeholder is drawn only while the value is blank; innerTextField is
                    // still composed after it so the field keeps receiving input.
                    Text(
                        text = "请输入",
                        fontSize = displayService.getFontSize(14f).sp,
                        color = colorResource(R.color.color_8B8B8B),
                        textAlign = TextAlign.End,
                        modifier = Modifier.fillMaxWidth()
                    )
                }
                innerTextField()
            }
        )
    }
}

// 只读金额框
@Composable
private fun RowScope.ChildMoneyReadonlyValueBox(
    value: String,
    isRefund: Boolean
) {
    Box(
        modifier = Modifier
            .padding(start = 10.dp, end = 5.dp)
            .height(28.dp)
            .weight(1f)
            .padding(vertical = 2.dp)
            .background(
                colorResource(R.color.color_FFFFFF),
                RoundedCornerShape(3.dp)
            )
            .padding(start = 5.dp, end = 5.dp),
        contentAlignment = Alignment.CenterEnd
    ) {
        Text(
            text = if (value.isBlank()) "请输入" else value,
            fontSize = displayService.getFontSize(15f).sp,
            color = when {
                // Unlike the custom box, isRefund is checked before blankness here, so a blank
                // refund amount shows the placeholder in the refund colour rather than grey.
                isRefund -> colorResource(R.color.color_606060)
                value.isBlank() -> colorResource(R.color.color_8B8B8B)
                else -> colorResource(R.color.color_279F45)
            },
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.End,
            modifier = Modifier.fillMaxWidth(),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * Returns an empty string for blank input, or for input with no digits and at most a bare dot.
 */
private fun sanitizeMoneyText(value: String): String {
    // Whitespace anywhere is removed, not only at the ends, so "1 2" becomes "12".
    val compact = value.trim().replace("\\s".toRegex(), "")
    if (compact.isEmpty()) return ""
    // Only digits and dots survive; signs, commas and letters are dropped.
    var cleaned = compact.replace(Regex("[^0-9.]"), "")
    // The first dot's index is the same before and after the later dots are stripped, so it is
    // reused for the check at the fraction step.
    val dotIndex = cleaned.indexOf('.')
    if (dotIndex >= 0) {
        // Keeps the first dot and deletes every later one. For example, "12.3.4" becomes "12.34".
        cleaned = cleaned.substring(0, dotIndex + 1) + cleaned.substring(dotIndex + 1).replace(".", "")
    }
    if (cleaned.isEmpty() || cleaned == ".") return ""
    if (dotIndex >= 0) {
        val parts = cleaned.split(".")
        if (parts.size > 1 && parts[1].length > 2) {
            // Truncates, not rounds, the fraction to two digits. For example, "5.678" becomes
            // "5.67". A trailing "1." or a leading ".5" is left as is.
            cleaned = parts[0] + "." + parts[1].substring(0, 2)
        }
    }
    return cleaned
}

/**
 * Works on the raw capped text, separately from sanitizeMoneyText, so the warning reflects what
 * was typed rather than the cleaned result.
 */
private fun hasPrecisionOverflow(raw: String): Boolean {
    val compact = raw.trim().replace("\\s".toRegex(), "")
    val dotIndex = compact.indexOf('.')
    if (dotIndex < 0) return false
    // Counts every character after the first dot, with later dots removed. For example, "1.2.34"
    // has tail "234" of length 3, so it reports overflow.
    val tail = compact.substring(dotIndex + 1).replace(".", "")
    return tail.length > 2
}
