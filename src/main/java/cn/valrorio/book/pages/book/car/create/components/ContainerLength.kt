/*
 * Renders one form row for a bill's container length, with a label, a right-aligned text input, a
 * unit suffix and an optional sync tag. The public ContainerLength composable pulls its defaults
 * from a BillService instance, keeps a local copy of the text and decides whether editing is
 * allowed. It passes the text and callbacks down to ContainerLengthContent, which lays out the
 * row, and on to ContainerLengthInput, which holds the text field. Edits flow back up through
 * onValueChange, which either truncates and forwards the text or, when the row is disabled, calls
 * the permission-denied callback instead.
 */
package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.book.services.BillService
import cn.valrorio.common.services.displayService

/**
 * Input is cut to this many characters, not digits: typing "12.34567" keeps "12.345". Only the
 * length is capped here; the characters themselves pass through unchanged.
 */
private const val CONTAINER_LENGTH_MAX_LENGTH = 6

/**
 * Every parameter defaults to a value read from billService. sync is true for any billType other
 * than the literal compared below. The default input callback writes only when the value actually
 * changes.
 */
@Composable
fun ContainerLength(
    billService: BillService = BillService.instance,
    modifier: Modifier = Modifier,
    containerLength: String = billService.bill.containerLength,
    sync: Boolean = billService.bill.billType != "新车",
    canModifyBasicInfo: Boolean = billService.canModifyBasicInfo(),
    canModifyInfo: Boolean = billService.canModifyInfo(),
    overviewAuth: Boolean = billService.overviewAuth(),
    onContainerLengthInput: (String) -> Unit = remember(billService) {
        { value: String ->
            if (billService.bill.containerLength != value) {
                billService.bill.containerLength = value
                // Marking the bill modified only on a real change means re-sending the same text
                // leaves the modified flag alone.
                billService.markModified()
            }
        }
    },
    onPermissionDenied: () -> Unit = remember(billService) {
        { billService.showReadonlyTip() }
    }
) {
    // Wrapping both callbacks in updated state lets the onValueChange lambda below always call the
    // newest callbacks, even though that lambda was built in an earlier composition.
    val latestOnContainerLengthInput = rememberUpdatedState(onContainerLengthInput)
    val latestOnPermissionDenied = rememberUpdatedState(onPermissionDenied)
    // The local copy is keyed on containerLength, so a new value from the caller replaces any text
    // typed locally. The LaunchedEffect below writes the same value again after composition.
    val currentContainerLength = remember(containerLength) { mutableStateOf(containerLength) }
    // Any one missing permission disables the row. For example, canModifyInfo = false disables it
    // even when the other two flags are true.
    val disabled = !canModifyBasicInfo || !canModifyInfo || !overviewAuth

    LaunchedEffect(containerLength) {
        currentContainerLength.value = containerLength
    }

    // While disabled, every edit attempt shows the denied path and leaves the text unchanged.
    // Otherwise the text is truncated first, and the callback fires only if the truncated result
    // differs from the current local text.
    val onValueChange: (String) -> Unit = { value ->
        if (disabled) {
            latestOnPermissionDenied.value.invoke()
        } else {
            val normalizedValue = value.take(CONTAINER_LENGTH_MAX_LENGTH)
            if (currentContainerLength.value != normalizedValue) {
                currentContainerLength.value = normalizedValue
                latestOnContainerLengthInput.value.invoke(normalizedValue)
            }
        }
    }

    val onDisabledClick = { latestOnPermissionDenied.value.invoke() }

    ContainerLengthContent(
        modifier = modifier,
        containerLength = currentContainerLength.value,
        sync = sync,
        disabled = disabled,
        onValueChange = onValueChange,
        onDisabledClick = onDisabledClick
    )
}

/**
 * Stacks a tappable row over a thin divider. The row overlays the sync tag at its bottom-start
 * corner, on top of the label-and-input line.
 */
@Composable
private fun ContainerLengthContent(
    modifier: Modifier,
    containerLength: String,
    sync: Boolean,
    disabled: Boolean,
    onValueChange: (String) -> Unit,
    onDisabledClick: () -> Unit,
) {
    Column(modifier = modifier.fillMaxWidth().background(colorResource(R.color.color_FFFFFF)), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // The click handler is active only when the row is disabled, so taps anywhere on the row
        // trigger the denied callback. When the row is enabled, taps go to the text field instead.
        Box(
            modifier = Modifier.fillMaxWidth().heightIn(min = displayService.getFontSize(41F).dp).background(colorResource(R.color.color_FFFFFF)).clickable(enabled = disabled) { onDisabledClick() },
            contentAlignment = Alignment.Center
        ) {
            Row(modifier = Modifier.fillMaxWidth().heightIn(min = displayService.getFontSize(41F).dp).padding(start = 15.dp, end = 12.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier.height(displayService.getFontSize(40F).dp).clickable(enabled = disabled) { onDisabledClick() },
                    contentAlignment = Alignment.CenterStart
                ) {
                    Text(text = "货箱长度", color = colorResource(R.color.color_000000), fontSize = displayService.getFontSize(14F).sp, fontWeight = FontWeight.Normal, style = createFormCompactTextStyle)
                }
                // The weighted Row takes the width left over after the label and pushes the input
                // to the end edge.
                Row(modifier = Modifier.weight(1f), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
                    ContainerLengthInput(containerLength = containerLength, disabled = disabled, onValueChange = onValueChange, onDisabledClick = onDisabledClick)
                }
            }
            // This check reads BillService.instance directly rather than the billService passed to
            // ContainerLength. The tag appears only when sync is true and isSellCarMode() returns
            // false.
            if (sync && !BillService.instance.isSellCarMode()) {
                Text(
                    text = "(同步店铺)",
                    modifier = Modifier.align(Alignment.BottomStart).padding(start = 15.dp, bottom = 0.dp),
                    color = colorResource(R.color.color_C4C4C4),
                    fontSize = displayService.getFontSize(10F).sp,
                    fontWeight = FontWeight.Normal,
                    style = createFormCompactTextStyle
                )
            }
        }

        // A 0.5dp divider inset 15dp on both sides separates this row from the next form row.
        Row(modifier = Modifier.fillMaxWidth().padding(start = 15.dp, end = 15.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            Box(
                modifier = Modifier.weight(1f).height(0.5.dp).background(colorResource(R.color.color_F0F0F0))
            )
        }
    }
}

@Composable
private fun ContainerLengthInput(
    containerLength: String,
    disabled: Boolean,
    onValueChange: (String) -> Unit,
    onDisabledClick: () -> Unit
) {
    // A blank or whitespace-only value counts as empty. In that case the text is drawn normal
    // weight and the placeholder is shown.
    val hasContainerLength = containerLength.isNotBlank()

    // A disabled BasicTextField does not take focus, so this clickable wrapper is what catches
    // taps on the input area in that state.
    Row(modifier = Modifier.height(40.dp).clickable(enabled = disabled) { onDisabledClick() },
        horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        // enabled is false and readOnly is true together when disabled, so the field neither
        // accepts focus nor edits. The decimal keyboard only affects which keys are offered; it
        // does not filter the typed characters.
        BasicTextField(
            value = containerLength,
            onValueChange = onValueChange,
            modifier = Modifier.width(100.dp).padding(start = 5.dp, end = 5.dp),
            enabled = !disabled,
            readOnly = disabled,
            textStyle = TextStyle(
                color = colorResource(R.color.color_000000),
                fontSize = displayService.getFontSize(16F).sp,
                fontWeight = if (hasContainerLength) FontWeight.Bold else FontWeight.Normal,
                textAlign = TextAlign.End
            ),
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Decimal,
                imeAction = ImeAction.Done
            ),
            singleLine = true,
            cursorBrush = SolidColor(colorResource(R.color.color_C40000)),
            decorationBox = { innerTextField ->
                Box(modifier = Modifier.width(90.dp), contentAlignment = Alignment.CenterEnd) {
                    // The placeholder sits in the same end-aligned Box as innerTextField and is
                    // drawn beneath it, so the cursor appears over the hint text.
                    if (!hasContainerLength) {
                        Text(
                            text = "请输入",
                            modifier = Modifier.width(90.dp),
                            color = colorResource(R.color.color_A9A9A9),
                            fontSize = displayService.getFontSize(16F).sp,
                            fontWeight = FontWeight.Normal,
                            textAlign = TextAlign.End,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            style = createFormCompactTextStyle
                        )
                    }
                    innerTextField()
                }
            }
        )
        // The unit suffix sits outside the text field, so it is never part of the value and does
        // not count toward the length cap.
        Text(text = "米", color = colorResource(R.color.color_000000), fontSize = displayService.getFontSize(16F).sp, fontWeight = FontWeight.Bold, style = createFormCompactTextStyle)
    }
}
