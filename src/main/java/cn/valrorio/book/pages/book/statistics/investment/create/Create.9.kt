package cn.valrorio.book.pages.book.statistics.investment.create

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.displayService

// A row with a title, a decimal amount field and a unit label.
@Composable
private fun InvestmentMoneyRow(
    title: String,
    money: String,
    titleColor: Color,
    enabled: Boolean,
    focusRequester: FocusRequester,
    onChange: (String) -> Unit,
    onSubmit: () -> Unit
) {
    // The title uses the 16 size, while the placeholder, amount and unit share the 17 size so they
    // match each other.
    val scale = displayService.getFontSize(16f)
    val placeholderColor = colorResource(R.color.color_C4C4C4)
    val scaledSize = displayService.getFontSize(17f)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp)
            .background(color = colorResource(R.color.color_FFFFFF))
            .investmentBottomDivider(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = title,
            fontSize = scale.sp,
            color = titleColor,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(start = 15.dp)
        )
        // Takes the leftover width, pushing the amount box and unit label to the right edge.
        Spacer(modifier = Modifier.weight(1f))
        Box(
            modifier = Modifier
                .width(160.dp)
                .height(36.dp),
            contentAlignment = Alignment.CenterEnd
        ) {
            // BasicTextField has no placeholder, so this hint is drawn behind it in the same
            // end-aligned box. It shows while money is empty or only whitespace.
            if (money.isBlank()) {
                Text(
                    text = "输入金额",
                    fontSize = scaledSize.sp,
                    color = placeholderColor,
                    fontWeight = FontWeight.Bold,
                )
            }
            // The field is controlled by the caller: it only shows money, so the text changes only
            // if onChange leads the caller to pass a new value. The Decimal keyboard is a hint and
            // does not filter input.
            BasicTextField(
                value = money,
                onValueChange = { next ->
                    if (enabled) {
                        // While disabled, edits are dropped rather than passed on.
                        onChange(next)
                    }
                },
                enabled = enabled,
                singleLine = true,
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Decimal,
                    imeAction = ImeAction.Done
                ),
                keyboardActions = KeyboardActions(onDone = { onSubmit() }),
                textStyle = TextStyle(
                    fontSize = scaledSize.sp,
                    color = titleColor,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.End
                ),
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(focusRequester)
            )
        }
        Text(
            text = "元",
            fontSize = scaledSize.sp,
            color = titleColor,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(start = 8.dp, end = 15.dp)
        )
    }
}
