package cn.valrorio.discover.pages.discover.car_loan

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.Icon
import cn.valrorio.common.models.CarLoanInsuranceAmount
import cn.valrorio.discover.R

@Composable
private fun RowScope.InsuranceAmountRowContent(amount: CarLoanInsuranceAmount) {
    Text(
        text = "保险费用",
        color = colorResource(R.color.color_000000),
        fontSize = 15.sp,
    )
    Row(
        modifier = Modifier
            .weight(1f)
            .padding(start = 16.dp),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Takes the width left over by the amount and icon and wraps onto as many lines as needed,
        // so the amount is never pushed off the row.
        Text(
            text = amount.name,
            modifier = Modifier
                .weight(1f)
                .padding(end = 10.dp),
            color = colorResource(R.color.color_A9A9A9),
            fontSize = 12.sp,
            textAlign = TextAlign.End,
            overflow = TextOverflow.Clip,
            maxLines = Int.MAX_VALUE,
        )
        Text(
            text = "${formatAmount(amount.value)}元",
            modifier = Modifier.padding(end = 5.dp),
            color = colorResource(R.color.color_000000),
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
        )
        Icon(
            name = "\ueac3",
            size = 14f,
            color = colorResource(R.color.color_000000),
        )
    }
}
/**
 * Single-line, right-aligned amount input with a placeholder.
 */
@Composable
private fun MoneyTextField(
    value: String,
    placeholder: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)
    val textStyle = TextStyle(
        color = colorResource(R.color.color_000000),
        fontSize = 16.sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.End,
    )
    // Keyed on onValueChange so the wrapper is rebuilt only when the caller passes a new callback,
    // and every edit goes through filterMoneyInput before the caller sees it.
    val onInputValueChange = remember(onValueChange) {
        { input: String -> onValueChange(filterMoneyInput(input)) }
    }
    BasicTextField(
        value = value,
        onValueChange = onInputValueChange,
        modifier = modifier,
        textStyle = textStyle,
        keyboardOptions = keyboardOptions,
        singleLine = true,
        decorationBox = { innerTextField ->
            Box(
                modifier = Modifier.fillMaxWidth(),
                contentAlignment = Alignment.CenterEnd,
            ) {
                // A whitespace-only value also counts as blank, so the placeholder sits over it.
                if (value.isBlank()) {
                    Text(
                        text = placeholder,
                        color = colorResource(R.color.color_A9A9A9),
                        fontSize = 15.sp,
                        textAlign = TextAlign.End,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
                // Composed even while the placeholder shows, because the inner field carries the
                // cursor and takes input; dropping it on blank text would make an empty field
                // uneditable.
                innerTextField()
            }
        },
    )
}
