package cn.valrorio.shop.pages.shop.car.details.components.info

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.shop.R

// A column that stacks a bold value line above a smaller grey label line,
// aligned by the given horizontal alignment.
@Composable
private fun TopInfoMetric(
    value: String,
    label: String,
    modifier: Modifier = Modifier,
    alignment: Alignment.Horizontal = Alignment.Start
) {
    // Mirrors the column alignment onto the text; Start and any other alignment value fall back to
    // start-aligned text.
    val textAlign = when (alignment) {
        Alignment.End -> TextAlign.End
        Alignment.CenterHorizontally -> TextAlign.Center
        else -> TextAlign.Start
    }
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = alignment
    ) {
        // Each text fills the column width, so the column's alignment cannot shift it; the text's
        // own textAlign places the words instead.
        Text(
            text = value,
            modifier = Modifier.fillMaxWidth(),
            color = colorResource(R.color.color_272727),
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
            textAlign = textAlign,
            lineHeight = 17.sp
        )
        // The label sits 2.5dp below the value line.
        Text(
            text = label,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 2.5.dp),
            color = colorResource(R.color.color_A9A9A9),
            fontSize = 12.sp,
            textAlign = textAlign,
            lineHeight = 14.sp
        )
    }
}
