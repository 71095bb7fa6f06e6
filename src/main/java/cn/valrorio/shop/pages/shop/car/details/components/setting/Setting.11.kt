package cn.valrorio.shop.pages.shop.car.details.components.setting

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.shop.R

@Composable
private fun ReportTitle(@DrawableRes icon: Int, title: String, subtitle: String, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier.height(50.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Image(
            painter = painterResource(icon),
            modifier = Modifier
                .padding(end = 8.dp)
                .size(20.dp),
            contentDescription = null
        )
        // The Box matches the Row's 50dp height, so the title centres vertically. Without a
        // subtitle the title stays centred alone.
        Box(
            modifier = Modifier
                .height(50.dp),
            contentAlignment = Alignment.TopStart
        ) {
            Text(
                text = title,
                color = colorResource(R.color.color_000000),
                fontSize = 14.sp,
                modifier = Modifier.align(
                    Alignment.CenterStart
                )
            )
            // The subtitle is shown in parentheses just below the title
            if (subtitle.isNotBlank()) {
                Text(
                    text = "($subtitle)",
                    color = colorResource(R.color.color_A9A9A9),
                    fontSize = 10.sp,
                    modifier = Modifier
                        .align(Alignment.CenterStart)
                        .offset(y = 15.dp)
                )
            }
        }
    }
}

@Composable
private fun ToggleWithLabel(
    label: String,
    checked: Boolean,
    onClick: () -> Unit
) {
    // The whole 72x50dp box handles the click, not just the switch image.
    Box(
        modifier = Modifier
            .width(72.dp)
            .height(50.dp)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        ToggleImage(checked = checked)
        // The label is centred 16dp below the 17.5dp-tall image, so it sits just under the switch
        // and stays inside the 50dp box. Labels over four characters use 10sp and shorter ones
        // 9sp, and maxLines keeps them on one line.
        Text(
            text = label,
            color = colorResource(R.color.color_A9A9A9),
            fontSize = if (label.length > 4) 10.sp else 9.sp,
            maxLines = 1,
            modifier = Modifier
                .align(Alignment.Center)
                .offset(y = 16.dp)
        )
    }
}

@Composable
private fun ToggleImage(checked: Boolean) {
    // FillBounds stretches either drawable to exactly 29x17.5dp, even if its aspect ratio differs.
    Image(
        painter = painterResource(if (checked) R.drawable.toggle2 else R.drawable.toggle1),
        contentDescription = null,
        modifier = Modifier
            .width(29.dp)
            .height(17.5.dp),
        contentScale = ContentScale.FillBounds
    )
}
