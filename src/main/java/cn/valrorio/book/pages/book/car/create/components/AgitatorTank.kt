/*
 * Renders one labelled, single-line text row in a form, bound to the agitatorTank field of the
 * bill held by BillService. AgitatorTank reads that field and the permission flags, keeps a local
 * editable copy in Compose state, and passes a remembered change callback down to
 * AgitatorTankContent. AgitatorTankContent lays out the label, an optional note and a separator,
 * and AgitatorTankInput holds the actual text field. Every edit passes through handleInput, which
 * either reports a permission denial or caps the text, updates the local copy and pushes the
 * result out through onAgitatorTankInput. When editing is disabled, taps on the row, the label or
 * the field call onPermissionDenied instead.
 */
package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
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
import cn.valrorio.common.services.getDisplayService

/**
 * handleInput enforces this cap with take, so a pasted 25-character string is cut to its first 20
 * characters.
 */
private const val AGITATOR_TANK_MAX_LENGTH = 20

/**
 * Parameter defaults read BillService when the caller supplies nothing. sync is true unless
 * billType equals the literal shown. The default onAgitatorTankInput writes the bill and calls
 * markModified only when the value differs, so repeating the same input never marks the bill
 * modified.
 */
@Composable
fun AgitatorTank(
    billService: BillService = BillService.getInstance(),
    modifier: Modifier = Modifier,
    agitatorTank: String = billService.bill.agitatorTank,
    sync: Boolean = billService.bill.billType != "新车",
    canModifyBasicInfo: Boolean = billService.canModifyBasicInfo(),
    canModifyInfo: Boolean = billService.canModifyInfo(),
    overviewAuth: Boolean = billService.overviewAuth(),
    onAgitatorTankInput: (String) -> Unit = { value ->
        if (billService.bill.agitatorTank != value) {
            billService.bill.agitatorTank = value
            billService.markModified()
        }
    },
    onPermissionDenied: () -> Unit = { billService.showReadonlyTip() }
) {
    // Editing needs all three flags at once; if any one is false, the row turns read-only and its
    // taps only show the denial tip.
    val disabled = !(canModifyBasicInfo && canModifyInfo && overviewAuth)
    // The state is keyed on agitatorTank, so a new value from outside replaces the local copy
    // instead of keeping stale edits.
    val inputValue = remember(agitatorTank) {
        mutableStateOf(agitatorTank)
    }

    LaunchedEffect(agitatorTank) {
        inputValue.value = agitatorTank
    }

    // The lambda is remembered so one instance is reused across recompositions until a key
    // changes. Including inputValue as a key ties the lambda to the current state object, which is
    // replaced whenever agitatorTank changes.
    val onValueChange: (String) -> Unit = remember(disabled, onPermissionDenied, onAgitatorTankInput, inputValue) {
        { value ->
            handleInput(
                disabled = disabled,
                onPermissionDenied = onPermissionDenied,
                onAgitatorTankInput = onAgitatorTankInput,
                inputValue = inputValue,
                value = value
            )
        }
    }

    AgitatorTankContent(
        modifier = modifier,
        value = inputValue.value,
        sync = sync,
        disabled = disabled,
        onValueChange = onValueChange,
        onDisabledClick = onPermissionDenied
    )
}

// Truncates the input to the maximum length and forwards it only when it actually changed.
private fun handleInput(
    disabled: Boolean,
    onPermissionDenied: () -> Unit,
    onAgitatorTankInput: (String) -> Unit,
    inputValue: MutableState<String>,
    value: String
) {
    // This check runs first, so a disabled field never changes the local copy and never calls
    // onAgitatorTankInput.
    if (disabled) {
        onPermissionDenied()
        return
    }

    // Suppose the field already holds 20 characters and a 21st is typed. limited equals the
    // current value, so the function returns early: the field stays at 20 characters and no write
    // happens.
    val limited = value.take(AGITATOR_TANK_MAX_LENGTH)
    if (inputValue.value == limited) {
        return
    }

    // The local state is set before the callback, so the field shows the capped text even when the
    // supplied callback ignores it.
    inputValue.value = limited
    onAgitatorTankInput(limited)
}

@Composable
private fun AgitatorTankContent(
    modifier: Modifier,
    value: String,
    sync: Boolean,
    disabled: Boolean,
    onValueChange: (String) -> Unit,
    onDisabledClick: () -> Unit
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        modifier = modifier
            .fillMaxWidth()
            .background(colorResource(id = R.color.color_FFFFFF))
    ) {
        // The Box lets the optional note overlay the row at its bottom start. Its clickable is
        // enabled only when the row is disabled, so in the editable state taps reach the text
        // field.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = getDisplayService().getFontSize(41f).dp)
                .background(colorResource(id = R.color.color_FFFFFF))
                .clickable(enabled = disabled) { onDisabledClick() }
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = getDisplayService().getFontSize(41f).dp)
                    .padding(start = 15.dp, end = 15.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "上装品牌",
                    modifier = Modifier.clickable(enabled = disabled) { onDisabledClick() },
                    color = colorResource(id = R.color.color_000000),
                    fontSize = getDisplayService().getFontSize(14f).sp,
                    fontWeight = FontWeight.Normal,
                    style = createFormCompactTextStyle
                )
                AgitatorTankInput(
                    value = value,
                    disabled = disabled,
                    onValueChange = onValueChange,
                    onDisabledClick = onDisabledClick,
                    modifier = Modifier.weight(1f)
                )
            }

            // The note appears only when sync is true and the service is not in sell-car mode.
            // This check reads the BillService singleton directly rather than the billService
            // parameter.
            if (sync && !BillService.getInstance().isSellCarMode()) {
                Text(
                    text = "(同步店铺)",
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .padding(start = 15.dp, bottom = 0.dp),
                    color = colorResource(id = R.color.color_C4C4C4),
                    fontSize = getDisplayService().getFontSize(10f).sp,
                    fontWeight = FontWeight.Normal,
                    style = createFormCompactTextStyle
                )
            }
        }

        // Draws the separator: a 0.5dp line inset 15dp on both sides.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 15.dp, end = 15.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(0.5.dp)
                    .background(colorResource(id = R.color.color_F0F0F0))
            )
        }
    }
}

@Composable
private fun AgitatorTankInput(
    value: String,
    disabled: Boolean,
    onValueChange: (String) -> Unit,
    onDisabledClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // isBlank means text made only of spaces also shows the placeholder, and the same flag
    // switches the typed text to grey, normal-weight styling.
    val showPlaceholder = value.isBlank()

    Box(
        modifier = modifier
            .height(35.dp)
            .clickable(enabled = disabled) { onDisabledClick() },
        contentAlignment = Alignment.CenterEnd
    ) {
        // When disabled, the field is neither enabled nor editable, and the wrapping Box's
        // clickable handles taps.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth(),
            enabled = !disabled,
            readOnly = disabled,
            textStyle = TextStyle(
                color = colorResource(id = if (!showPlaceholder) R.color.color_000000 else R.color.color_A9A9A9),
                fontSize = getDisplayService().getFontSize(15f).sp,
                fontWeight = if (!showPlaceholder) FontWeight.Bold else FontWeight.Normal,
                textAlign = TextAlign.End
            ),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            singleLine = true,
            decorationBox = { innerTextField ->
                Box(
                    modifier = Modifier.fillMaxWidth(),
                    contentAlignment = Alignment.CenterEnd
                ) {
                    // The placeholder sits in the same end-aligned Box as innerTextField.
                    // innerTextField is always called, so the field still accepts input while the
                    // placeholder is visible.
                    if (showPlaceholder) {
                        Text(
                            text = "请输入",
                            modifier = Modifier.fillMaxWidth(),
                            color = colorResource(id = R.color.color_A9A9A9),
                            fontSize = getDisplayService().getFontSize(15f).sp,
                            fontWeight = FontWeight.Normal,
                            textAlign = TextAlign.End,
                            overflow = TextOverflow.Ellipsis,
                            softWrap = false,
                            maxLines = 1,
                            style = createFormCompactTextStyle
                        )
                    }
                    innerTextField()
                }
            }
        )
    }
}
