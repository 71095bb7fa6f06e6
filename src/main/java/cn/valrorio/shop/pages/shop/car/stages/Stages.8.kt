package cn.valrorio.shop.pages.shop.car.stages

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.displayService
import cn.valrorio.shop.R

@Composable
private fun AmountInputRow(
    title: String,
    value: String,
    unit: String,
    widthDp: Int,
    onClick: () -> Unit,
) {
    // The whole row is one tap target; the value is only displayed here, never edited in place.
    PressableRow(onClick = onClick) {
        Text(
            text = title,
            color = colorResource(R.color.color_000000),
            fontSize = displayService.getFontSize(15f).sp
        )

        // In the parent's SpaceBetween row, this group sits at the end, opposite the title.
        Row(
            modifier = Modifier,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // the first 'unit'
            Box(
                modifier = Modifier
                    .width(widthDp.dp)
                    .height(35.dp)
                    .clip(RoundedCornerShape(3.dp))
                    .background(colorResource(R.color.color_F0F0F0))
                    .padding(start = 12.dp, end = 12.dp),
                contentAlignment = Alignment.CenterEnd
            ) {
                // The box is always widthDp wide with 12dp padding on each side, so the unit gets
                // widthDp minus 24; for example, 80 leaves 56dp. Longer units are cut to one
                // ellipsized line, right-aligned.
                Text(
                    text = unit,
                    color = colorResource(R.color.color_000000),
                    fontSize = displayService.getFontSize(15f).sp,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }

            Text(
                text = value,
                modifier = Modifier.padding(start = 8.dp),
                color = colorResource(R.color.color_000000),
                fontSize = displayService.getFontSize(15f).sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

@Composable
private fun PressableRow(
    onClick: () -> Unit,
    content: @Composable RowScope.() -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(color = colorResource(R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Remembered so the same interaction source survives recomposition. With indication set to
        // null, a press shows no ripple or highlight.
        val src = remember { MutableInteractionSource() }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(50.dp)
                .clickable(interactionSource = src, indication = null, onClick = onClick)
                .padding(start = 15.dp, end = 15.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) { content() }

        // The divider is drawn under the 50dp row and outside its clickable area, so taps on it do
        // not fire onClick.
        BottomDivider()
    }
}
