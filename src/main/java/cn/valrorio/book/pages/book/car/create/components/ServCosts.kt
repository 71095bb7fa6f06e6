/*
 * Renders an editable service-cost row and a free-text remarks box for a bill, with the amount
 * entered through a custom numeric keyboard. ServCosts keeps local copies of the amount and
 * remarks, writes accepted edits back through its callbacks (by default into billService.bill) and
 * reports each real change through onModified. Amounts travel as text from the keyboard through
 * limitServCostsInput and parseServCostsValue into an Int, where 0 means no amount and -1 means
 * negotiable. They return to text through displayServCostsText for the header. All editing is
 * blocked, with onPermissionDenied called instead, unless the three permission flags are all true.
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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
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
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.utils.Uni

/**
 * Caps keyboard input at 11 characters, which allows digit strings beyond Int range; those fail
 * parsing and are rejected.
 */
private const val SERV_COSTS_MAX_LENGTH = 11
/**
 * Longer remarks are cut to their first 1000 characters, not refused.
 */
private const val SERV_COSTS_REMARK_MAX_LENGTH = 1000
/**
 * Sentinel amount shown as the negotiable label and typed as "-1"; 0 is the separate empty value.
 */
private const val SERV_COSTS_NEGOTIABLE = -1

/**
 * Default parameters read from and write to billService, so callers can override any source or
 * sink on its own; callbacks are wrapped in rememberUpdatedState below so the keyboard options,
 * built when the keyboard opens, still call the newest lambdas.
 */
@Composable
fun ServCosts(
    billService: BillService = BillService.getInstance(),
    modifier: Modifier = Modifier,
    servCosts: Int = billService.bill.servCosts,
    servCostsRemarks: String = billService.bill.servCostsRemarks,
    canModifyBasicInfo: Boolean = billService.canModifyBasicInfo(),
    canModifyInfo: Boolean = billService.canModifyInfo(),
    overviewAuth: Boolean = billService.routeOverviewAuth(),
    onServCostsChange: (Int) -> Unit = { billService.bill.servCosts = it },
    onServCostsRemarksInput: (String) -> Unit = { billService.bill.servCostsRemarks = it },
    onModified: () -> Unit = {},
    onPermissionDenied: () -> Unit = { billService.showReadonlyTip() },
) {
    val latestOnServCostsChange by rememberUpdatedState(onServCostsChange)
    val latestOnServCostsRemarksInput by rememberUpdatedState(onServCostsRemarksInput)
    val latestOnModified by rememberUpdatedState(onModified)
    val latestOnPermissionDenied by rememberUpdatedState(onPermissionDenied)

    // The controller and amount state survive recomposition; the amount is seeded once from
    // servCosts and later synced only by the effect below.
    val keyboardController = remember { KeyboardCustomController() }
    var currentServCosts by remember { mutableIntStateOf(servCosts) }
    // Set from the keyboard's show/hide callback and read by the servCosts effect so it does not
    // overwrite an entry in progress.
    var keyboardVisible by remember { mutableStateOf(false) }
    // Keyed on servCostsRemarks, so a new remarks value from the caller resets the local text.
    var remarksText by remember(servCostsRemarks) { mutableStateOf(servCostsRemarks) }

    // Editing requires all three flags; for example, canModifyInfo false alone makes disabled
    // true.
    val disabled = !(canModifyBasicInfo && canModifyInfo && overviewAuth)

    // Returns false only when the text cannot be parsed, showing a toast only when asked. An
    // unchanged value returns true without calling any callback, so onModified fires only on real
    // changes: applying "120" when the amount is already 120 does nothing.
    fun applyServCostsValue(value: String, showErrorToast: Boolean = false): Boolean {
        val parsed = parseServCostsValue(value)
        if (parsed == null) {
            if (showErrorToast) {
                Uni.showToast("请输入正确金额")
            }
            return false
        }
        if (currentServCosts != parsed) {
            currentServCosts = parsed
            latestOnServCostsChange(currentServCosts)
            latestOnModified()
        }
        return true
    }

    // Denies when disabled instead of opening; otherwise passes 0 as an empty default so the
    // keyboard starts blank, e.g. 0 gives "" while -1 gives "-1". onChange applies values without
    // a toast and onConfirm applies them with one.
    fun openServCostsKeyboard() {
        if (disabled) {
            latestOnPermissionDenied()
            return
        }
        keyboardController.open(
            KeyboardCustomOptions(
                type = KeyboardCustomPanelType.NUMX,
                defaultValue = currentServCosts.takeIf { it != 0 }?.toString() ?: "",
                maxlength = SERV_COSTS_MAX_LENGTH,
                title = "预估整备费",
                unit = "元",
                onInput = ::limitServCostsInput,
                onChange = ::applyServCostsValue,
                onShowOrHide = { keyboardVisible = it },
                onConfirm = { value -> applyServCostsValue(value, showErrorToast = true) },
            ),
        )
    }

    // Checks permission first, then truncates, and skips duplicates so that repeated identical
    // text does not mark the bill modified; the truncated text is what gets stored and passed on.
    fun handleRemarksInput(input: String) {
        if (disabled) {
            latestOnPermissionDenied()
            return
        }
        val value = input.take(SERV_COSTS_REMARK_MAX_LENGTH)
        if (remarksText == value) {
            return
        }
        remarksText = value
        latestOnServCostsRemarksInput(remarksText)
        latestOnModified()
    }

    // Keep the value being typed while the keyboard is open.
    LaunchedEffect(servCosts) {
        // This effect reruns only when servCosts changes, so a caller update that arrives while
        // the keyboard is open is not reapplied after it closes.
        if (!keyboardVisible) {
            currentServCosts = servCosts
        }
    }
    LaunchedEffect(servCostsRemarks) {
        remarksText = servCostsRemarks
    }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(colorResource(id = R.color.color_FFFFFF)),
    ) {
        ServCostsHeader(currentServCosts, ::openServCostsKeyboard)
        // The last lambda lets taps on a disabled remarks box report the denial.
        ServCostsRemarksBox(remarksText, disabled, ::handleRemarksInput, { latestOnPermissionDenied() })
    }

    // The keyboard panel is driven through keyboardController; openServCostsKeyboard is what shows
    // it.
    KeyboardCustom(controller = keyboardController)
}

@Composable
private fun ServCostsHeader(servCosts: Int, onClick: () -> Unit) {
    val interactionSource = remember { MutableInteractionSource() }
    // Press state drives the background color below, since the clickable uses no indication.
    val isPressed by interactionSource.collectIsPressedWithQuickTapAsState()
    val amountText = displayServCostsText(servCosts)
    // Only 0 counts as empty; -1 is styled like an amount, bold and larger.
    val hasAmount = servCosts != 0

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = getDisplayService().getFontSize(41f).dp)
            .background(if (isPressed) colorResource(id = R.color.color_pressed) else colorResource(id = R.color.color_FFFFFF))
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = { onClick() },
            )
            .padding(start = 15.dp, top = 0.dp, end = 15.dp, bottom = 0.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = "预估整备费",
            modifier = Modifier,
            color = colorResource(id = R.color.color_000000),
            fontSize = getDisplayService().getFontSize(14f).sp,
            fontWeight = FontWeight.Normal,
        )
        Row(
            modifier = Modifier.weight(1f),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = amountText,
                modifier = Modifier.weight(1f),
                color = if (hasAmount) colorResource(id = R.color.color_000000) else colorResource(id = R.color.color_A9A9A9),
                fontSize = getDisplayService().getFontSize(if (hasAmount) 17f else 15f).sp,
                fontWeight = if (hasAmount) FontWeight.Bold else FontWeight.Normal,
                textAlign = TextAlign.End,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The unit follows any value except negotiable, including the 0 placeholder.
            if (servCosts != SERV_COSTS_NEGOTIABLE) {
                Text(
                    text = "元",
                    modifier = Modifier.padding(start = 5.dp),
                    color = colorResource(id = R.color.color_000000),
                    fontSize = getDisplayService().getFontSize(15f).sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

@Composable
private fun ServCostsRemarksBox(
    value: String,
    disabled: Boolean,
    onValueChange: (String) -> Unit,
    onDisabledClick: () -> Unit,
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 15.dp, end = 15.dp, bottom = 10.dp)
            .heightIn(min = getDisplayService().getFontSize(50f).dp)
            .background(
                color = colorResource(id = R.color.color_F0F0F0),
                shape = RoundedCornerShape(4.dp),
            )
            .clickable(enabled = disabled) {
                onDisabledClick()
            },
        contentAlignment = Alignment.TopStart,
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
                fontSize = getDisplayService().getFontSize(13f).sp,
                fontWeight = FontWeight.Normal,
            ),
            keyboardOptions = KeyboardOptions.Default.copy(imeAction = ImeAction.Default),
            cursorBrush = SolidColor(colorResource(id = R.color.color_C40000)),
            decorationBox = { innerTextField ->
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // Uses isBlank, so whitespace-only remarks still show the placeholder beneath
                    // the text.
                    if (value.isBlank()) {
                        Text(
                            text = "预估整备费备注",
                            color = colorResource(id = R.color.color_A9A9A9),
                            fontSize = getDisplayService().getFontSize(13f).sp,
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
 * Maps the two sentinels to labels and prints every other value as plain digits, e.g. 350 gives
 * "350".
 */
private fun displayServCostsText(value: Int): String {
    return when (value) {
        0 -> "请输入"
        SERV_COSTS_NEGOTIABLE -> "面议"
        else -> value.toString()
    }
}

// A leading minus is only allowed for the negotiable value.
private fun limitServCostsInput(value: String): String {
    // Trims before cutting, so surrounding spaces do not count toward the 11 characters.
    val trimmed = value.trim().take(SERV_COSTS_MAX_LENGTH)
    // A lone minus is kept so the user can go on to type -1.
    if (trimmed == "-") {
        return trimmed
    }
    // Any other negative entry collapses to -1, e.g. "-5" or "-12" becomes "-1".
    if (trimmed.startsWith("-") && trimmed != "-1") {
        return "-1"
    }
    return trimmed
}

/**
 * Returns null for text that must be rejected and an Int otherwise.
 */
private fun parseServCostsValue(value: String): Int? {
    val text = value.trim()
    // Blank input clears the amount to 0 rather than failing.
    if (text.isBlank()) {
        return 0
    }
    if (text == "-") {
        return null
    }
    // Other negatives are rejected, as are non-numbers and values over Int range: "12" gives 12,
    // "-3" gives null, "2147483648" gives null.
    return when (text) {
        "-1" -> SERV_COSTS_NEGOTIABLE
        else -> text.toIntOrNull()?.takeIf { it >= 0 }
    }
}
