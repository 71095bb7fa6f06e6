package cn.valrorio.book.pages.book.car.procedure

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.getDisplayService

/**
 * Single tappable row with the label on the left and the value, or the placeholder, right-aligned
 * before a trailing icon.
 */
@Composable
private fun ProcedureDateRow(
    label: String,
    value: String,
    placeholder: String,
    onClick: () -> Unit,
) {
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .background(colorResource(id = R.color.color_FFFFFF))
                .clickable { onClick() }
                .padding(start = 0.dp, top = 10.dp, end = 0.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            modifier = Modifier.padding(start = 36.dp),
            color = colorResource(id = R.color.color_000000),
            fontSize = getDisplayService().getFontSize(14f).sp,
        )
        Row(
            modifier =
                Modifier
                    .weight(1f)
                    .padding(start = 10.dp, end = 15.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A blank value shows the placeholder in a lighter, normal-weight style.
            val isPlaceholder = value.isBlank()
            Text(
                text = if (isPlaceholder) placeholder else value,
                modifier = Modifier.weight(1f, fill = false),
                color = colorResource(
                    id = if (isPlaceholder) R.color.color_A9A9A9 else R.color.color_000000
                ),
                fontSize = getDisplayService().getFontSize(16f).sp,
                fontWeight = if (isPlaceholder) FontWeight.Normal else FontWeight.Bold,
                textAlign = TextAlign.End,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Spacer(modifier = Modifier.width(5.dp))
            Icon(
                name = "\ueab5",
                size = 14f,
                color = colorResource(id = R.color.color_A9A9A9),
            )
        }
    }
}

@Composable
private fun ProcedureDivider() {
    // The white 2dp strip fills the 15dp insets on each side of the 0.5dp line with the same
    // background as the rows.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(2.dp)
            .background(colorResource(id = R.color.color_FFFFFF)),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center,
    ) {
        HorizontalDivider(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 15.dp),
            thickness = 0.5.dp,
            color = colorResource(R.color.color_DCDCDC),
        )
    }
}
