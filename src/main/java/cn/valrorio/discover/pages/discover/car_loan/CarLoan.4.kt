package cn.valrorio.discover.pages.discover.car_loan

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.discover.R

private val CarLoanRed = Color(0xFFC40000)

@Composable
private fun SummaryColumn(
    amount: String,
    title: String,
    subTitle: String,
    alignment: Alignment.Horizontal,
    modifier: Modifier = Modifier,
    amountFontSize: Int = 16
) {
    Column(
        modifier = modifier,
        horizontalAlignment = alignment
    ) {
        // One line with an ellipsis keeps a long amount from pushing the title down. The line
        // height stays 25.sp whatever amountFontSize is.
        Text(
            text = amount,
            color = CarLoanRed,
            fontSize = amountFontSize.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 25.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        Text(
            modifier = Modifier.padding(top = 8.dp),
            text = title,
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold,
            color = colorResource(id = R.color.color_000000)
        )
        Text(
            modifier = Modifier.padding(top = 5.dp),
            text = subTitle,
            fontSize = 10.sp,
            color = colorResource(id = R.color.color_A9A9A9)
        )
    }
}

@Composable
private fun LoanInputRow(
    label: String,
    value: String,
    placeholder: String,
    suffix: String,
    onValueChange: (String) -> Unit
) {
    FormRow {
        Text(
            text = label,
            fontSize = 15.sp,
            color = colorResource(id = R.color.color_000000)
        )
        // weight(1f) gives this Row the width left after the label, and the field's own weight(1f)
        // then takes what is left after the suffix, so the suffix keeps its full width.
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Arguments are positional, so their order must match MoneyTextField's parameters.
            MoneyTextField(
                value,
                placeholder,
                onValueChange,
                Modifier.weight(1f)
            )
            Text(
                modifier = Modifier.padding(start = 10.dp),
                text = suffix,
                fontSize = 14.sp,
                color = colorResource(id = R.color.color_000000)
            )
        }
    }
}

@Composable
private fun DownPaymentRow(
    state: CarLoanUiState,
    onSelectDownPayment: () -> Unit,
    onDownPaymentInputChange: (String) -> Unit
) {
    FormRow {
        // Passes the FormRow lambda's receiver on, so the content can use the same scope
        // modifiers, such as weight, that LoanInputRow uses directly.
        DownPaymentRowContent(onSelectDownPayment, state, onDownPaymentInputChange, this)
    }
}
