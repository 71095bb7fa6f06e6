package cn.valrorio.discover.pages.discover.car_loan

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.Icon

/**
 * The row keeps no state of its own: it shows the ratio and amount from state and passes taps and
 * edits up through onClick and onAmountChange.
 */
@Composable
private fun DownPaymentRow(
    onClick: () -> Unit,
    state: CarLoanUiState,
    onAmountChange: (String) -> Unit,
) {
    FormRow {
        Text(
            text = "首付金额",
            color = colorResource(cn.valrorio.discover.R.color.color_000000),
            fontSize = 15.sp,
        )
        // weight(1f) gives this row all the width left after the label, and End pushes its
        // contents to the right edge.
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // 首付比例，点击后由 onClick 处理选择
            Row(
                modifier = Modifier
                    .padding(start = 25.dp, end = 12.dp)
                    .clickable { onClick() },
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // Padding comes before clickable, so only the ratio text and icon react to taps;
                // the 25dp and 12dp gaps around them do not.
                Text(
                    text = state.downPaymentAmountPer,
                    color = colorResource(cn.valrorio.discover.R.color.color_000000),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(end = 5.dp)
                )
                Icon(
                    "\ueab5",
                    14f,
                    colorResource(cn.valrorio.discover.R.color.color_000000),
                )
            }
            // weight(1f) makes the field share out only the space left between the ratio and the
            // unit text, so both keep their own width.
            MoneyTextField(
                value = state.downPaymentAmount,
                placeholder = "填写首付金额",
                onValueChange = onAmountChange,
                modifier = Modifier.weight(1f),
            )
            Text(
                text = "元",
                color = colorResource(cn.valrorio.discover.R.color.color_000000),
                fontSize = 14.sp,
                modifier = Modifier.padding(start = 10.dp),
            )
        }
    }
}

@Composable
private fun SelectRow(
    label: String,
    value: String,
    retainedPressed: Boolean = false,
    onClick: () -> Unit,
) {
    // onClick and retainedPressed go to FormRow rather than to a clickable on the value text.
    FormRow(
        onClick,
        true,
        retainedPressed,
    ) {
        androidx.compose.material3.Text(
            text = label,
            color = colorResource(cn.valrorio.discover.R.color.color_000000),
            fontSize = 15.sp,
        )
        Row(
            modifier = Modifier,
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            androidx.compose.material3.Text(
                text = value,
                color = colorResource(cn.valrorio.discover.R.color.color_000000),
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(end = 10.dp)
            )
            Icon(
                "\ueab5",
                14f,
                colorResource(cn.valrorio.discover.R.color.color_000000),
            )
        }
    }
}
