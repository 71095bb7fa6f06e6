package cn.valrorio.book.pages.book.customer.create.components.sold_records

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.getDisplayService

// Empty-state block shown when no bind bills exist. It draws a clickable bar with
// an image, a "go bind" label and an icon.

@Composable
private fun EmptyBindBills(onClick: () -> Unit) {
    // Modifier order matters: clickable comes before padding, so the whole 70dp bar, including the
    // 15dp start inset, reacts to taps, while the padding only shifts the children.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(70.dp)
            .background(colorResource(R.color.color_FFFFFF))
            .clickable(onClick = onClick)
            .padding(start = 15.dp),
        contentAlignment = Alignment.Center,
    ) {

        // A null contentDescription marks the image as decorative, so accessibility services skip
        // it.
        Image(
            painter = painterResource(id = R.drawable.no_bind),
            contentDescription = null,
            modifier = Modifier
                .width(130.dp)
                .height(65.dp),
        )

        // Box stacks its children, so this full-width row is drawn over the centered image, and
        // Arrangement.End pins the label to the right edge.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // clip must come before background so the white fill gets the 16dp rounded corners;
            // padding after background keeps that fill around the text and icon.
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(16.dp))
                    .background(colorResource(R.color.color_FFFFFF))
                    .padding(start = 10.dp, top = 5.dp, end = 15.dp, bottom = 5.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                Text(
                    text = "去绑定",
                    color = colorResource(R.color.color_000000),
                    fontSize = getDisplayService().getFontSize(14f).sp,
                )
                Icon(
                    unicode = "\ueac3",
                    size = 13f,
                    color = colorResource(R.color.color_000000),
                    modifier = Modifier.padding(start = 4.dp),
                )
            }
        }
    }
}
