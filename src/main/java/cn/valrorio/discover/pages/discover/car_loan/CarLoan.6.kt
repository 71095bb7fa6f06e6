package cn.valrorio.discover.pages.discover.car_loan

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.models.CarLoanInsuranceAmount
import cn.valrorio.discover.R

@Composable
private fun InsuranceAmountRow(
    insuranceAmount: CarLoanInsuranceAmount,
    navigationPressed: Boolean,
    onClick: () -> Unit
) {
    FormRow(onClick, true, navigationPressed) {
        Text(
            text = "商业险",
            color = colorResource(id = R.color.color_000000),
            fontSize = 15.sp
        )
        // The fee is inserted through string templating with no number formatting, so whatever its
        // text form is follows the yen sign.
        Text(
            text = "￥${insuranceAmount.fee}",
            color = colorResource(id = R.color.color_000000),
            fontSize = 15.sp
        )
    }
}

@Composable
private fun InsuranceContainRow(
    isContain: Boolean, // 包含状态
    onClick: () -> Unit
) {
    FormRow(onClick) {
        Text(
            text = "车辆保险",
            color = colorResource(id = R.color.color_000000),
            fontSize = 15.sp
        )

        Row(
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The two options are driven by one flag and its negation, so exactly one is always
            // shown as selected. Neither option has its own click handler; any tap on the row goes
            // to onClick.
            ToggleOption(text = "不包含", selected = !isContain)
            Spacer(modifier = Modifier.width(15.dp))
            ToggleOption(text = "包含", selected = isContain)
        }
    }
}

@Composable
private fun ToggleOption(
    text: String,
    selected: Boolean
) {
    Row(
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The image has no content description because the text beside it carries the label.
        Image(
            painter = painterResource(
                id = if (selected) {
                    R.drawable.toggle_check
                } else {
                    R.drawable.toggle_bg
                }
            ),
            contentDescription = null,
            modifier = Modifier
                .size(19.dp)
                .padding(end = 0.dp)
        )
        // Bold weight repeats the selected state in the text itself.
        Text(
            text = text,
            modifier = Modifier.padding(start = 10.dp),
            color = colorResource(id = R.color.color_000000),
            fontSize = 14.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
        )
    }
}
