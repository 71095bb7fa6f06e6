/*
 * Shows an editable carport-number row and keeps its text in step with the bill held by
 * BillService. CarportNumber takes its value, permission flags and callbacks from the service by
 * default. It keeps a local copy of the text and sends every edit through handleInput, which
 * either reports a permission denial or caps the length and passes the new text on.
 * CarportNumberContent lays out the label and the field, and CarportNumberInput draws the
 * single-line field with a placeholder. The default input callback writes to service.bill and
 * marks the bill modified.
 */
package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import cn.valrorio.common.services.getDisplayService

/**
 * Longer input is cut, not rejected: pasting 20 characters keeps the first 17.
 */
private const val CARPORT_NUMBER_MAX_LENGTH = 17

/**
 * Later defaults read the service parameter, so a caller who passes another service also gets that
 * service's value, flags and callbacks unless it overrides them.
 */
@Composable
fun CarportNumber(
    service: BillService = BillService.getInstance(),
    modifier: Modifier = Modifier,
    carportNumber: String = service.bill.carportNumber,
    canModifyBasicInfo: Boolean = service.canModifyBasicInfo(),
    canModifyInfo: Boolean = service.canModifyInfo(),
    overviewAuth: Boolean = service.overviewAuth(),
    onCarportNumberInput: (String) -> Unit = { value ->
        if (service.bill.carportNumber != value) {
            // Equal values are skipped, so markModified is not called when nothing changed.
            service.bill.carportNumber = value
            service.markModified()
        }
    },
    onPermissionDenied: () -> Unit = { service.showReadonlyTip() }
) {
    // Handlers read the callbacks through updated state, so they call the callbacks from the most
    // recent composition.
    val latestOnCarportNumberInput by rememberUpdatedState(onCarportNumberInput)
    val latestOnPermissionDenied by rememberUpdatedState(onPermissionDenied)
    // Keyed on carportNumber, so a new external value replaces whatever the user had typed
    // locally.
    var inputValue by remember(carportNumber) { mutableStateOf(carportNumber) }
    // Any one false flag disables editing: with canModifyBasicInfo true and canModifyInfo false,
    // the row is disabled.
    val disabled = !canModifyBasicInfo || !canModifyInfo || !overviewAuth

    LaunchedEffect(carportNumber) {
        inputValue = carportNumber
    }

    // Called for every text change from the field. A disabled row only shows the readonly tip; an
    // enabled row stores the capped text locally, then forwards it.
    fun handleInput(value: String) {
        if (disabled) {
            latestOnPermissionDenied()
            return
        }

        val limited = value.take(CARPORT_NUMBER_MAX_LENGTH)
        // If cutting leaves the text unchanged, neither state nor callback fires: an 18th
        // character typed onto a 17-character value gives the same string.
        if (inputValue == limited) {
            return
        }

        // Local state is set before the callback, so the field shows the capped text even if the
        // callback ignores it.
        inputValue = limited
        latestOnCarportNumberInput(limited)
    }

    CarportNumberContent(
        modifier = modifier,
        value = inputValue,
        disabled = disabled,
        onValueChange = ::handleInput,
        onDisabledClick = { latestOnPermissionDenied() }
    )
}

/**
 * Lays out the grey row with the fixed label on the left and the input filling the rest.
 */
@Composable
private fun CarportNumberContent(
    modifier: Modifier,
    value: String,
    disabled: Boolean,
    onValueChange: (String) -> Unit,
    onDisabledClick: () -> Unit
) {
    // Clicks are only handled while editing is disabled, to report the missing permission
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = getDisplayService().getFontSize(32f).dp)
            .background(colorResource(R.color.color_F0F0F0))
            .clickable(enabled = disabled) { onDisabledClick() }
            .padding(start = 15.dp, end = 15.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The label area also reports denied clicks while disabled.
        Row(
            modifier = Modifier
                .heightIn(min = getDisplayService().getFontSize(31f).dp)
                .padding(start = 30.dp)
                .clickable(enabled = disabled) { onDisabledClick() },
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "库位号",
                color = colorResource(R.color.color_8B8B8B),
                fontSize = getDisplayService().getFontSize(14f).sp,
                fontWeight = FontWeight.Normal
            )
        }

        // weight(1f) gives the input all the width left after the label.
        CarportNumberInput(
            value = value,
            disabled = disabled,
            onValueChange = onValueChange,
            onDisabledClick = onDisabledClick,
            modifier = Modifier
                .weight(1f)
                .padding(start = 30.dp)
        )
    }
}

@Composable
private fun CarportNumberInput(
    value: String,
    disabled: Boolean,
    onValueChange: (String) -> Unit,
    onDisabledClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Whitespace-only text counts as empty: it is drawn grey and normal weight, and the
    // placeholder shows.
    val hasValue = value.isNotBlank()

    Box(
        modifier = modifier
            .height(32.dp)
            .clickable(enabled = disabled) { onDisabledClick() },
        contentAlignment = Alignment.CenterEnd
    ) {
        // While disabled the field is both not enabled and read-only; handleInput still checks the
        // flag itself.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth(),
            enabled = !disabled,
            readOnly = disabled,
            textStyle = TextStyle(
                color = colorResource(if (hasValue) R.color.color_000000 else R.color.color_A9A9A9),
                fontSize = getDisplayService().getFontSize(16f).sp,
                fontWeight = if (hasValue) FontWeight.Bold else FontWeight.Normal,
                textAlign = TextAlign.End
            ),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            singleLine = true,
            decorationBox = { innerTextField ->
                Box(
                    modifier = Modifier.fillMaxWidth(),
                    contentAlignment = Alignment.CenterEnd
                ) {
                    // The placeholder sits in the same right-aligned box as the real text and is
                    // shown only while the value is blank.
                    if (!hasValue) {
                        Text(
                            text = "请输入",
                            modifier = Modifier.fillMaxWidth(),
                            color = colorResource(R.color.color_A9A9A9),
                            fontSize = getDisplayService().getFontSize(16f).sp,
                            fontWeight = FontWeight.Normal,
                            textAlign = TextAlign.End,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                    }
                    // The inner field is drawn after the placeholder, so the cursor and typed text
                    // sit on top of it.
                    innerTextField()
                }
            }
        )
    }
}
