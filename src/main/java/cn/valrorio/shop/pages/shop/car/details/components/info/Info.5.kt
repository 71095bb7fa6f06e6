package cn.valrorio.shop.pages.shop.car.details.components.info

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.ImageThumb
import cn.valrorio.shop.R

// One pager page of the info banner; video items get a play icon on top.
@Composable
private fun PagerScope.InfoBannerPage(list: List<InfoBannerItem>, onItemClick: (InfoBannerItem) -> Unit, index: Int) {
    // index must be within the list's bounds, or this throws IndexOutOfBoundsException, so the
    // pager's page count should match list.size.
    val item = list[index]
    Box(
        modifier = Modifier
            .fillMaxSize()
            .clickable { onItemClick(item) },
        contentAlignment = Alignment.Center
    ) {
        ImageThumb(
            url = item.url,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
            previewable = true
        )
        // Exact, case-sensitive match: any other type value, null included, shows the image alone
        // with no play icon.
        if (item.type == "video") {
            androidx.compose.foundation.Image(
                painter = androidx.compose.ui.res.painterResource(id = R.drawable.audio_play),
                contentDescription = null,
                modifier = Modifier.size(50.dp)
            )
        }
    }
}

@Composable
private fun BannerAction(
    text: String,
    icon: Int,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The caller's modifier is applied first, so its size or weight constraints limit the
    // fillMaxSize and clickable area that follow.
    Row(
        modifier = modifier
            .fillMaxSize()
            .clickable(onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center
    ) {
        // The icon is a drawable resource id; with no content description, the text carries the
        // meaning for accessibility.
        androidx.compose.foundation.Image(
            painter = androidx.compose.ui.res.painterResource(id = icon),
            contentDescription = null,
            modifier = Modifier.size(12.dp)
        )
        Text(
            text = text,
            modifier = Modifier.padding(start = 6.dp),
            color = Color.White,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium
        )
    }
}
