package cn.valrorio.shop.pages.shop.car.details.components.info

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.Icon
import cn.valrorio.shop.R

// Tappable row with an icon, a title and a "view" hint followed by an arrow icon.
@Composable
private fun ReportEntryRow(entry: ReportEntry) {
    // SpaceBetween pins the icon and title to the start and the hint to the end. The whole 50dp
    // row is the click target, so a tap on the hint also calls entry.onClick.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp)
            .clickable(onClick = entry.onClick),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A null contentDescription makes screen readers skip the image, so the title text
            // carries the meaning.
            Image(
                painter = painterResource(entry.icon),
                contentDescription = null,
                modifier = Modifier
                    .padding(start = 10.dp)
                    .size(20.dp)
            )
            Text(
                text = entry.title,
                modifier = Modifier.padding(start = 10.dp),
                color = colorResource(R.color.color_000000),
                fontSize = 15.sp
            )
        }
        // The 10dp end padding matches the icon's 10dp start inset.
        Row(
            modifier = Modifier.padding(end = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "点击查看",
                modifier = Modifier.padding(end = 5.dp),
                color = colorResource(R.color.color_8B8B8B),
                fontSize = 14.sp
            )
            // Glyph, size and colour are passed by position, so their order must match Icon's
            // parameters.
            Icon(
                "\ueac3",
                12f,
                colorResource(R.color.color_A9A9A9)
            )
        }
    }
}
