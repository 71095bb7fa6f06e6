/*
 * Shows one form row where the user types a self weight as decimal text, with the suffix "吨", and
 * saves each edit to the bill held by BillService. SelfWeight fills its defaults from that
 * service, keeps a local copy of the text, cuts each edit to six characters and passes real
 * changes upward. SelfWeightContent lays out the label, the field, an optional hint and a thin
 * divider, and SelfWeightInput draws the field itself with a placeholder. If any of the three
 * permission flags is false the row is disabled, and both taps and edits lead to
 * onPermissionDenied.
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
import cn.valrorio.common.services.getDisplayService

/**
 * Only the first six characters of each edit are kept; typing a seventh digit after "123.45" gives
 * "123.456".take(6) = "123.45", which matches the current text, so nothing is stored.
 */
private const val SELF_WEIGHT_MAX_LENGTH = 6

/**
 * 自重输入行
 */
@Composable
fun SelfWeight(
    service: BillService = BillService.getInstance(),
    modifier: Modifier = Modifier,
    selfWeight: String = service.getBill().selfWeight,
    sync: Boolean = service.getBill().billType != "新车",
    canModifyBasicInfo: Boolean = service.canModifyBasicInfo(),
    canModifyInfo: Boolean = service.canModifyInfo(),
    overviewAuth: Boolean = service.overviewAuth(),
    onSelfWeightInput: (String) -> Unit = { input ->
        if (service.getBill().selfWeight != input) {
            // This runs only when the stored value differs from the input, so markModified is not
            // called for an unchanged value.
            service.getBill().selfWeight = input
            service.markModified()
        }
    },
    onPermissionDenied: () -> Unit = { service.showReadonlyTip() }
) {
    // Wrapping the handlers means the lambdas given to SelfWeightContent always call the handler
    // passed in the latest recomposition.
    val latestOnSelfWeightInput = rememberUpdatedState(onSelfWeightInput)
    val latestOnPermissionDenied = rememberUpdatedState(onPermissionDenied)
    // The state is keyed on selfWeight, so a new value from the caller replaces it, while typed
    // text is held here so the field updates at once.
    val currentSelfWeight = remember(selfWeight) { mutableStateOf(selfWeight) }
    // The row is editable only when all three flags are true; one false flag disables it.
    val disabled = !(canModifyBasicInfo && canModifyInfo && overviewAuth)

    // When selfWeight changes, this copies it into the local state again after composition.
    LaunchedEffect(selfWeight) {
        currentSelfWeight.value = selfWeight
    }

    SelfWeightContent(
        modifier = modifier,
        selfWeight = currentSelfWeight.value,
        sync = sync,
        disabled = disabled,
        onValueChange = { input ->
            if (disabled) {
                // A disabled row keeps its text unchanged and shows the denial tip instead.
                latestOnPermissionDenied.value.invoke()
                return@SelfWeightContent
            }
            val limitedValue = input.take(SELF_WEIGHT_MAX_LENGTH)
            if (currentSelfWeight.value != limitedValue) {
                // The local state is set before the callback, so the field shows the shortened
                // text even if the caller never sends a new selfWeight.
                currentSelfWeight.value = limitedValue
                latestOnSelfWeightInput.value.invoke(limitedValue)
            }
        },
        onDisabledClick = { latestOnPermissionDenied.value.invoke() }
    )
}

@Composable
private fun SelfWeightContent(
    modifier: Modifier,
    selfWeight: String,
    sync: Boolean,
    disabled: Boolean,
    onValueChange: (String) -> Unit,
    onDisabledClick: () -> Unit
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(colorResource(id = R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The click handler is on only while disabled, so taps anywhere on a read-only row show
        // the tip, and an editable row lets the field take focus.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = getDisplayService().getFontSize(41f).dp)
                .background(colorResource(id = R.color.color_FFFFFF))
                .clickable(enabled = disabled, onClick = onDisabledClick),
            contentAlignment = Alignment.Center
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = getDisplayService().getFontSize(41f).dp)
                    .padding(start = 15f.dp, end = 12f.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(
                    modifier = Modifier
                        .height(getDisplayService().getFontSize(40f).dp)
                        .clickable(enabled = disabled, onClick = onDisabledClick),
                    contentAlignment = Alignment.CenterStart
                ) {
                    Text(
                        text = "自重",
                        color = colorResource(id = R.color.color_000000),
                        fontSize = getDisplayService().getFontSize(14f).sp,
                        fontWeight = FontWeight.Normal,
                        style = createFormCompactTextStyle
                    )
                }
                SelfWeightInput(
                    value = selfWeight,
                    disabled = disabled,
                    onValueChange = onValueChange,
                    onDisabledClick = onDisabledClick,
                    modifier = Modifier.weight(1f)
                )
            }
            // By default sync is true for any bill type other than "新车", and the hint also needs
            // isSellCarMode to be false.
            if (sync && !BillService.getInstance().isSellCarMode()) {
                Text(
                    text = "(同步店铺)",
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .padding(start = 15f.dp, bottom = 0f.dp),
                    color = colorResource(id = R.color.color_C4C4C4),
                    fontSize = getDisplayService().getFontSize(10f).sp,
                    fontWeight = FontWeight.Normal,
                    style = createFormCompactTextStyle
                )
            }
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 15f.dp, end = 15f.dp),
            verticalAlignment = Alignment.Top
        ) {
            // This draws a 0.5 dp divider line, inset 15 dp on each side.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(0.5f.dp)
                    .background(colorResource(id = R.color.color_F0F0F0))
            )
        }
    }
}

@Composable
private fun SelfWeightInput(
    value: String,
    disabled: Boolean,
    onValueChange: (String) -> Unit,
    onDisabledClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier
            .height(40f.dp)
            .clickable(enabled = disabled, onClick = onDisabledClick),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // isNotBlank treats text made only of spaces as empty, so that text still gets the
        // placeholder and normal weight.
        val isNotEmpty = value.isNotBlank()
        // When disabled, the field is both not enabled and read-only, so the keyboard cannot
        // change it and taps go to the clickable Row around it.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier
                .weight(1f)
                .padding(start = 5f.dp, end = 5f.dp),
            enabled = !disabled,
            readOnly = disabled,
            textStyle = TextStyle(
                color = colorResource(id = R.color.color_000000),
                fontSize = getDisplayService().getFontSize(16f).sp,
                fontWeight = if (isNotEmpty) FontWeight.Bold else FontWeight.Normal,
                textAlign = TextAlign.End
            ),
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Decimal,
                imeAction = ImeAction.Done
            ),
            singleLine = true,
            cursorBrush = SolidColor(colorResource(id = R.color.color_C40000)),
            decorationBox = { innerTextField ->
                Box(
                    modifier = Modifier.fillMaxWidth(),
                    contentAlignment = Alignment.CenterEnd
                ) {
                    // The placeholder and the inner text field share one right-aligned Box, so the
                    // hint sits where typed text will begin.
                    if (!isNotEmpty) {
                        Text(
                            text = "请输入",
                            modifier = Modifier.fillMaxWidth(),
                            color = colorResource(id = R.color.color_A9A9A9),
                            fontSize = getDisplayService().getFontSize(16f).sp,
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
        // The unit stays outside the text field, so it is never part of the value saved to the
        // bill.
        Text(
            text = "吨",
            color = colorResource(id = R.color.color_000000),
            fontSize = getDisplayService().getFontSize(16f).sp,
            fontWeight = FontWeight.Bold,
            style = createFormCompactTextStyle
        )
    }
}
