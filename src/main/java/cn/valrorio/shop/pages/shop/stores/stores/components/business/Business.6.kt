package cn.valrorio.shop.pages.shop.stores.stores.components.business

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.shop.R

// Section title row with a "查看更多" link on the right that calls onMore.
@Composable
private fun SectionHeader(
    title: String,
    onMore: () -> Unit,
    startPadding: Dp = 0.dp,
    endPadding: Dp = 0.dp
) {
    Row(
        Modifier.fillMaxWidth().padding(start = startPadding, end = endPadding, bottom = 7.5.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The title takes weight 1f, so it fills the leftover width and pushes the "查看更多" link to
        // the right edge.
        Text(
            title,
            Modifier.weight(1f),
            color = colorResource(R.color.color_000000),
            fontSize = (getDisplayService().getFontSize(15f)).sp,
            fontWeight = FontWeight.Bold
        )
        // Only this inner row is clickable, so taps on the title never call onMore.
        Row(
            Modifier.clickable { onMore() },
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                "查看更多",
                color = colorResource(R.color.color_8B8B8B),
                fontSize = (getDisplayService().getFontSize(12f)).sp,
                lineHeight = (getDisplayService().getFontSize(13f)).sp
            )
            // The icon size is a fixed 14f and does not go through getFontSize like the text
            // sizes.
            Icon(
                "\ueac3",
                14.0f,
                colorResource(R.color.color_A9A9A9),
                modifier = Modifier.padding(start = 2.dp)
            )
        }
    }
}

// Service buttons shown inside a section card with its default paddings.
@Composable
private fun ServiceCard(list: List<ServiceButton>, onMore: () -> Unit) {
    SectionCard {
        // Passes the SectionCard content receiver on as the third argument.
        ServiceCardContent(onMore, list, this)
    }
}
