/*
 * Renders a bill's owner asking-price row and a free-text remarks box, reading from and writing to
 * BillService by default. Tapping the price row opens a custom numeric keyboard.
 * limitOwnerWanPriceInput clips each keystroke, and applyOwnerPriceValue validates the result
 * through parseOwnerWanPriceValue before it updates local state and the caller's callbacks. Local
 * state mirrors the incoming props so edits show at once, and it is resynced when the props
 * change. Unless all three permission flags are true, both controls send taps to
 * onPermissionDenied instead of editing.
 */
package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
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
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.Uni

/**
 * This sentinel is stored in place of a number to mean a negotiable price. The parser accepts it
 * verbatim, and the header shows a fixed label for it without the unit suffix.
 */
private const val OWNER_PRICE_NEGOTIABLE = "-1"
/**
 * This caps the total characters of keyboard input. It is enforced twice, by the keyboard's
 * maxlength and by limitOwnerWanPriceInput.
 */
private const val OWNER_PRICE_MAX_LENGTH = 11
/**
 * This is the number of digits allowed after the decimal point. It feeds the keyboard's fixed
 * option, the input limiter and the parser.
 */
private const val OWNER_PRICE_DECIMAL_LENGTH = 2
/**
 * Longer remarks are truncated in onValueChange, not rejected.
 */
private const val OWNER_PRICE_REMARK_MAX_LENGTH = 1000

@Composable
fun OwnerPrice(
    service: BillService = BillService.getInstance(),
    modifier: Modifier = Modifier,
    ownerPrice: String = service.bill.ownerPrice,
    ownerPriceRemarks: String = service.bill.ownerPriceRemarks,
    canModifyBasicInfo: Boolean = service.canModifyBasicInfo(),
    canModifyInfo: Boolean = service.canModifyInfo(),
    overviewAuth: Boolean = service.routeOverviewAuth(),
    onOwnerPriceChange: (String) -> Unit = { service.bill.ownerPrice = it },
    onOwnerPriceRemarksInput: (String) -> Unit = { service.bill.ownerPriceRemarks = it },
    onModified: () -> Unit = {},
    onPermissionDenied: () -> Unit = { service.showReadonlyTip() }
) {
    // The keyboard options and text-field lambdas are built before later recompositions. Reading
    // these delegates lets them call the newest callbacks passed in, not the ones captured at
    // creation.
    val latestOnOwnerPriceChange by rememberUpdatedState(onOwnerPriceChange)
    val latestOnOwnerPriceRemarksInput by rememberUpdatedState(onOwnerPriceRemarksInput)
    val latestOnModified by rememberUpdatedState(onModified)
    val latestOnPermissionDenied by rememberUpdatedState(onPermissionDenied)

    val keyboardCustomController = remember { KeyboardCustomController() }
    // The remember has no key, so it is seeded from ownerPrice only on first composition. Later
    // prop values arrive only through the LaunchedEffect below.
    val ownerPriceState = remember { mutableStateOf(ownerPrice) }
    // The keyboard's onShowOrHide sets this flag. It decides whether an incoming ownerPrice may
    // overwrite the local value.
    val isKeyboardVisible = remember { mutableStateOf(false) }
    // The remember is keyed on the prop, so a new ownerPriceRemarks recreates this state already
    // holding that value.
    val remarksState = remember(ownerPriceRemarks) { mutableStateOf(ownerPriceRemarks) }
    // Editing needs all three flags. For example, canModifyInfo being false alone disables both
    // the price row and the remarks box.
    val isDisabled = !(canModifyBasicInfo && canModifyInfo && overviewAuth)

    // Keep the value being typed while the keyboard is open.
    LaunchedEffect(ownerPrice) {
        // A prop change that arrives while the keyboard is open is dropped, not deferred. The
        // local value catches up only if ownerPrice changes again after the keyboard closes.
        if (!isKeyboardVisible.value) {
            ownerPriceState.value = ownerPrice
        }
    }
    LaunchedEffect(ownerPriceRemarks) {
        remarksState.value = ownerPriceRemarks
    }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(color = colorResource(id = R.color.color_FFFFFF))
    ) {
        // onChange applies each valid intermediate value silently as the user types. onConfirm
        // applies the same way but shows a toast for an invalid amount.
        OwnerPriceHeader(
            ownerPrice = ownerPriceState.value,
            onClick = {
                if (isDisabled) {
                    latestOnPermissionDenied()
                    // This returns from the onClick lambda only, so the keyboard is never opened
                    // for a denied user.
                    return@OwnerPriceHeader
                }

                keyboardCustomController.open(
                    KeyboardCustomOptions(
                        type = KeyboardCustomPanelType.NUMX,
                        title = "车主心理价",
                        unit = "万元",
                        defaultValue = ownerPriceState.value,
                        fixed = OWNER_PRICE_DECIMAL_LENGTH,
                        maxlength = OWNER_PRICE_MAX_LENGTH,
                        onInput = ::limitOwnerWanPriceInput,
                        onChange = { applyOwnerPriceValue(ownerPriceState, latestOnOwnerPriceChange, latestOnModified, it, false) },
                        onShowOrHide = { visible -> isKeyboardVisible.value = visible },
                        onConfirm = { applyOwnerPriceValue(ownerPriceState, latestOnOwnerPriceChange, latestOnModified, it, true) }
                    )
                )
            }
        )

        OwnerPriceRemarksBox(
            value = remarksState.value,
            disabled = isDisabled,
            onValueChange = { input ->
                when {
                    // Editing is reported as denied instead of accepting the text.
                    isDisabled -> latestOnPermissionDenied()
                    else -> {
                        // The text is truncated before it is compared. Typing past the end of a
                        // full 1000-character remark yields the same text, so no callback fires.
                        val limitedText = input.take(OWNER_PRICE_REMARK_MAX_LENGTH)
                        if (remarksState.value != limitedText) {
                            remarksState.value = limitedText
                            latestOnOwnerPriceRemarksInput(limitedText)
                            latestOnModified()
                        }
                    }
                }
            },
            onDisabledClick = { latestOnPermissionDenied() }
        )
    }

    // The keyboard sits beside the Column, not inside it, and appears only after
    // keyboardCustomController.open is called from the price row.
    KeyboardCustom(controller = keyboardCustomController)
}

@Composable
private fun OwnerPriceHeader(
    ownerPrice: String,
    onClick: () -> Unit
) {
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedWithQuickTapAsState()

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = displayService.getFontSize(41f).dp)
            .background(
                color = if (pressed) {
                    colorResource(id = R.color.color_pressed)
                } else {
                    colorResource(id = R.color.color_FFFFFF)
                }
            )
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            )
            .padding(start = 15.dp, end = 15.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = "车主心理价",
            color = colorResource(id = R.color.color_000000),
            fontSize = displayService.getFontSize(14f).sp,
            fontWeight = FontWeight.Normal
        )

        Row(
            modifier = Modifier.weight(1f),
            verticalAlignment = Alignment.CenterVertically
        ) {
            val displayText = displayOwnerPriceText(ownerPrice)
            // A blank price gets placeholder styling: grey, 15 instead of 17, and normal weight
            // instead of bold.
            val empty = ownerPrice.isBlank()
            Text(
                text = displayText,
                modifier = Modifier.weight(1f),
                color = colorResource(id = if (empty) R.color.color_A9A9A9 else R.color.color_000000),
                fontSize = displayService.getFontSize(if (empty) 15f else 17f).sp,
                fontWeight = if (empty) FontWeight.Normal else FontWeight.Bold,
                textAlign = TextAlign.End,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            // The unit suffix also shows for a blank price. Only the negotiable sentinel hides it.
            if (ownerPrice != OWNER_PRICE_NEGOTIABLE) {
                Text(
                    text = "万元",
                    modifier = Modifier.padding(start = 5.dp),
                    color = colorResource(id = R.color.color_000000),
                    fontSize = displayService.getFontSize(15f).sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}

@Composable
private fun OwnerPriceRemarksBox(
    value: String,
    disabled: Boolean,
    onValueChange: (String) -> Unit,
    onDisabledClick: () -> Unit
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 15.dp, top = 0.dp, end = 15.dp, bottom = 10.dp)
            .heightIn(min = displayService.getFontSize(50f).dp)
            .background(
                color = colorResource(id = R.color.color_F0F0F0),
                shape = RoundedCornerShape(4.dp)
            )
            .clickable(enabled = disabled, onClick = onDisabledClick)
    ) {
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier
                .fillMaxSize()
                .padding(10.dp),
            enabled = !disabled,
            readOnly = disabled,
            singleLine = false,
            textStyle = TextStyle(
                color = colorResource(id = R.color.color_000000),
                fontSize = displayService.getFontSize(13f).sp,
                fontWeight = FontWeight.Normal
            ),
            keyboardOptions = KeyboardOptions(
                imeAction = ImeAction.Default
            ),
            cursorBrush = SolidColor(colorResource(id = R.color.color_C40000)),
            decorationBox = { innerTextField ->
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.TopStart
                ) {
                    // The placeholder is drawn beneath innerTextField. Because isBlank is true for
                    // whitespace-only text, the placeholder stays visible behind such text.
                    if (value.isBlank()) {
                        Text(
                            text = "车主心理价备注",
                            color = colorResource(id = R.color.color_A9A9A9),
                            fontSize = displayService.getFontSize(13f).sp,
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
 * A blank value maps to the input prompt, the sentinel maps to the negotiable label, and any other
 * value is shown verbatim.
 */
private fun displayOwnerPriceText(value: String): String {
    return when {
        value.isBlank() -> "请输入"
        value == OWNER_PRICE_NEGOTIABLE -> "面议"
        else -> value
    }
}

/**
 * The input is only shortened, never validated. For example, "12345.6789" stays 10 characters
 * after take(11), its dotIndex is 5 and the limit is 8, so "12345.67" is returned.
 */
private fun limitOwnerWanPriceInput(value: String): String {
    val trimmed = value.trim().take(OWNER_PRICE_MAX_LENGTH)
    val dotIndex = trimmed.indexOf('.')
    if (dotIndex < 0) return trimmed
    val maxDecimalLength = dotIndex + OWNER_PRICE_DECIMAL_LENGTH + 1
    return if (trimmed.length > maxDecimalLength) trimmed.take(maxDecimalLength) else trimmed
}

// Returns "" for a cleared value and null when the input is not a valid amount.
private fun parseOwnerWanPriceValue(value: String): String? {
    // An input of only whitespace counts as clearing the price, so "" is stored.
    val trimmed = value.trim()
    if (trimmed.isBlank()) return ""
    if (trimmed == OWNER_PRICE_NEGOTIABLE) return OWNER_PRICE_NEGOTIABLE
    // A lone minus sign or a trailing dot are in-progress states. Returning null leaves the last
    // valid value in place, so typing "12." keeps "12".
    if (trimmed == "-" || trimmed.endsWith('.')) return null

    val dotIndex = trimmed.indexOf('.')
    // Digits after the dot are counted. For "1.234", dotIndex is 1 and 5 - 1 - 1 = 3, which
    // exceeds 2, so the input is rejected.
    if (dotIndex >= 0 && trimmed.length - dotIndex - 1 > OWNER_PRICE_DECIMAL_LENGTH) {
        return null
    }

    val number = trimmed.toDoubleOrNull() ?: return null
    // Any negative number other than the sentinel is rejected; for example, "-2" parses to -2.0
    // and fails. The trimmed text is returned rather than the parsed number, so "007" is stored as
    // "007".
    if (number < 0 || number > 9999.99) return null
    return trimmed
}

/**
 * The result is true for any valid value, whether or not it changed, and false for an invalid one.
 * The toast is shown only when showToastOnInvalid is set.
 */
private fun applyOwnerPriceValue(
    ownerPriceState: MutableState<String>,
    onOwnerPriceChange: (String) -> Unit,
    onModified: () -> Unit,
    value: String,
    showToastOnInvalid: Boolean
): Boolean {
    val normalized = parseOwnerWanPriceValue(value)
    if (normalized == null) {
        if (showToastOnInvalid) {
            Uni.showToast("请输入正确金额")
        }
        return false
    }
    // An unchanged value skips both callbacks, so confirming the same price does not mark the bill
    // as modified.
    if (ownerPriceState.value == normalized) return true

    // Local state is written before the callbacks run, so the header already shows the new value
    // whatever the callbacks do.
    ownerPriceState.value = normalized
    onOwnerPriceChange(normalized)
    onModified()
    return true
}
