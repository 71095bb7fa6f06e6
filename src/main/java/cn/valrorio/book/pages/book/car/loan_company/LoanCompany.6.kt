package cn.valrorio.book.pages.book.car.loan_company

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService

// Part of the LoanCompany screen's top-level functions: the decorator that wraps
// the top input bar's text field, the action helper for that bar, and the
// composable row used for each loan company in the list.

@Composable
fun loanCompanyTopInputBarDecorator(inputValue: String, innerTextField: @Composable () -> Unit) {
    Box(
        modifier = Modifier.fillMaxSize().padding(start = 25.dp, end = 10.dp),
        contentAlignment = Alignment.CenterStart
    ) {
        // Placeholder shown while the field is empty
        if (inputValue.isEmpty()) {
            Text(
                text = "填写其他车贷公司",
                color = colorResource(R.color.color_8B8B8B),
                fontSize = getDisplayService().getFontSize(17.0f).sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        // innerTextField is called after the placeholder, so the text field is drawn on top of it
        // inside the Box.
        innerTextField()
    }
}

fun loanCompanyTopInputBarAction(function: () -> Unit) {
    function()
}

@Composable
fun LoanCompanyListItemRow(
    itemName: String,
    selected: Boolean,
    onClick: () -> Unit
) {
    // The divider colour is read here because colorResource is composable and cannot be called
    // inside the drawBehind lambda.
    val color8DCDCDC = colorResource(R.color.color_DCDCDC)

    // The background comes before drawBehind so the divider is painted over the fill.
    val modified = Modifier
        .fillMaxWidth()
        .height(50.dp)
        .background(color = colorResource(if (selected) R.color.color_DCDCDC else R.color.color_FFFFFF))
        .drawBehind {
            // Bottom divider line
            val strokeWidth = 0.5f.dp.toPx()
            // The line is centred half a stroke above the bottom edge so the whole stroke stays
            // inside the row. With a 1px stroke it sits at height − 0.5, where a line on the edge
            // itself would lose half its width.
            drawLine(
                color = color8DCDCDC,
                start = Offset(0f, size.height - strokeWidth / 2f),
                end = Offset(size.width, size.height - strokeWidth / 2f),
                strokeWidth = strokeWidth
            )
        }
        .clickable(
            onClick = {
                onClick()
            }
        )

    Row(
        modifier = modified,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the name only the width left over, so long names end in an ellipsis
        // instead of pushing the check icon out.
        Text(
            text = itemName,
            modifier = Modifier.weight(1f).padding(start = 15.dp, end = 15.dp),
            color = colorResource(if (selected) R.color.color_C40000 else R.color.color_454545),
            fontSize = getDisplayService().getFontSize(15.0f).sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        if (selected) {
            // This local modifier shadows the row's and applies only to the icon.
            val modified = Modifier.padding(end = 75.dp).size(20.dp)
            Image(painter = painterResource(R.drawable.check), modifier = modified, contentDescription = null)
        }
    }
}
