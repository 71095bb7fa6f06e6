/*
 * Renders an assessed-price row and a remarks box for a bill, taking default values and permission
 * flags from BillService. Tapping the price row opens a custom numeric keyboard. Each keystroke
 * passes through limitAssessPriceInput. Close, change and confirm events pass through
 * parseAssessPriceValue before the result is stored locally and reported. Remarks edits go through
 * handleRemarksInput, which caps length and drops unchanged text. If any permission flag is false,
 * taps on either area call onPermissionDenied instead of editing.
 */
package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.book.services.BillService
import cn.valrorio.common.components.KeyboardCustom
import cn.valrorio.common.components.KeyboardCustomController
import cn.valrorio.common.components.KeyboardCustomOptions
import cn.valrorio.common.components.KeyboardCustomPanelType
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.utils.Uni

/**
 * Used both as the keyboard's fixed option and as the decimal cut in limitAssessPriceInput, so
 * both limits stay in step.
 */
private const val ASSESS_PRICE_DECIMAL_LENGTH = 2
/**
 * Caps the whole typed string, digits, dot and sign included, in the keyboard and in
 * limitAssessPriceInput.
 */
private const val ASSESS_PRICE_MAX_LENGTH = 11
private const val ASSESS_PRICE_REMARK_MAX_LENGTH = 1000
/**
 * Sentinel stored as the price for a negotiable amount. It is shown as "面议", hides the unit, and
 * parseAssessPriceValue accepts it before its negative-value check.
 */
private const val ASSESS_PRICE_NEGOTIABLE = "-1"

/**
 * 评估收车价及其备注的编辑区域。
 */
@Composable
fun AssessPrice(
    billService: BillService = BillService.getInstance(),
    assessPrice: String = billService.bill.assessPrice,
    assessPriceRemarks: String = billService.bill.assessPriceRemarks,
    canModifyBasicInfo: Boolean = billService.canModifyBasicInfo(),
    canModifyInfo: Boolean = billService.canModifyInfo(),
    overviewAuth: Boolean = billService.routeOverviewAuth(),
    onAssessPriceChange: (String) -> Unit = { billService.bill.assessPrice = it },
    onAssessPriceRemarksInput: (String) -> Unit = { billService.bill.assessPriceRemarks = it },
    onModified: () -> Unit = {},
    onPermissionDenied: () -> Unit = { billService.showReadonlyTip() },
) {
    // Shared between the header's onClick, which opens the panel, and the KeyboardCustom below,
    // which renders it.
    val keyboardController = remember { KeyboardCustomController() }
    // Not keyed on assessPrice, so typed values survive recomposition. Outer changes reach it only
    // through the LaunchedEffect below.
    var currentAssessPrice by remember { mutableStateOf(assessPrice) }
    var keyboardOpened by remember { mutableStateOf(false) }
    var remarksText by remember(assessPriceRemarks) { mutableStateOf(assessPriceRemarks) }
    // True when any one of the three flags is false.
    val disabled = !(canModifyBasicInfo && canModifyInfo && overviewAuth)
    // The keyboard options capture their callbacks when the panel opens, so these wrappers make
    // later calls use the newest lambdas.
    val updatedOnAssessPriceChange by rememberUpdatedState(onAssessPriceChange)
    val updatedOnModified by rememberUpdatedState(onModified)
    val updatedOnPermissionDenied by rememberUpdatedState(onPermissionDenied)

    // A null parse means invalid input, and the stored price is kept. An empty result is valid and
    // clears the price. For example, "12." is rejected and a toast appears only on confirm. "12.5"
    // replaces "" and fires both callbacks.
    fun applyAssessPrice(value: String, showError: Boolean) {
        val parsed = parseAssessPriceValue(value)
        if (null == parsed) {
            if (showError) {
                Uni.showToast("请输入正确金额")
            }
            return
        }

        // Close, change and confirm can deliver the same value, so this check keeps the callbacks
        // from firing twice.
        if (currentAssessPrice != parsed) {
            currentAssessPrice = parsed
            updatedOnAssessPriceChange(parsed)
            updatedOnModified()
        }
    }

    LaunchedEffect(assessPriceRemarks) {
        remarksText = assessPriceRemarks
    }

    // While the keyboard is shown, an outer update is ignored so it cannot overwrite what the user
    // is typing.
    LaunchedEffect(assessPrice) {
        if (!keyboardOpened) {
            currentAssessPrice = assessPrice
        }
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        AssessPriceHeader(
            assessPrice = currentAssessPrice,
            onClick = {
                if (disabled) {
                    // Returns from the click lambda only, so the keyboard is not opened.
                    updatedOnPermissionDenied()
                    return@AssessPriceHeader
                }
                keyboardController.open(
                    KeyboardCustomOptions(
                        type = KeyboardCustomPanelType.NUMX,
                        defaultValue = currentAssessPrice,
                        maxlength = ASSESS_PRICE_MAX_LENGTH,
                        fixed = ASSESS_PRICE_DECIMAL_LENGTH,
                        title = "评估收车价",
                        unit = "万元",
                        autoClose = false,
                        showSub = true,
                        onInput = ::limitAssessPriceInput,
                        onClose = { applyAssessPrice(it, false) },
                        onChange = { applyAssessPrice(it, false) },
                        onShowOrHide = { keyboardOpened = it },
                        onConfirm = { applyAssessPrice(it, true) }
                    )
                )
            }
        )

        // The disabled paths receive onPermissionDenied directly rather than the
        // rememberUpdatedState wrapper.
        AssessPriceRemarksBox(
            value = remarksText,
            disabled = disabled,
            onValueChange = { value ->
                handleRemarksInput(
                    value = value,
                    currentValue = remarksText,
                    disabled = disabled,
                    onDisabledClick = onPermissionDenied,
                    onRemarksChange = onAssessPriceRemarksInput,
                    onLocalChange = { remarksText = it },
                    onModified = updatedOnModified
                )
            },
            onDisabledClick = onPermissionDenied
        )
    }

    // Placed after the Column and driven only by keyboardController.
    KeyboardCustom(
        controller = keyboardController
    )
}

/**
 * Trims the text, cuts it to 11 characters, then keeps at most two decimals. For example, "
 * 123.4567" becomes "123.4567" and then "123.45". Text with no dot only gets the length cut.
 */
private fun limitAssessPriceInput(value: String): String {
    val normalized = value.trim().take(ASSESS_PRICE_MAX_LENGTH)
    val decimalIndex = normalized.indexOf('.')
    if (decimalIndex < 0) {
        return normalized
    }
    return normalized.take(decimalIndex + 1 + ASSESS_PRICE_DECIMAL_LENGTH)
}

@Composable
private fun AssessPriceHeader(
    assessPrice: String,
    onClick: () -> Unit
) {
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedWithQuickTapAsState()
    val displayText = displayAssessPriceText(assessPrice)
    // The sentinel "-1" counts as a value here, so "面议" is drawn bold and black.
    val hasValue = assessPrice.isNotBlank()

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = getDisplayService().getFontSize(41f).dp)
            .background(colorResource(if (pressed) R.color.color_pressed else R.color.color_FFFFFF))
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            )
            .padding(start = 15.dp, end = 15.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = "评估收车价",
            color = colorResource(R.color.color_000000),
            fontSize = getDisplayService().getFontSize(14f).sp,
            fontWeight = FontWeight.Normal
        )

        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = displayText,
                modifier = Modifier.weight(1f),
                color = colorResource(if (hasValue) R.color.color_000000 else R.color.color_A9A9A9),
                fontSize = getDisplayService().getFontSize(if (hasValue) 17f else 15f).sp,
                fontWeight = if (hasValue) FontWeight.Bold else FontWeight.Normal,
                textAlign = TextAlign.End,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            // The unit is also shown next to the "请输入" placeholder when the price is blank.
            if (assessPrice != ASSESS_PRICE_NEGOTIABLE) {
                Text(
                    text = "万元",
                    modifier = Modifier.padding(start = 5.dp),
                    color = colorResource(R.color.color_000000),
                    fontSize = getDisplayService().getFontSize(15f).sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}

@Composable
private fun AssessPriceRemarksBox(
    value: String,
    disabled: Boolean,
    onValueChange: (String) -> Unit,
    onDisabledClick: () -> Unit
) {
    // The click handler is enabled only when editing is disabled. That way a tap reports the
    // denial, and otherwise taps reach the text field.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 15.dp, end = 15.dp, bottom = 10.dp)
            .heightIn(min = getDisplayService().getFontSize(50f).dp)
            .background(
                color = colorResource(R.color.color_F0F0F0),
                shape = RoundedCornerShape(4.dp)
            )
            .clickable(enabled = disabled, onClick = onDisabledClick)
    ) {
        // readOnly blocks typing when disabled. handleRemarksInput still checks disabled in case a
        // change arrives anyway.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier
                .fillMaxSize()
                .padding(10.dp),
            readOnly = disabled,
            textStyle = TextStyle(
                color = colorResource(R.color.color_000000),
                fontSize = getDisplayService().getFontSize(13f).sp,
                fontWeight = FontWeight.Normal
            ),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Default),
            decorationBox = { innerTextField ->
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.TopStart
                ) {
                    // The placeholder and the inner field share one top-start Box, so the hint
                    // sits where the text would start.
                    if (value.isBlank()) {
                        Text(
                            text = "评估收车价备注",
                            color = colorResource(R.color.color_A9A9A9),
                            fontSize = getDisplayService().getFontSize(13f).sp,
                            fontWeight = FontWeight.Normal
                        )
                    }
                    innerTextField()
                }
            }
        )

    }
}

/**
 * When disabled, this reports the denial and changes nothing. Otherwise it caps the text and, only
 * if the text differs from currentValue, updates local state, then the caller's field, then the
 * modified flag, in that order.
 */
private fun handleRemarksInput(
    value: String,
    currentValue: String,
    disabled: Boolean,
    onDisabledClick: () -> Unit,
    onRemarksChange: (String) -> Unit,
    onLocalChange: (String) -> Unit,
    onModified: () -> Unit
) {
    if (disabled) {
        onDisabledClick()
        return
    }

    // For example, pasting 1200 characters leaves the first 1000. If the text already equals
    // currentValue after the cut, no callback runs.
    val limitedValue = value.take(ASSESS_PRICE_REMARK_MAX_LENGTH)
    if (currentValue != limitedValue) {
        onLocalChange(limitedValue)
        onRemarksChange(limitedValue)
        onModified()
    }
}

/**
 * Maps a blank price to the placeholder and the sentinel to its label. Any other value is shown as
 * stored.
 */
private fun displayAssessPriceText(value: String): String {
    return when {
        value.isBlank() -> "请输入"
        value == ASSESS_PRICE_NEGOTIABLE -> "面议"
        else -> value
    }
}

/**
 * Returns "" for blank input, the sentinel unchanged, or null when the input is rejected. Accepted
 * numbers come back as the trimmed text, not reformatted, so "0.50" stays "0.50".
 */
private fun parseAssessPriceValue(value: String): String? {
    val normalized = value.trim()
    if (normalized.isBlank()) {
        return ""
    }
    if (normalized == ASSESS_PRICE_NEGOTIABLE) {
        return ASSESS_PRICE_NEGOTIABLE
    }
    // Catches partial input such as "-" or "5.", which would otherwise fail or change meaning when
    // parsed as a double.
    if (normalized == "-" || normalized.endsWith('.')) {
        return null
    }
    val parsedValue = normalized.toDoubleOrNull() ?: return null
    // The range is 0 to 9999.99 inclusive. For example, "10000" and "-2" give null, while
    // "9999.99" passes.
    if (parsedValue < 0 || parsedValue > 9999.99) {
        return null
    }
    return normalized
}
