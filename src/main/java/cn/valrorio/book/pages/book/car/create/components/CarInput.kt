/*
 * Builds the form row where a car brand and model is entered as free text, and writes that text
 * back through a callback that, by default, updates the shared bill held by BillService. CarInput
 * keeps a local copy of the text, seeded from carSystem and reset whenever carSystem changes, so
 * the field shows each keystroke at once. CarInputContent is stateless and lays out a label, a
 * required marker, the text field, a trailing icon, an optional tip and a divider. CarSystemInput
 * draws the single-line, right-aligned field and its placeholder.
 */
package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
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
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.book.services.BillService
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.displayService

/**
 * The carSystem default is read from service.bill.carSystem when the call is made, so it follows
 * the bill only while the caller keeps recomposing.
 */
@Composable
fun CarInput(
    service: BillService = BillService.getInstance(),
    modifier: Modifier = Modifier,
    disabled: Boolean = false,
    carInfoType: String = "精准",
    carSystem: String = service.bill.carSystem,
    tip: String = "",
    isWholesale: Boolean = false,
    onTap: () -> Unit = {},
    onInput: (String) -> Unit = { text ->
        if (text != service.bill.carSystem) {
            // The bill is written and markModified is called only when the text differs: if the
            // bill holds "A" and "A" arrives again, nothing is written or marked.
            service.bill.carSystem = text
            service.markModified()
        }
    }
) {
    // Holding the callbacks through rememberUpdatedState lets the lambdas passed down call
    // whatever onTap and onInput the latest composition supplied.
    val latestOnTap by rememberUpdatedState(onTap)
    val latestOnInput by rememberUpdatedState(onInput)

    // Keying remember on carSystem discards the local text when the caller passes a new value, so
    // an outside change replaces whatever the user typed.
    var carSystemInput by remember(carSystem) {
        mutableStateOf(carSystem)
    }

    // Once the composition is applied, this effect assigns carSystem to the local text again each
    // time carSystem changes.
    LaunchedEffect(carSystem) {
        carSystemInput = carSystem
    }

    CarInputContent(
        modifier = modifier,
        disabled = disabled,
        carSystem = carSystemInput,
        tip = tip,
        onTap = { latestOnTap() },
        onInput = { text ->
            if (!disabled) {
                // Local state is updated before the callback, so the field shows the typed text
                // even when the caller never sends back a new carSystem; while disabled, input is
                // dropped here as well as in the field.
                carSystemInput = text
                latestOnInput(text)
            }
        }
    )
}

@Composable
private fun CarInputContent(
    modifier: Modifier,
    disabled: Boolean,
    carSystem: String,
    tip: String,
    onTap: () -> Unit,
    onInput: (String) -> Unit,
) {
    // isBlank treats whitespace as empty, so a value of " " still shows the required marker and
    // placeholder and hides the tip.
    val isEmpty = carSystem.isBlank()
    val showTip = carSystem.isNotBlank() && tip.isNotBlank()

    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
    ) {
        // A Box is used so the tip can overlay the bottom-start corner of the row instead of
        // adding height below it.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = displayService.getFontSize(41f).dp)
                .background(colorResource(R.color.color_FFFFFF))
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = displayService.getFontSize(41f).dp)
                    .clickable(onClick = onTap)
                    .padding(start = 15.dp, end = 13.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // This inner row has its own clickable, so a tap on the label area also calls
                // onTap.
                Row(
                    modifier = Modifier
                        .heightIn(min = displayService.getFontSize(40f).dp)
                        .clickable(onClick = onTap),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = "品牌车型",
                        color = colorResource(R.color.color_000000),
                        fontSize = displayService.getFontSize(14f).sp,
                        fontWeight = FontWeight.Normal,
                        style = createFormCompactTextStyle
                    )

                    // The required marker appears only while the value is blank and disappears
                    // once any non-blank text exists.
                    if (isEmpty) {
                        Image(
                            painter = painterResource(R.drawable.required),
                            contentDescription = null,
                            modifier = Modifier
                                .padding(start = 3.dp, bottom = 6.dp)
                                .size(7.dp),
                            contentScale = ContentScale.Fit,
                        )
                    }
                }

                // weight(1f) gives the field all the width left between the label group and the
                // trailing icon.
                CarSystemInput(
                    modifier = Modifier
                        .weight(1f)
                        .padding(start = 10.dp),
                    value = carSystem,
                    disabled = disabled,
                    onTap = onTap,
                    onValueChange = onInput
                )

                Icon(
                    symbol = "\uEAC3",
                    iconSize = 14f,
                    iconColor = colorResource(R.color.color_8B8B8B),
                    modifier = Modifier.padding(start = 5.dp)
                )
            }

            // The tip is drawn only when both the value and the tip are non-blank, truncated to
            // one line.
            if (showTip) {
                Text(
                    text = tip,
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .padding(start = 15.dp, bottom = 0.dp),
                    color = colorResource(R.color.color_C4C4C4),
                    fontSize = displayService.getFontSize(10f).sp,
                    fontWeight = FontWeight.Normal,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = createFormCompactTextStyle
                )
            }
        }

        // The divider is a 0.5dp line inset 15dp on each side, drawn under the row.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 15.dp, end = 15.dp),
            verticalAlignment = Alignment.Top
        ) {
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(0.5.dp)
                    .background(colorResource(R.color.color_F0F0F0))
            )
        }
    }
}

/**
 * Text colour and weight switch on whether the value is blank, and the text is end-aligned to
 * match the placeholder.
 */
@Composable
private fun CarSystemInput(
    value: String,
    disabled: Boolean,
    onTap: () -> Unit,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val isEmpty = value.isBlank()
    Box(
        modifier = modifier
            .height(33.dp)
            .clickable(onClick = onTap),
        contentAlignment = Alignment.CenterEnd
    ) {
        // When disabled, the field is both not enabled and read-only, so it cannot gain focus or
        // edit.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth(),
            enabled = !disabled,
            readOnly = disabled,
            textStyle = TextStyle(
                color = colorResource(
                    if (isEmpty) R.color.color_A9A9A9 else R.color.color_A90000
                ),
                fontSize = displayService.getFontSize(15f).sp,
                fontWeight = if (isEmpty) FontWeight.Normal else FontWeight.Bold,
                textAlign = TextAlign.End
            ),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            singleLine = true,
            decorationBox = { innerTextField ->
                Box(
                    modifier = Modifier.fillMaxWidth(),
                    contentAlignment = Alignment.CenterEnd
                ) {
                    // Placeholder shown while nothing has been entered
                    if (isEmpty) {
                        // The placeholder shares the Box with the inner field and is aligned to
                        // the same end, so the caret appears at the placeholder's edge.
                        Text(
                            text = "请填写",
                            modifier = Modifier.fillMaxWidth(),
                            color = colorResource(R.color.color_A9A9A9),
                            fontSize = displayService.getFontSize(15f).sp,
                            fontWeight = FontWeight.Normal,
                            textAlign = TextAlign.End,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            style = createFormCompactTextStyle
                        )
                    }
                    // innerTextField must be called on every path, empty or not, or the field
                    // would draw no text or cursor; called last, it sits above the placeholder.
                    innerTextField()
                }
            }
        )
    }
}
