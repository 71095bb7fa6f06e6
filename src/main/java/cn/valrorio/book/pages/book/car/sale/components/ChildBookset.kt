/*
 * Renders the voucher part of one sale sub-item. A toggle row switches sending on or off; when
 * sending is on, the section adds two subject pickers, an amount row, a fixed note and
 * caller-supplied text. ChildBookset keeps a local copy of the amount for each item id and reports
 * every tap or edit back through callbacks that carry the item's index, so the caller owns the
 * real item data and must recompose with updated values. The amount row chooses among a native
 * decimal field, a tappable custom-keyboard value with a cursor image, and plain text, based on
 * the permission flags and the voucher id. Shared private helpers draw the row layout, the thin
 * line at the top of each row and the label padding.
 */
package cn.valrorio.book.pages.book.car.sale.components

import androidx.compose.foundation.Image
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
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
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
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
import cn.valrorio.common.components.Icon
import cn.valrorio.common.models.BillSaleSubItem
import cn.valrorio.common.services.getDisplayService

/**
 * Draws nothing when the section is hidden or the item's own money (not the voucher money) is
 * blank. Otherwise it shows the toggle and, only while item.voucher.send is true, the subject,
 * amount and note rows. Flipping the toggle or choosing a subject only calls back with index.
 * Nothing changes here until the caller passes an updated item.
 */
@Composable
fun ChildBookset(
    item: BillSaleSubItem = BillSaleSubItem(),
    index: Int = 0,
    saleId: Long = 0L,
    showSection: Boolean = true,
    modifyAuth: Boolean = false,
    overviewAuth: Boolean = true,
    useCustomVoucherKeyboard: Boolean = false,
    showVoucherCursor: Boolean = false,
    voucherSendText: String = "",
    onItemVoucher: (Int) -> Unit = {},
    onVoucherSubject: (Int, Boolean) -> Unit = { _, _ -> },
    onVoucherInput: (Int, String) -> Unit = { _, _ -> },
    onVoucherEditClick: (Int) -> Unit = {},
    onVoucherMoneyBlockedClick: (Int) -> Unit = {},
    onReadonlyClick: () -> Unit = {}
) {
    if (!showSection || item.money.value.isBlank()) return
    // Keyed by itemId so a different item starts from its own voucher amount instead of the
    // previous item's typed text. The effect below copies item.voucher.money in again whenever it
    // changes, so an amount set from outside replaces what was typed locally.
    val moneyState = remember(item.itemId) { mutableStateOf(item.voucher.money) }
    LaunchedEffect(item.itemId, item.voucher.money) {
        moneyState.value = item.voucher.money
    }
    // Line height equals font size and font padding is off, which keeps the small grey text tight.
    // getDisplayService scales the base size of 10.
    val descriptionStyle = TextStyle(
        fontSize = getDisplayService().getFontSize(10f).sp,
        lineHeight = getDisplayService().getFontSize(10f).sp,
        platformStyle = PlatformTextStyle(includeFontPadding = false)
    )
    // Same size as the description, with 5 added to the line height. For example, if
    // getFontSize(10f) returns 12, the line height becomes 17sp.
    val linkStyle = descriptionStyle.copy(
        lineHeight = (getDisplayService().getFontSize(10f) + 5f).sp
    )

    Column(modifier = Modifier.fillMaxWidth()) {
        ChildBooksetToggleRow(
            checked = item.voucher.send,
            onClick = { onItemVoucher(index) }
        )
        if (item.voucher.send) {
            // The Boolean tells the caller which subject row was tapped: true for the first row,
            // false for the second.
            ChildBooksetSubjectRow("借方科目", item.voucher.jieName) {
                onVoucherSubject(index, true)
            }
            ChildBooksetSubjectRow("贷方科目", item.voucher.daiName) {
                onVoucherSubject(index, false)
            }
            // Each flag covers its own case, so exactly one is true. With both permissions and vid
            // 0, the amount is editable. With both permissions and vid 42, it is blocked and taps
            // go to onVoucherMoneyBlockedClick. Missing either permission makes it readonly, and
            // taps go to onReadonlyClick.
            ChildBooksetMoneyRow(
                value = moneyState.value,
                editable = modifyAuth && overviewAuth && item.voucher.vid <= 0L,
                blocked = modifyAuth && overviewAuth && item.voucher.vid > 0L,
                readonly = !modifyAuth || !overviewAuth,
                useCustomKeyboard = useCustomVoucherKeyboard,
                showCursor = showVoucherCursor,
                onValueChange = { value ->
                    moneyState.value = value
                    onVoucherInput(index, value)
                },
                onEditClick = { onVoucherEditClick(index) },
                onBlockedClick = { onVoucherMoneyBlockedClick(index) },
                onReadonlyClick = onReadonlyClick
            )
            Text(
                text = "注：以上信息仅发送到账套 “待记凭证”中，会计需在“待记凭证”中做进一步处理。",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 15.dp, top = 8.dp, end = 15.dp, bottom = 5.dp),
                color = colorResource(R.color.color_C40000),
                style = linkStyle
            )
            // Caller-supplied status text, shown under the fixed note with a wider end padding.
            Text(
                text = voucherSendText,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 15.dp, end = 30.dp, bottom = 10.dp),
                color = colorResource(R.color.color_8B8B8B),
                style = descriptionStyle
            )
        }
    }
}

/**
 * Icon and label on the left, toggle image on the right. SpaceBetween in ChildBooksetClickableRow
 * pushes the two apart.
 */
@Composable
private fun ChildBooksetToggleRow(checked: Boolean, onClick: () -> Unit) {
    ChildBooksetClickableRow(onClick = onClick) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Image(
                painter = painterResource(R.drawable.link),
                contentDescription = null,
                modifier = Modifier
                    .padding(start = 15.dp)
                    .size(15.dp),
                contentScale = ContentScale.Fit
            )
            Text(
                text = "发送到账套（会计专用）",
                modifier = Modifier.padding(start = 10.dp),
                color = colorResource(R.color.color_606060),
                fontSize = getDisplayService().getFontSize(13f).sp
            )
        }
        // Only the image changes with checked, and there is no animation. The tap is handled by
        // the whole row.
        Image(
            painter = painterResource(if (checked) R.drawable.toggle2 else R.drawable.toggle1),
            contentDescription = null,
            modifier = Modifier
                .padding(end = 15.dp)
                .size(width = 33.dp, height = 20.dp),
            contentScale = ContentScale.Fit
        )
    }
}

/**
 * Full-width row of fixed height with a pressed highlight and no ripple, because indication is
 * null. It is used by the toggle and subject rows.
 */
@Composable
private fun ChildBooksetClickableRow(
    rowHeight: Dp = 34.dp,
    onClick: () -> Unit,
    content: @Composable RowScope.() -> Unit
) {
    // Remembered so pressed state survives recomposition. collectIsPressedAsState turns press and
    // release into recomposition of the background colour.
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    // Resolved here because colorResource is composable and cannot be called inside the drawBehind
    // lambda.
    val bottomBorderColor = colorResource(R.color.color_FFFFFF)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(rowHeight)
            .drawBehind {
                // The line is drawn at half the stroke width from the top so the whole stroke
                // stays inside the row. At density 2, 0.5dp is 1px, so it is centred at y = 0.5px.
                val strokeWidth = 0.5.dp.toPx()
                val y = strokeWidth / 2f
                drawLine(
                    color = bottomBorderColor,
                    start = Offset(0f, y),
                    end = Offset(size.width, y),
                    strokeWidth = strokeWidth
                )
            }
            .background(
                if (pressed) colorResource(R.color.color_pressed) else Color.Transparent
            )
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            ),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        content()
    }
}

/**
 * Label on the left. On the right, the chosen value is bold black, capped at 170dp and ellipsized;
 * a blank value shows a grey placeholder instead. A trailing icon follows the value.
 */
@Composable
private fun ChildBooksetSubjectRow(title: String, value: String, onClick: () -> Unit) {
    ChildBooksetClickableRow(onClick = onClick) {
        ChildBooksetLabel(title)
        // weight(1f) takes the width left after the label, so End alignment places the value and
        // icon against the right edge.
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = value.ifBlank { "请选择" },
                modifier = Modifier.widthIn(max = 170.dp),
                color = colorResource(
                    if (value.isBlank()) R.color.color_8B8B8B else R.color.color_000000
                ),
                fontSize = getDisplayService().getFontSize(13f).sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.End,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            Icon(
                symbol = "\uEAC3",
                iconSize = 13f,
                iconColor = colorResource(R.color.color_8B8B8B),
                modifier = Modifier.padding(start = 8.dp, end = 15.dp)
            )
        }
    }
}

/**
 * Builds its own row instead of ChildBooksetClickableRow, so it has no pressed highlight. Only the
 * value area, not the label, may be clickable.
 */
@Composable
private fun ChildBooksetMoneyRow(
    value: String,
    editable: Boolean,
    blocked: Boolean,
    readonly: Boolean,
    useCustomKeyboard: Boolean,
    showCursor: Boolean,
    onValueChange: (String) -> Unit,
    onEditClick: () -> Unit,
    onBlockedClick: () -> Unit,
    onReadonlyClick: () -> Unit
) {
    val bottomBorderColor = colorResource(R.color.color_FFFFFF)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(34.dp)
            .drawBehind {
                val strokeWidth = 0.5.dp.toPx()
                val y = strokeWidth / 2f
                drawLine(bottomBorderColor, Offset(0f, y), Offset(size.width, y), strokeWidth)
            },
        verticalAlignment = Alignment.CenterVertically
    ) {
        ChildBooksetLabel("凭证金额")
        // Blocked and readonly states get a click on the value area that routes to their
        // callbacks. The editable state adds no click here, so the text field or custom value
        // handles taps itself.
        val clickModifier = when {
            blocked -> Modifier.clickable(onClick = onBlockedClick)
            readonly -> Modifier.clickable(onClick = onReadonlyClick)
            else -> Modifier
        }
        Row(
            modifier = Modifier.weight(1f).then(clickModifier),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // An editable amount uses either the caller's custom keyboard path or the system
            // decimal keyboard. Any other state shows the value as text.
            if (editable) {
                if (useCustomKeyboard) {
                    ChildBooksetMoneyCustomValue(value, showCursor, onEditClick)
                } else {
                    ChildBooksetMoneyInput(value, onValueChange)
                }
            } else {
                ChildBooksetMoneyText(value)
            }
            // The unit text sits outside the value box, so it shows in every state.
            Text(
                text = "元",
                modifier = Modifier.padding(end = 15.dp),
                color = colorResource(R.color.color_606060),
                fontSize = getDisplayService().getFontSize(14f).sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

/**
 * Displays the amount instead of editing it. A tap calls onClick, which goes to onVoucherEditClick
 * so the caller can open its own keyboard, and the caller then feeds digits back through the item.
 * The cursor is hidden with alpha rather than removed, so its 2dp slot stays and the text does not
 * shift when showCursor changes.
 */
@Composable
private fun RowScope.ChildBooksetMoneyCustomValue(
    value: String,
    showCursor: Boolean,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .padding(start = 10.dp, end = 5.dp)
            .weight(1f)
            .height(28.dp)
            .background(colorResource(R.color.color_FFFFFF), RoundedCornerShape(3.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 5.dp),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Placeholder and real value use different styles: 14 normal grey versus 15 bold red. The
        // weight(1f) lets the text fill the space before the cursor.
        Text(
            text = value.ifBlank { "请输入" },
            modifier = Modifier.weight(1f),
            color = colorResource(
                if (value.isBlank()) R.color.color_8B8B8B else R.color.color_C40000
            ),
            fontSize = getDisplayService().getFontSize(if (value.isBlank()) 14f else 15f).sp,
            fontWeight = if (value.isBlank()) FontWeight.Normal else FontWeight.Bold,
            textAlign = TextAlign.End,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        Box(
            modifier = Modifier
                .padding(start = 1.dp)
                .width(2.dp)
                .height(16.dp),
            contentAlignment = Alignment.Center
        ) {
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
 * System text field for the amount. take(11) keeps the first 11 characters of every edit, so
 * pasting "123456789012.5" yields "12345678901". Beyond the Decimal keyboard type, nothing here
 * checks that the text is a number.
 */
@Composable
private fun RowScope.ChildBooksetMoneyInput(value: String, onValueChange: (String) -> Unit) {
    BasicTextField(
        value = value,
        onValueChange = { onValueChange(it.take(11)) },
        modifier = Modifier
            .padding(start = 10.dp, end = 5.dp)
            .weight(1f)
            .height(28.dp)
            .background(
                colorResource(R.color.color_FFFFFF),
                RoundedCornerShape(3.dp)
            )
            .padding(horizontal = 5.dp),
        enabled = true,
        textStyle = TextStyle(
            color = colorResource(
                if (value.isBlank()) R.color.color_8B8B8B else R.color.color_C40000
            ),
            fontSize = getDisplayService().getFontSize(15f).sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.End
        ),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        singleLine = true,
        decorationBox = { innerTextField ->
            Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterEnd) {
                // The placeholder is drawn in the same end-aligned box under the real field, and
                // only while the value is blank.
                if (value.isBlank()) {
                    Text(
                        text = "请输入",
                        color = colorResource(R.color.color_8B8B8B),
                        fontSize = getDisplayService().getFontSize(15f).sp,
                        fontWeight = FontWeight.Bold
                    )
                }
                innerTextField()
            }
        }
    )
}

/**
 * Non-editable display with the same box size and colours as the editable forms, so switching
 * states keeps the layout unchanged.
 */
@Composable
private fun RowScope.ChildBooksetMoneyText(value: String) {
    Box(
        modifier = Modifier
            .padding(start = 10.dp, end = 5.dp)
            .weight(1f)
            .height(28.dp)
            .background(colorResource(R.color.color_FFFFFF), RoundedCornerShape(3.dp))
            .padding(horizontal = 5.dp),
        contentAlignment = Alignment.CenterEnd
    ) {
        Text(
            text = value.ifBlank { "请输入" },
            color = colorResource(
                if (value.isBlank()) R.color.color_8B8B8B else R.color.color_C40000
            ),
            fontSize = getDisplayService().getFontSize(15f).sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.End,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}

/**
 * Left label shared by the subject and amount rows. It uses the same 15dp start inset as the
 * toggle row's icon.
 */
@Composable
private fun ChildBooksetLabel(text: String) {
    Text(
        text = text,
        modifier = Modifier.padding(start = 15.dp),
        color = colorResource(R.color.color_606060),
        fontSize = getDisplayService().getFontSize(13f).sp
    )
}
