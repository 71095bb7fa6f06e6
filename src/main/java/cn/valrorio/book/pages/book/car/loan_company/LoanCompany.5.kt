package cn.valrorio.book.pages.book.car.loan_company

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService

// Top input bar: a text field beside a red confirm button.
@Composable
private fun LoanCompanyTopInputBar(
    value: String,
    onValueChange: (String) -> Unit,
    onConfirm: () -> Unit,
) {
    // The fixed 54dp height leaves 6dp above and below the 42dp children.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(54.dp)
            .background(colorResource(R.color.color_FFFFFF)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The grey background is applied after the padding, so it sits 10dp in from each side.
        // weight(1f) gives the field whatever width the fixed 86dp button leaves. A pasted string
        // longer than 12 characters is cut to its first 12, not rejected.
        BasicTextField(
            value = value,
            // Input is capped at 12 characters.
            onValueChange = { next -> onValueChange(next.take(12)) },
            modifier = Modifier
                .weight(1f)
                .height(42.dp)
                .padding(start = 10.dp, end = 10.dp)
                .background(colorResource(R.color.color_DCDCDC), RoundedCornerShape(4.dp)),
            textStyle = TextStyle(
                color = colorResource(R.color.color_454545),
                fontSize = getDisplayService().getFontSize(17f).sp,
            ),
            singleLine = true,
            decorationBox = { innerTextField ->
                Box(contentAlignment = Alignment.CenterStart) {
                    // innerTextField must be called here, or no text is shown or editable.
                    innerTextField()
                }
            },
        )

        // The padding comes before size, so the 10dp end gap lies outside the 86x42dp button. The
        // tap area is that button box only.
        Row(
            modifier = Modifier
                .padding(end = 10.dp)
                .size(86.dp, 42.dp)
                .background(colorResource(R.color.color_C40000), RoundedCornerShape(4.dp))
                .clickable { onConfirm() },
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "确定",
                color = Color.White,
                fontSize = getDisplayService().getFontSize(15f).sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}
