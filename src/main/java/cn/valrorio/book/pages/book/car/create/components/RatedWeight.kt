/*
 * Renders the rated-load form row and keeps its text in step with the bill held by BillService.
 * RatedWeight reads its defaults from the bill, keeps a local copy of the text, and decides
 * whether the row is disabled. It then hands a filtered change handler to RatedWeightContent,
 * which lays out the label, the optional shop-sync hint and a divider. RatedWeightInput holds the
 * actual text field. Edits flow upward through onValueChange into onRatedWeightInput. Taps on a
 * disabled row go to onPermissionDenied instead.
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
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
 * Upper bound on characters kept from each edit; for example "1234567" is cut to "123456" before
 * it reaches state or the callback.
 */
private const val RATED_WEIGHT_MAX_LENGTH = 6

/**
 * 额定载重行输入。
 */
@Composable
fun RatedWeight(
    billService: BillService = BillService.getInstance(),
    modifier: Modifier = Modifier,
    ratedWeight: String = billService.bill.ratedWeight,
    sync: Boolean = billService.bill.billType != "新车",
    canModifyBasicInfo: Boolean = billService.canModifyBasicInfo(),
    canModifyInfo: Boolean = billService.canModifyInfo(),
    overviewAuth: Boolean = billService.overviewAuth(),
    onRatedWeightInput: (String) -> Unit = { value ->
        if (billService.bill.ratedWeight != value) {
            // The bill is written and marked modified only when the value really differs, so
            // re-sending the same text does not flag the bill as changed.
            billService.bill.ratedWeight = value
            billService.markModified()
        }
    },
    onPermissionDenied: () -> Unit = { billService.showReadonlyTip() },
) {
    // Wrapping the callbacks lets the handlers below call whichever lambdas the caller passed in
    // the most recent composition.
    val latestOnRatedWeightInput by rememberUpdatedState(onRatedWeightInput)
    val latestOnPermissionDenied by rememberUpdatedState(onPermissionDenied)
    // Local copy of the text, keyed on ratedWeight so it is rebuilt whenever the caller supplies a
    // new value; typed edits show at once, without waiting for the caller to recompose.
    var currentRatedWeight by remember(ratedWeight) { mutableStateOf(ratedWeight) }
    // The row is editable only when all three permission flags are true; any single false disables
    // it.
    val disabled = !(canModifyBasicInfo && canModifyInfo && overviewAuth)

    // Also copies each new ratedWeight parameter into the local state after composition, so
    // external changes replace local edits.
    LaunchedEffect(ratedWeight) {
        currentRatedWeight = ratedWeight
    }

    // When disabled, the input is dropped and only the read-only tip is shown. Otherwise the text
    // is truncated and then compared with the current value.
    val onValueChange: (String) -> Unit = { input ->
        if (disabled) {
            latestOnPermissionDenied()
        } else {
            val value = input.take(RATED_WEIGHT_MAX_LENGTH)
            // Skips the callback when truncation leaves the text unchanged. For example, typing a
            // seventh digit onto "123456" yields "123456" again and fires nothing.
            if (value != currentRatedWeight) {
                currentRatedWeight = value
                latestOnRatedWeightInput(value)
            }
        }
    }

    // The stateless layout receives only resolved values, so it never touches BillService state
    // except for the sell-car mode check.
    RatedWeightContent(
        modifier = modifier,
        ratedWeight = currentRatedWeight,
        sync = sync,
        disabled = disabled,
        onValueChange = onValueChange,
        onDisabledClick = { latestOnPermissionDenied() },
    )
}

@Composable
private fun RatedWeightContent(
    modifier: Modifier,
    ratedWeight: String,
    sync: Boolean,
    disabled: Boolean,
    onValueChange: (String) -> Unit,
    onDisabledClick: () -> Unit,
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Clickable only while disabled, so taps anywhere on the row still reach onDisabledClick
        // even though the text field itself is inert.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = displayService.getFontSize(41f).dp)
                .background(colorResource(R.color.color_FFFFFF))
                .clickable(enabled = disabled) { onDisabledClick() },
            contentAlignment = Alignment.Center,
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = displayService.getFontSize(41f).dp)
                    .padding(start = 15.dp, end = 12.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The label area gets its own disabled-only click target with the same handler.
                Box(
                    modifier = Modifier
                        .height(displayService.getFontSize(40f).dp)
                        .clickable(enabled = disabled) { onDisabledClick() },
                    contentAlignment = Alignment.CenterStart,
                ) {
                    Text(
                        text = "额定载重",
                        color = colorResource(R.color.color_000000),
                        fontSize = displayService.getFontSize(14f).sp,
                        fontWeight = FontWeight.Normal,
                        style = createFormCompactTextStyle,
                    )
                }

                // weight(1f) gives the input all the width left after the label.
                RatedWeightInput(
                    value = ratedWeight,
                    disabled = disabled,
                    onValueChange = onValueChange,
                    onDisabledClick = onDisabledClick,
                    modifier = Modifier.weight(1f),
                )
            }

            // The hint appears only when sync is true and the app is not in sell-car mode. That
            // mode is read from BillService.getInstance() directly, not from the billService
            // passed to RatedWeight.
            if (sync && !BillService.getInstance().isSellCarMode()) {
                Text(
                    text = "(同步店铺)",
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .padding(start = 15.dp, bottom = 0.dp),
                    color = colorResource(R.color.color_C4C4C4),
                    fontSize = displayService.getFontSize(10f).sp,
                    fontWeight = FontWeight.Normal,
                    style = createFormCompactTextStyle,
                )
            }
        }

        // A 0.5dp divider inset 15dp on each side separates this row from the next.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 15.dp, end = 15.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(0.5.dp)
                    .background(colorResource(R.color.color_F0F0F0)),
            )
        }
    }
}

@Composable
private fun RatedWeightInput(
    value: String,
    disabled: Boolean,
    onValueChange: (String) -> Unit,
    onDisabledClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Whitespace-only text also counts as blank, which shows the placeholder and uses the normal
    // rather than the bold weight.
    val blank = value.isBlank()

    Row(
        modifier = modifier
            .height(40.dp)
            .clickable(enabled = disabled) { onDisabledClick() }
            ,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With enabled off and readOnly on, a disabled field neither takes focus nor edits. Its
        // taps are handled by the clickable Row around it.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier
                .weight(1f)
                .padding(start = 5.dp, end = 5.dp),
            enabled = !disabled,
            readOnly = disabled,
            textStyle = TextStyle(
                color = colorResource(R.color.color_000000),
                fontSize = displayService.getFontSize(16f).sp,
                fontWeight = if (blank) FontWeight.Normal else FontWeight.Bold,
                textAlign = TextAlign.End,
            ),
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Decimal,
                imeAction = ImeAction.Done,
            ),
            singleLine = true,
            cursorBrush = SolidColor(colorResource(R.color.color_C40000)),
            decorationBox = { innerTextField ->
                Box(
                    modifier = Modifier.fillMaxWidth(),
                    contentAlignment = Alignment.CenterEnd,
                ) {
                    // The placeholder sits in the same right-aligned Box as the field, so the
                    // cursor shows over it while the text is empty.
                    if (blank) {
                        Text(
                            text = "请输入",
                            modifier = Modifier.fillMaxWidth(),
                            color = colorResource(R.color.color_A9A9A9),
                            fontSize = displayService.getFontSize(16f).sp,
                            fontWeight = FontWeight.Normal,
                            textAlign = TextAlign.End,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            style = createFormCompactTextStyle,
                        )
                    }
                    innerTextField()
                }
            },
        )

        // Fixed unit suffix drawn outside the text field, so it is never part of the edited value.
        Text(
            text = "吨",
            color = colorResource(R.color.color_000000),
            fontSize = displayService.getFontSize(16f).sp,
            fontWeight = FontWeight.Bold,
            style = createFormCompactTextStyle,
        )
    }
}
