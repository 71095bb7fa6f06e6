/*
 * Renders one sale sub-bill entry as two stacked rows: a payment or refund amount, and a fee, each
 * ending in a yuan unit label. ChildMoney builds the titles and colors, keeps a local text copy of
 * the amount, and hands both rows to ChildMoneyRow. ChildMoneyRow draws the separator and pressed
 * background, sends a row click to the edit or read-only callback, and picks one of three value
 * boxes. Typed amounts are capped at 11 characters and passed through sanitizeSaleChildMoneyText,
 * while hasSaleChildMoneyPrecisionOverflow decides whether the two-decimal toast is shown.
 */
package cn.valrorio.book.pages.book.car.sale.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.common.components.GifResourceImage
import cn.valrorio.common.models.BillSaleSubItem
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.Uni

// 功能：销售子账单金额组件，包含收款行与手续费行的展示与输入。
@Composable
fun ChildMoney(
    amountInputModifier: Modifier = Modifier,
    serviceChargeInputModifier: Modifier = Modifier,
    item: BillSaleSubItem = BillSaleSubItem(),
    index: Int = 0,
    isRefund: Boolean = false,
    canEditItemMoney: Boolean = false,
    canEditServiceCharge: Boolean = false,
    useCustomKeyboard: Boolean = false,
    showAmountCursor: Boolean = false,
    showServiceChargeCursor: Boolean = false,
    onItemMoneyChange: (Int, String) -> Unit = { _, _ -> },
    onItemMoneyEditClick: (Int) -> Unit = {},
    onServiceChargeChange: (Int, String) -> Unit = { _, _ -> },
    onItemMoneyReadonlyClick: (Int) -> Unit = {},
    onServiceChargeReadonlyClick: (Int) -> Unit = {},
    onServiceChargeEditClick: (Int) -> Unit = {}
) {
    // 功能：当前收款行的 ID，用作本地状态的记忆键。
    val currentItemIndex = item.itemId
    // 功能：维护当前收款输入框的本地文本状态。
    val itemMoneyValue = remember(currentItemIndex, index) { mutableStateOf(item.money.value) }
    // 功能：当前收款值变化时同步输入框文本。
    LaunchedEffect(currentItemIndex, index, item.money.value) {
        // Relaunches whenever the item id, the index or the model amount changes, so an amount set
        // from outside replaces the local text; the keyed remember alone would only reset when the
        // id or index changes.
        itemMoneyValue.value = item.money.value
    }
    // 功能：根据退款/收款与序号展示“第N笔”标题，首笔收款显示为已收定金。
    val itemTitle = if (isRefund) {
        "第${index + 1}笔退款"
    } else if (index == 0) {
        "已收定金(第1笔收款)"
    } else {
        "第${index + 1}笔收款"
    }
    // 功能：读取当前输入框文本。
    val showTitle = itemMoneyValue.value
    // 功能：退款行金额使用灰色，收款行金额使用红色。
    val moneyColor = if (isRefund) R.color.color_606060 else R.color.color_C40000
    // 功能：退款行固定标题列宽。
    val itemMoneyTitleWidth = if (isRefund) 75.dp else null

    Column(modifier = Modifier.fillMaxWidth()) {
        // The amount row uses a 28dp height with 2dp inner vertical padding, so its white box is
        // 24dp tall. Typed text goes to the local state and to item.money before the callback, so
        // the effect above relaunches with the same text and leaves the field as it is.
        ChildMoneyRow(
            modifier = amountInputModifier,
            name = itemTitle,
            value = showTitle,
            isRefund = isRefund,
            canEdit = canEditItemMoney,
            useCustomKeyboard = useCustomKeyboard,
            showCursor = showAmountCursor,
            moneyColor = moneyColor,
            rowHeight = 28.dp,
            inputVerticalPadding = 2.dp,
            fixedNameWidth = itemMoneyTitleWidth,
            onValueChange = {
                // 功能：同步当前输入框文本。
                itemMoneyValue.value = it
                // 功能：同步更新子项金额并通知外部。
                item.money.value = it
                onItemMoneyChange(index, it)
            },
            onEditClick = { onItemMoneyEditClick(index) },
            onReadonlyClick = { onItemMoneyReadonlyClick(index) }
        )

        // The fee row always passes useCustomKeyboard = true and the prefix "-", so ChildMoneyRow
        // never gives it the native field or the read-only box. It always gets ChildMoneyTextBox,
        // shown as "-" plus the fee, and its value is read straight from item.serviceCharge with
        // no local copy.
        ChildMoneyRow(
            modifier = serviceChargeInputModifier,
            name = "刷卡/提现/中介/代办等手续费",
            value = item.serviceCharge.value,
            isRefund = false,
            canEdit = canEditServiceCharge,
            useCustomKeyboard = true,
            showCursor = showServiceChargeCursor,
            moneyColor = R.color.color_279F45,
            prefix = "-",
            onValueChange = {
                // 功能：将手续费变更连同序号通知外部。
                onServiceChargeChange(index, it)
            },
            onEditClick = {
                // 功能：通过外部传入的回调处理手续费编辑点击。
                onServiceChargeEditClick(index)
            },
            onReadonlyClick = {
                // 功能：通过外部传入的回调处理手续费只读点击。
                onServiceChargeReadonlyClick(index)
            }
        )
    }
}

@Composable
private fun ChildMoneyRow(
    modifier: Modifier,
    name: String,
    value: String,
    isRefund: Boolean,
    canEdit: Boolean,
    useCustomKeyboard: Boolean,
    showCursor: Boolean,
    moneyColor: Int,
    prefix: String = "",
    rowHeight: Dp = 34.dp,
    inputVerticalPadding: Dp = 0.dp,
    fixedNameWidth: Dp? = null,
    onValueChange: (String) -> Unit,
    onEditClick: () -> Unit,
    onReadonlyClick: () -> Unit
) {
    // 功能：金额行交互源，用于点击与按压态。
    val interactionSource = remember { MutableInteractionSource() }
    // 功能：监听当前行是否按下，按下时显示“pressed”背景。
    val isPressed by interactionSource.collectIsPressedAsState()
    // 功能：使用自定义键盘的可编辑行或只读行才挂载点击。
    val isClickable = (canEdit && useCustomKeyboard) || !canEdit
    // 功能：抽出分隔线颜色，方便行级 modifier 复用。
    val separatorColor = colorResource(R.color.color_FFFFFF)
    // 功能：统一处理整行高度、白色分隔线和按压背景。
    val rowModifier = modifier
        .fillMaxWidth()
        .height(rowHeight)
        .drawBehind {
            val strokeWidth = 0.5.dp.toPx()
            // Places the stroke half a width above the bottom edge so it lies fully inside the
            // row; at 0.5dp and density 2 the stroke is 1px and y is the height minus 0.5px.
            val y = size.height - strokeWidth / 2
            // The line is painted before the background modifier further down the chain, so while
            // the row is pressed the pressed color is drawn over it.
            drawLine(
                color = separatorColor,
                start = Offset(0f, y),
                end = Offset(size.width, y),
                strokeWidth = strokeWidth
            )
        }
        .background(
            color = if (isPressed) {
                // Press interactions reach interactionSource only through the clickable below, so
                // this is reached only on clickable rows; the native-field row never shows it.
                colorResource(R.color.color_pressed)
            } else {
                Color.Transparent
            }
        )
        .then(
            // 功能：可点击时挂载无涟漪的整行点击。
            if (isClickable) {
                // isClickable is false only when canEdit is true and useCustomKeyboard is false,
                // so the row holding the native text field gets no row-level click handler.
                Modifier.clickable(
                    interactionSource = interactionSource,
                    indication = null
                ) {
                    // 功能：可编辑行触发编辑回调，其余可点击行触发只读回调。
                    val canFill = canEdit && useCustomKeyboard
                    // Because that case was excluded above, canFill is false here only when
                    // canEdit is false; onReadonlyClick is therefore reached only from read-only
                    // rows.
                    if (canFill) {
                        onEditClick()
                    } else {
                        onReadonlyClick()
                    }
                }
            } else {
                Modifier
            }
        )

    Row(
        modifier = rowModifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // This title has no weight, so it is measured first and the inner Row below gets the
        // remaining width. With fixedNameWidth the title column is the padding plus the width,
        // e.g. 15dp + 75dp = 90dp on refund rows.
        Text(
            text = name,
            modifier = Modifier
                .padding(start = 15.dp)
                .then(
                    if (fixedNameWidth != null) {
                        // 功能：指定标题列宽时固定宽度。
                        Modifier.width(fixedNameWidth)
                    } else {
                        Modifier
                    }
                ),
            color = colorResource(R.color.color_606060),
            fontSize = (displayService.getFontSize(13f)).sp,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 1
        )

        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Canedit without the custom keyboard gets the native field, and read-only with a
            // blank prefix gets the read-only box. Everything else, meaning custom-keyboard
            // editing or read-only with a prefix, gets the text box with prefix and cursor.
            if (canEdit && !useCustomKeyboard) {
                // 功能：可编辑且不使用自定义键盘时显示原生输入框。
                ChildMoneyInputBox(
                    value = value,
                    isRefund = isRefund,
                    moneyColor = moneyColor,
                    inputVerticalPadding = inputVerticalPadding,
                    onValueChange = onValueChange
                )
            } else if (!canEdit && prefix.isBlank()) {
                // 功能：不可编辑且无前缀时显示只读文本框。
                ChildMoneyReadonlyTextBox(
                    value = value,
                    isRefund = isRefund,
                    moneyColor = moneyColor,
                    inputVerticalPadding = inputVerticalPadding
                )
            } else {
                // 功能：其余情况显示带前缀与光标的文本框。
                ChildMoneyTextBox(
                    value = value,
                    prefix = prefix,
                    isRefund = isRefund,
                    moneyColor = moneyColor,
                    inputVerticalPadding = inputVerticalPadding,
                    showCursor = showCursor
                )
            }

            // Sits after the weighted value box inside this group, so the unit label stays at the
            // right edge while the box takes the leftover width.
            Text(
                text = "元",
                modifier = Modifier.padding(end = 15.dp),
                color = colorResource(R.color.color_606060),
                fontSize = (displayService.getFontSize(14f)).sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

/**
 * A native decimal-keyboard field that shows the value passed in and reports each edit only as a
 * cleaned string, so the displayed text changes only once the caller feeds that string back as
 * value.
 */
@Composable
private fun RowScope.ChildMoneyInputBox(
    value: String,
    isRefund: Boolean,
    moneyColor: Int,
    inputVerticalPadding: Dp,
    onValueChange: (String) -> Unit
) {
    // 功能：输入框白底圆角形状。
    val inputShape = RoundedCornerShape(3.dp)
    // 功能：金额输入使用小数键盘。
    val keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)
    // 功能：金额输入框文字样式：加粗、右对齐，退款行为灰色。
    val textStyle = TextStyle(
        color = colorResource(if (isRefund) R.color.color_606060 else moneyColor),
        fontSize = (displayService.getFontSize(15f)).sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.End
    )

    // 功能：金额输入框修饰符链。
    val inputModifier = Modifier
        .padding(start = 10.dp, end = 5.dp)
        .height(28.dp)
        .weight(1f)
        .padding(vertical = inputVerticalPadding)
        .background(colorResource(R.color.color_FFFFFF), inputShape)
        .padding(horizontal = 5.dp)

    // The raw text is cut to 11 characters before cleaning, so characters that are removed later
    // still count toward the cap; e.g. "12345678901.5" becomes "12345678901" and the decimal part
    // is lost.
    BasicTextField(
        value = value,
        onValueChange = { rawValue ->
            // 功能：输入最多保留11个字符。
            val limitedValue = rawValue.take(11)
            // 功能：只保留数字和小数点，并限制最多两位小数。
            val allowedValue = sanitizeSaleChildMoneyText(limitedValue)
            if (hasSaleChildMoneyPrecisionOverflow(limitedValue)) {
                // The check runs on the capped raw text, not the cleaned text. For "1.234" it
                // finds three decimal characters, so the toast shows while "1.23" is still passed
                // on.
                Uni.showToast("最多精确到小数点后2位数")
            }
            onValueChange(allowedValue)
        },
        modifier = inputModifier,
        textStyle = textStyle,
        keyboardOptions = keyboardOptions,
        singleLine = true,
        decorationBox = { innerTextField ->
            // 功能：输入内容与占位提示靠右显示。
            Box(
                modifier = Modifier.fillMaxWidth(),
                contentAlignment = Alignment.CenterEnd
            ) {
                // 功能：未输入时展示灰色“请输入”占位提示。
                if (value.isBlank()) {
                    // Drawn in the same end-aligned box as the inner text field; with an empty
                    // value the field paints nothing, so only the hint is visible.
                    Text(
                        text = "请输入",
                        color = colorResource(R.color.color_8B8B8B),
                        fontSize = (displayService.getFontSize(14f)).sp
                    )
                }
                innerTextField()
            }
        }
    )
}

/**
 * A static, cursorless value box for read-only rows without a prefix.
 */
@Composable
private fun RowScope.ChildMoneyReadonlyTextBox(
    value: String,
    isRefund: Boolean,
    moneyColor: Int,
    inputVerticalPadding: Dp
) {
    // 功能：只读文本框白底圆角形状。
    val boxShape = RoundedCornerShape(3.dp)
    // 功能：只读文本框修饰符链。
    val boxModifier = Modifier
        .padding(start = 10.dp, end = 5.dp)
        .height(28.dp)
        .weight(1f)
        .padding(vertical = inputVerticalPadding)
        .background(colorResource(R.color.color_FFFFFF), boxShape)
        .padding(horizontal = 5.dp)
    // 功能：文字色按“退款灰色 / 空值占位灰色 / 正式值业务色”区分。
    val displayColor = if (isRefund) {
        // Refund is tested first, so a blank refund row shows the hint in refund gray rather than
        // placeholder gray, unlike ChildMoneyTextBox, which tests for blank first.
        colorResource(R.color.color_606060)
    } else if (value.isBlank()) {
        colorResource(R.color.color_8B8B8B)
    } else {
        colorResource(moneyColor)
    }

    // 功能：内容右对齐显示，空值时显示“请输入”。
    Box(
        modifier = boxModifier,
        contentAlignment = Alignment.CenterEnd
    ) {
        // Turning off font padding and setting the line height equal to the font size keeps the
        // text close to its font height, so it fits and centers in the short white box.
        Text(
            text = if (value.isBlank()) "请输入" else value,
            color = displayColor,
            fontSize = (displayService.getFontSize(15f)).sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.End,
            lineHeight = (displayService.getFontSize(15f)).sp,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 1,
            style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false))
        )
    }
}

/**
 * A display-only box used for custom-keyboard editing and for prefixed read-only rows; it never
 * edits text, and only shows the prefix plus the value and a cursor slot controlled by showCursor.
 */
@Composable
private fun RowScope.ChildMoneyTextBox(
    value: String,
    prefix: String,
    isRefund: Boolean,
    moneyColor: Int,
    inputVerticalPadding: Dp,
    showCursor: Boolean
) {
    // 功能：文本框白底圆角形状。
    val textBoxShape = RoundedCornerShape(3.dp)
    // 功能：文本框修饰符链。
    val textBoxModifier = Modifier
        .padding(start = 10.dp, end = 5.dp)
        .height(28.dp)
        .weight(1f)
        .padding(vertical = inputVerticalPadding)
        .background(colorResource(R.color.color_FFFFFF), textBoxShape)
        .padding(horizontal = 5.dp)

    // 功能：右对齐 Row 容器，依次放置金额文本与光标。
    Row(
        modifier = textBoxModifier,
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // 功能：空值显示“请输入”，否则显示前缀加金额。
        val displayValue = if (value.isBlank()) "请输入" else "$prefix$value"
        // 功能：文字色按“空值占位灰色 / 退款灰色 / 正式值业务色”区分。
        val displayColor = if (value.isBlank()) {
            // Blank is checked before refund, so an empty refund row uses placeholder gray here.
            colorResource(R.color.color_8B8B8B)
        } else if (isRefund) {
            colorResource(R.color.color_606060)
        } else {
            colorResource(moneyColor)
        }
        // 功能：空值占位使用较小字号，字号经显示服务缩放。
        val displayFontSize = (displayService.getFontSize(if (value.isBlank()) 14f else 15f)).sp
        // The hint uses normal weight, while entered amounts are bold, matching the other boxes.
        val displayFontWeight = if (value.isBlank()) {
            FontWeight.Normal
        } else {
            FontWeight.Bold
        }

        // Weighted so that long values are ellipsized within the space left of the cursor slot
        // instead of pushing the slot out.
        Text(
            text = displayValue,
            modifier = Modifier.weight(1f),
            color = displayColor,
            fontSize = displayFontSize,
            fontWeight = displayFontWeight,
            textAlign = TextAlign.End,
            lineHeight = displayFontSize,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 1,
            style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false))
        )

        // The slot is always laid out at 2dp plus 3dp of padding, and the cursor only toggles its
        // alpha, so showing or hiding it does not move the text.
        Box(
            modifier = Modifier
                .padding(start = 3.dp)
                .width(2.dp)
                .height(16.dp),
            contentAlignment = Alignment.Center
        ) {
            // 功能：光标竖线，按 showCursor 显示或隐藏。
            GifResourceImage(
                resId = R.drawable.cursor,
                modifier = Modifier
                    .width(2.dp)
                    .height(16.dp)
                    .alpha(if (showCursor) 1f else 0f)
            )
        }
    }
}

/**
 * Turns typed text into digits with at most one dot and two decimals, e.g. " 1a2.3.456 " becomes
 * "12.3.456", then "12.3456", then "12.34". Empty input or a lone dot returns "", while ".5" and
 * "5." are kept as they are.
 */
private fun sanitizeSaleChildMoneyText(value: String): String {
    val sanitized = value.trim().replace("\\s".toRegex(), "").replace(Regex("[^0-9.]"), "")
    val firstDotIndex = sanitized.indexOf('.')
    val normalized = if (firstDotIndex < 0) {
        sanitized
    } else {
        // Keeps the first dot and deletes every later one, so the split below yields at most two
        // parts.
        sanitized.substring(0, firstDotIndex + 1) + sanitized.substring(firstDotIndex + 1).replace(".", "")
    }
    if (normalized.isEmpty() || normalized == ".") {
        return ""
    }
    if (firstDotIndex < 0) {
        return normalized
    }
    val parts = normalized.split(".")
    // Only the fractional part is cut to two characters; the integer part is left at whatever
    // length survived the 11-character cap.
    return if (parts.size > 1 && parts[1].length > 2) {
        "${parts[0]}.${parts[1].substring(0, 2)}"
    } else {
        normalized
    }
}

/**
 * Returns true when more than two non-dot characters follow the first dot once whitespace is
 * removed; "12.3.45" leaves "345" and gives true, while "12" has no dot and gives false.
 */
private fun hasSaleChildMoneyPrecisionOverflow(value: String): Boolean {
    val sanitized = value.trim().replace("\\s".toRegex(), "")
    val firstDotIndex = sanitized.indexOf('.')
    if (firstDotIndex < 0) {
        return false
    }
    val decimalPart = sanitized.substring(firstDotIndex + 1).replace(".", "")
    return decimalPart.length > 2
}
