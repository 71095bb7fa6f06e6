/*
 * Renders a cost sub-item's "send to ledger" voucher section: a toggle row and, when sending is
 * on, debit and credit subject pickers, a voucher money field and two note lines. Nothing is
 * stored here beyond a local copy of the voucher money; every tap and edit is handed back to the
 * caller with the item's index, and the caller must feed changes back through the item.
 * ChildBookset builds the section from ChildBooksetClickableRow, ChildBooksetLabel and
 * ChildBooksetDivider. The money row picks one of three mutually exclusive modes (editable,
 * blocked, readonly) from the permission flags and the voucher's vid.
 */
package cn.valrorio.book.pages.book.car.cost.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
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
import cn.valrorio.common.models.BillCostSubItem
import cn.valrorio.common.services.getDisplayService

/**
 * Draws nothing unless the section is enabled and the item has money. The auth flags and vid
 * decide how the money field reacts. All callbacks receive index, so one handler can serve a list
 * of sub-items; costId is accepted but not read in this body.
 */
@Composable
fun ChildBookset(
    item: BillCostSubItem = BillCostSubItem(),
    index: Int = 0,
    costId: Long = 0L,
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
    onReadonlyClick: () -> Unit = {},
) {
    // A blank money check means whitespace counts as empty, so money "  " hides the whole section
    // just like "".
    if (!showSection || item.money.value.isBlank()) return

    // Keyed by itemId so a different item starts from its own voucher money instead of reusing the
    // previous item's typed text. Local edits write here immediately, so the field shows
    // keystrokes before the caller updates the item.
    val voucherMoneyState = remember(item.itemId) {
        mutableStateOf(item.voucher.money)
    }
    // Keep the local voucher money in sync with the item's voucher money
    LaunchedEffect(item.itemId, item.voucher.money) {
        voucherMoneyState.value = item.voucher.money
    }

    // Shared base style for the two note lines. Font padding is turned off so the small text sits
    // tight against the line height.
    val textStyle = TextStyle(
        fontSize = getDisplayService().getFontSize(10f).sp,
        lineHeight = getDisplayService().getFontSize(10f).sp,
        platformStyle = PlatformTextStyle(includeFontPadding = false)
    )

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The toggle row is always shown. The subject and money rows below appear only while
        // item.voucher.send is true.
        ChildBooksetToggleRow(
            checked = item.voucher.send,
            onClick = { onItemVoucher(index) }
        )
        if (item.voucher.send) {
            // The Boolean passed to onVoucherSubject tells the caller which side was tapped: true
            // for the debit subject, false for the credit subject.
            ChildBooksetSubjectRow(
                title = "借方科目",
                value = item.voucher.jieName,
                onClick = { onVoucherSubject(index, true) }
            )
            ChildBooksetSubjectRow(
                title = "贷方科目",
                value = item.voucher.daiName,
                onClick = { onVoucherSubject(index, false) }
            )
            // The three flags are exclusive. With both auths true and vid 0, the field is
            // editable. With both auths true and vid 5, it is blocked. With either auth false, it
            // is readonly.
            ChildBooksetMoneyRow(
                value = voucherMoneyState.value,
                editable = modifyAuth && overviewAuth && item.voucher.vid <= 0L,
                blocked = modifyAuth && overviewAuth && item.voucher.vid > 0L,
                readonly = !modifyAuth || !overviewAuth,
                useCustomKeyboard = useCustomVoucherKeyboard,
                showCursor = showVoucherCursor,
                onValueChange = { value ->
                    voucherMoneyState.value = value
                    onVoucherInput(index, value)
                },
                onEditClick = { onVoucherEditClick(index) },
                onBlockedClick = { onVoucherMoneyBlockedClick(index) },
                onReadonlyClick = onReadonlyClick
            )
            // Line height is the scaled 10sp size plus 5. If getFontSize returns 10, the note uses
            // 10sp text on a 15sp line, so the wrapped warning is easier to read.
            Text(
                text = "注：以上信息仅发送到账套 “待记凭证”中，会计需在“待记凭证”中做进一步处理。",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 15.dp, end = 15.dp, top = 8.dp, bottom = 5.dp),
                color = colorResource(R.color.color_C40000),
                style = textStyle.copy(
                    lineHeight = (getDisplayService().getFontSize(10f) + 5f).sp
                ),
            )
            // Caller-supplied status text, shown under the fixed note with extra end padding of
            // 30dp.
            Text(
                text = voucherSendText,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 15.dp, end = 30.dp, top = 0.dp, bottom = 10.dp),
                color = colorResource(R.color.color_8B8B8B),
                style = textStyle,
            )
        }
    }
}

/**
 * The image on the right reflects checked: toggle2 when sending is on, toggle1 when off. Tapping
 * anywhere on the row only calls onClick; the caller must flip item.voucher.send for the image to
 * change.
 */
@Composable
private fun ChildBooksetToggleRow(
    checked: Boolean,
    onClick: () -> Unit,
) {
    ChildBooksetClickableRow(
        onClick = onClick
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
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
                fontSize = getDisplayService().getFontSize(13f).sp,
            )
        }
        Image(
            painter = painterResource(if (checked) R.drawable.toggle2 else R.drawable.toggle1),
            contentDescription = null,
            modifier = Modifier
                .padding(end = 15.dp)
                .size(width = 38.dp, height = 23.dp),
            contentScale = ContentScale.Fit
        )
    }
}

/**
 * An empty or blank value shows a grey "please select" placeholder. A chosen name is bold black,
 * capped at 170dp and cut with an ellipsis on one line.
 */
@Composable
private fun ChildBooksetSubjectRow(
    title: String,
    value: String,
    onClick: () -> Unit,
) {
    ChildBooksetClickableRow(
        onClick = onClick
    ) {
        ChildBooksetLabel(title)
        // The weight makes this inner Row take all space after the label. Its End arrangement
        // pushes the text and arrow icon to the right edge.
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = value.ifBlank { "请选择" },
                modifier = Modifier.widthIn(max = 170.dp),
                color = colorResource(if (value.isBlank()) R.color.color_8B8B8B else R.color.color_000000),
                fontSize = getDisplayService().getFontSize(13f).sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.End,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            Icon(
                symbol = "\ueac3",
                iconSize = 13f,
                iconColor = colorResource(R.color.color_8B8B8B),
                modifier = Modifier.padding(start = 8.dp, end = 15.dp)
            )
        }
    }
}

/**
 * Built with its own divider and Row rather than ChildBooksetClickableRow, so the row has no
 * pressed highlight. Only the value area after the label reacts to taps.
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
    onReadonlyClick: () -> Unit,
) {
    ChildBooksetDivider()
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(34.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        ChildBooksetLabel("凭证金额")
        // Blocked is checked before readonly, but the caller never sets both together. In editable
        // mode no wrapper click is added, so the input or custom value handles taps itself.
        val moneyModifier = when {
            blocked -> Modifier.clickable { onBlockedClick() }
            readonly -> Modifier.clickable { onReadonlyClick() }
            else -> Modifier
        }
        Row(
            modifier = Modifier
                .weight(1f)
                .then(moneyModifier),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Editable with the custom keyboard shows text plus a fake cursor and only reports
            // taps. The new value must then come back through item.voucher.money and the sync
            // effect, because onValueChange is not used on that path. Editable otherwise uses the
            // system decimal keyboard.
            if (editable) {
                if (useCustomKeyboard) {
                    ChildBooksetMoneyCustomValue(
                        value = value,
                        showCursor = showCursor,
                        onClick = onEditClick
                    )
                } else {
                    ChildBooksetMoneyInput(
                        value = value,
                        onValueChange = onValueChange
                    )
                }
            } else {
                ChildBooksetMoneyText(value)
            }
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

@Composable
private fun RowScope.ChildBooksetMoneyCustomValue(
    value: String,
    showCursor: Boolean,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .padding(start = 10.dp, end = 5.dp)
            .weight(1f)
            .height(28.dp)
            .background(colorResource(R.color.color_FFFFFF), RoundedCornerShape(3.dp))
            .clickable { onClick() }
            .padding(horizontal = 5.dp),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = value.ifBlank { "请输入" },
            modifier = Modifier.weight(1f),
            color = colorResource(if (value.isBlank()) R.color.color_8B8B8B else R.color.color_279F45),
            fontSize = getDisplayService().getFontSize(if (value.isBlank()) 14f else 15f).sp,
            fontWeight = if (value.isBlank()) FontWeight.Normal else FontWeight.Bold,
            textAlign = TextAlign.End,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        // The cursor is hidden with alpha instead of being removed. Its 2dp slot therefore stays
        // in the layout, and the text does not shift sideways as showCursor toggles.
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
 * Truncation counts characters, decimal point included. Pasting "123456789012.5" reports
 * "12345678901" to the caller.
 */
@Composable
private fun RowScope.ChildBooksetMoneyInput(
    value: String,
    onValueChange: (String) -> Unit,
) {
    val textStyle = TextStyle(
        color = colorResource(if (value.isBlank()) R.color.color_8B8B8B else R.color.color_279F45),
        fontSize = getDisplayService().getFontSize(15f).sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.End,
    )
    BasicTextField(
        value = value,
        onValueChange = { input ->
            onValueChange(input.take(11))
        },
        modifier = Modifier
            .padding(start = 10.dp, end = 5.dp)
            .weight(1f)
            .height(28.dp)
            .background(colorResource(R.color.color_FFFFFF), RoundedCornerShape(3.dp))
            .padding(horizontal = 5.dp),
        enabled = true,
        readOnly = false,
        textStyle = textStyle,
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.Decimal
        ),
        singleLine = true,
        decorationBox = { innerTextField ->
            Box(
                modifier = Modifier.fillMaxWidth(),
                contentAlignment = Alignment.CenterEnd
            ) {
                // The placeholder is drawn in the same end-aligned Box as the real text and only
                // while value is blank. It disappears on the first typed character.
                if (value.isBlank()) {
                    Text(
                        text = "请输入",
                        color = colorResource(R.color.color_8B8B8B),
                        fontSize = getDisplayService().getFontSize(15f).sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
                innerTextField()
            }
        }
    )
}

/**
 * Used for both the blocked and readonly modes. Taps reach the wrapping Row's click in
 * ChildBooksetMoneyRow, not this Box.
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
            color = colorResource(if (value.isBlank()) R.color.color_8B8B8B else R.color.color_279F45),
            fontSize = getDisplayService().getFontSize(15f).sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.End,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}

/**
 * Each row is preceded by a divider. The default height of 34dp matches the money row, so all rows
 * line up.
 */
@Composable
private fun ChildBooksetClickableRow(
    rowHeight: Dp = 34.dp,
    onClick: () -> Unit,
    content: @Composable RowScope.() -> Unit,
) {
    // The row keeps its own interaction source so its pressed state can be read. With indication
    // null, the only press feedback is the color_pressed background, shown while a press is
    // active.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    ChildBooksetDivider()
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(rowHeight)
            .background(
                if (isPressed) colorResource(R.color.color_pressed)
                else Color.Transparent
            )
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            ),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        content()
    }
}

@Composable
private fun ChildBooksetLabel(text: String) {
    Text(
        text = text,
        modifier = Modifier.padding(start = 15.dp),
        color = colorResource(R.color.color_606060),
        fontSize = getDisplayService().getFontSize(13f).sp
    )
}

/**
 * A 0.5dp full-width strip drawn before each row. It separates the rows with the color_FFFFFF
 * background rather than a line color.
 */
@Composable
private fun ChildBooksetDivider() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(0.5.dp)
            .background(colorResource(R.color.color_FFFFFF))
    )
}
