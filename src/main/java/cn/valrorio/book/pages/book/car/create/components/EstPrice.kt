/*
 * Renders the estimated sale price row and its remarks box, and writes edits back through
 * callbacks that default to fields of the current BillService bill. Tapping the price row opens a
 * custom numeric keyboard through a shared controller. That keyboard's input is trimmed and cut to
 * length by limitEstPriceInput, then checked by parseEstPriceValue inside applyEstPrice, which
 * updates local state and then fires the change and modified callbacks. Both editors first check a
 * combined disabled flag and call the permission-denied callback instead of editing.
 */
package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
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
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.Uni

import kotlin.text.isBlank
import kotlin.text.take
import kotlin.text.toDoubleOrNull
import kotlin.text.trim

/**
 * Number of decimal places allowed. It is passed to the keyboard as fixed and also used by
 * limitEstPriceInput to cut digits after the dot.
 */
private const val EST_PRICE_DECIMAL_LENGTH = 2
/**
 * Maximum number of characters kept after trimming, for both the keyboard and limitEstPriceInput.
 */
private const val EST_PRICE_MAX_LENGTH = 11
/**
 * Sentinel value that parseEstPriceValue passes through unchanged. The header shows a substitute
 * label for it and hides the unit.
 */
private const val EST_PRICE_NEGOTIABLE = "-1"
/**
 * Remark text longer than this is truncated, not rejected.
 */
private const val EST_PRICE_REMARK_MAX_LENGTH = 1000

/**
 * The defaults read the bill and permission checks from BillService when the composable is called;
 * callers can override any of them.
 */
@Composable
fun EstPrice(
    billService: BillService = BillService.instance,
    modifier: Modifier = Modifier,
    estPrice: String = billService.bill.estPrice,
    estPriceRemarks: String = billService.bill.estPriceRemarks,
    canModifyBasicInfo: Boolean = billService.canModifyBasicInfo(),
    canModifyInfo: Boolean = billService.canModifyInfo(),
    overviewAuth: Boolean = billService.routeOverviewAuth(),
    onEstPriceChange: (String) -> Unit = { billService.bill.estPrice = it },
    onEstPriceRemarksInput: (String) -> Unit = { billService.bill.estPriceRemarks = it },
    onModified: () -> Unit = {},
    onPermissionDenied: () -> Unit = { billService.showReadonlyTip() },
) {
    // Lambdas given to KeyboardCustomOptions are captured when the keyboard opens. Reading these
    // State holders makes them call the newest callbacks even after later recompositions.
    val latestOnEstPriceChange = rememberUpdatedState(onEstPriceChange)
    val latestOnEstPriceRemarksInput = rememberUpdatedState(onEstPriceRemarksInput)
    val latestOnModified = rememberUpdatedState(onModified)
    val latestOnPermissionDenied = rememberUpdatedState(onPermissionDenied)
    // One remembered controller is shared: the header opens it, and KeyboardCustom below renders
    // it.
    val customKeyboardController = remember { KeyboardCustomController() }
    // The MutableState object itself is kept so applyEstPrice, a plain function, can write the
    // value that the header displays.
    val estPriceState = remember { mutableStateOf(estPrice) }
    var estPriceText by estPriceState
    // Set only by the keyboard's onShowOrHide, so it tells whether the custom panel is currently
    // shown.
    var keyboardOpen by remember { mutableStateOf(false) }
    // Keyed on estPriceRemarks, so a new incoming remark replaces the local text even if the user
    // has typed.
    var remarksText by remember(estPriceRemarks) { mutableStateOf(estPriceRemarks) }
    // Editing is blocked when any one of the three permission checks is false.
    val disabled = canModifyInfo.not() || canModifyBasicInfo.not() || overviewAuth.not()

    // Runs on first composition and again each time the incoming estPrice changes.
    LaunchedEffect(estPrice) {
        // Keep the value being typed while the keyboard is open
        if (keyboardOpen.not()) {
            estPriceText = estPrice
        }
    }
    LaunchedEffect(estPriceRemarks) {
        remarksText = estPriceRemarks
    }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF)),
    ) {
        // Tapping the header either reports a denied edit or opens the numeric keyboard, seeded
        // with the text currently displayed.
        EstPriceHeader(
            estPrice = estPriceText,
            onClick = {
                if (disabled) {
                    latestOnPermissionDenied.value.invoke()
                    return@EstPriceHeader
                }

                customKeyboardController.open(
                    KeyboardCustomOptions(
                        type = KeyboardCustomPanelType.NUMX,
                        defaultValue = estPriceText,
                        unit = "万元",
                        maxlength = EST_PRICE_MAX_LENGTH,
                        fixed = EST_PRICE_DECIMAL_LENGTH,
                        title = "预估销售价",
                        onInput = ::limitEstPriceInput,
                        onChange = { applyEstPrice(estPriceState, latestOnEstPriceChange, latestOnModified, it) },
                        onConfirm = { applyEstPrice(estPriceState, latestOnEstPriceChange, latestOnModified, it, true) },
                        onShowOrHide = { keyboardOpen = it },
                    ),
                )
            },
        )

        // The remarks field gets the same disabled flag, so it is read-only and routes taps to the
        // denied callback.
        EstPriceRemarksBox(
            value = remarksText,
            disabled = disabled,
            onValueChange = { value ->
                if (disabled) {
                    latestOnPermissionDenied.value.invoke()
                    return@EstPriceRemarksBox
                }

                val newValue = value.take(EST_PRICE_REMARK_MAX_LENGTH)
                if (remarksText == newValue) return@EstPriceRemarksBox
                remarksText = newValue
                latestOnEstPriceRemarksInput.value.invoke(newValue)
                latestOnModified.value.invoke()
            },
            onDisabledClick = { latestOnPermissionDenied.value.invoke() },
        )
    }

    // Placed outside the Column so the keyboard panel is not laid out as a row of the form.
    KeyboardCustom(controller = customKeyboardController)
}

/**
 * Clickable row with a title and the formatted price. It has no ripple; its background changes
 * colour while pressed instead.
 */
@Composable
private fun EstPriceHeader(
    estPrice: String,
    onClick: () -> Unit,
) {
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed = interactionSource.collectIsPressedWithQuickTapAsState()
    val displayText = displayEstPriceText(estPrice)
    // A blank price is drawn as a placeholder: grey, smaller, normal weight instead of bold.
    val isPlaceholder = estPrice.isBlank()

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = displayService.getFontSize(41f).dp)
            .background(color = if (isPressed.value) colorResource(R.color.color_pressed) else colorResource(R.color.color_FFFFFF))
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick,
            )
            .padding(start = 15.dp, top = 0.dp, end = 15.dp, bottom = 0.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = "预估销售价",
            color = colorResource(R.color.color_000000),
            fontSize = displayService.getFontSize(14f).sp,
            fontWeight = FontWeight.Normal,
        )
        Row(
            modifier = Modifier.weight(1f),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = displayText,
                modifier = Modifier.weight(1f),
                color = if (isPlaceholder) colorResource(R.color.color_A9A9A9) else colorResource(R.color.color_000000),
                fontSize = if (isPlaceholder) displayService.getFontSize(15f).sp else displayService.getFontSize(17f).sp,
                fontWeight = if (isPlaceholder) FontWeight.Normal else FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                textAlign = TextAlign.End,
            )
            // The unit is still shown beside the placeholder for a blank price; only the sentinel
            // hides it.
            if (estPrice != EST_PRICE_NEGOTIABLE) {
                Text(
                    text = "万元",
                    modifier = Modifier.padding(start = 5.dp),
                    color = colorResource(R.color.color_000000),
                    fontSize = displayService.getFontSize(15f).sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

/**
 * Remarks text field with a placeholder drawn behind the editable text.
 */
@Composable
private fun EstPriceRemarksBox(
    value: String,
    disabled: Boolean,
    onValueChange: (String) -> Unit,
    onDisabledClick: () -> Unit,
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 15.dp, end = 15.dp, bottom = 10.dp)
            .heightIn(min = displayService.getFontSize(50f).dp)
            .background(
                color = colorResource(R.color.color_F0F0F0),
                shape = RoundedCornerShape(4.dp),
            )
            .clickable(enabled = disabled, onClick = onDisabledClick),
        contentAlignment = Alignment.TopStart,
    ) {
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier
                .fillMaxSize()
                .padding(10.dp),
            enabled = disabled.not(),
            readOnly = disabled,
            textStyle = TextStyle(
                color = colorResource(R.color.color_000000),
                fontSize = displayService.getFontSize(13f).sp,
                fontWeight = FontWeight.Normal,
            ),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Default),
            decorationBox = { innerTextField ->
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // The hint is drawn first, so the inner text field's cursor sits on top of it.
                    if (value.isBlank()) {
                        Text(
                            text = "预估销售价备注",
                            color = colorResource(R.color.color_A9A9A9),
                            fontSize = displayService.getFontSize(13f).sp,
                            fontWeight = FontWeight.Normal,
                        )
                    }
                    innerTextField()
                }
            },
        )
    }
}

/**
 * Maps blank input to the prompt text, the sentinel to its label, and any other value to itself.
 */
private fun displayEstPriceText(value: String): String {
    if (value.isBlank()) return "请输入"
    return if (value == EST_PRICE_NEGOTIABLE) "面议" else value
}

/**
 * Returns "" for blank input, the sentinel unchanged, the trimmed text for numbers from 0 to
 * 9999.99, and null for anything else. Example: " 12.5 " gives "12.5", "abc" gives null, and "-2"
 * gives null.
 */
private fun parseEstPriceValue(value: String): String? {
    val trimmed = value.trim()
    if (trimmed.isBlank()) return ""
    if (trimmed == EST_PRICE_NEGOTIABLE) return EST_PRICE_NEGOTIABLE

    val number = trimmed.toDoubleOrNull() ?: return null
    // Rejects values outside 0 to 9999.99 inclusive, so "10000" gives null.
    if (number < 0 || number > 9999.99) return null
    return trimmed
}

/**
 * Shared by the keyboard's onChange and onConfirm. Local state is updated before the callbacks, so
 * the header shows the new value even if a callback does nothing.
 */
private fun applyEstPrice(
    currentValue: MutableState<String>,
    latestOnEstPriceChange: State<(String) -> Unit>,
    latestOnModified: State<() -> Unit>,
    value: String,
    toast: Boolean = false,
) {
    val normalizedValue = parseEstPriceValue(value)
    // An invalid value leaves the current price untouched. Only a confirm (toast = true) tells the
    // user.
    if (normalizedValue == null) {
        if (toast) Uni.showToast("请输入正确金额")
        return
    }
    // When the normalized value is unchanged, neither callback fires, so repeated keystrokes
    // leading to the same value do not mark the bill modified.
    if (currentValue.value == normalizedValue) return
    currentValue.value = normalizedValue
    latestOnEstPriceChange.value.invoke(normalizedValue)
    latestOnModified.value.invoke()
}

/**
 * Trims, caps the length, then drops digits past two decimals. Example: "123.4567" has its dot at
 * 3, so it keeps 6 characters and gives "123.45". "12." is kept unchanged.
 */
private fun limitEstPriceInput(value: String): String {
    val trimmed = value.trim().take(EST_PRICE_MAX_LENGTH)
    val dotIndex = trimmed.indexOf('.')
    if (dotIndex < 0) return trimmed
    val decimalEndIndex = dotIndex + 1 + EST_PRICE_DECIMAL_LENGTH
    return trimmed.take(decimalEndIndex)
}
