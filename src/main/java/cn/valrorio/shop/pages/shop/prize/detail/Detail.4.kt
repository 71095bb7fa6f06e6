package cn.valrorio.shop.pages.shop.prize.detail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.shop.R

/** 信息行：左侧标签，右侧数值右对齐；multiline 时数值最多三行，否则固定 25dp 高单行。 */
@Composable
private fun PrizeDetailInfoRow(
    label: String,
    value: String,
    multiline: Boolean = false,
) {
    // Multiline rows use vertical padding instead of the fixed 25dp height, so the row grows to
    // fit a value of up to three lines rather than clipping it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(
                if (multiline) Modifier.padding(vertical = 4.dp)
                else Modifier.height(25.dp)
            )
            .padding(horizontal = 15.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            color = colorResource(R.color.color_000000),
            fontSize = getDisplayService().getFontSize(14f).sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        // The 1 : 1.8 weights give the label about 36% of the row width and the value about 64%,
        // less its 8dp start gap.
        Text(
            text = value,
            modifier = Modifier
                .weight(1.8f)
                .padding(start = 8.dp),
            color = colorResource(R.color.color_A9A9A9),
            fontSize = getDisplayService().getFontSize(14f).sp,
            textAlign = TextAlign.End,
            overflow = TextOverflow.Ellipsis,
            maxLines = if (multiline) 3 else 1,
        )
    }
}
