package cn.valrorio.shop.pages.shop.stores.stores.components.business

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.getDisplayService
import coil.compose.AsyncImage
import cn.valrorio.shop.R

/**
 * An empty list produces no rows, so only the header is drawn.
 */
@Composable
private fun ServiceCard(services: List<ServiceButton>, onMore: () -> Unit) {
    SectionCard {
        SectionHeader("服务项目", onMore)
        // Lay the services out five per row; short rows are padded with empty cells.
        services.chunked(5).forEach { rows ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // Every cell gets weight 1f, so all cells share the row width equally.
                rows.forEach { service ->
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .height(68.dp)
                            .padding(top = 5.dp, bottom = 4.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // The icon has no content description because the name text below it
                        // labels it.
                        AsyncImage(
                            model = service.icon,
                            contentDescription = null,
                            modifier = Modifier.size(27.5.dp),
                            contentScale = ContentScale.Fit,
                        )
                        // The cell height is fixed at 68dp, so the name is clipped after two lines
                        // instead of making the row taller.
                        Text(
                            text = service.name,
                            color = colorResource(R.color.color_8B8B8B),
                            fontSize = getDisplayService().getFontSize(12f).sp,
                            lineHeight = getDisplayService().getFontSize(13f).sp,
                            modifier = Modifier.padding(top = 3.dp),
                            maxLines = 2,
                            overflow = TextOverflow.Clip,
                        )
                    }
                }
                // Each spacer takes the same weight as a service cell, so every item stays one
                // fifth of the row width. For example, 7 services give a second row of 2 items and
                // 3 spacers.
                repeat(5 - rows.size) {
                    Spacer(modifier = Modifier.weight(1f))
                }
            }
        }
    }
}

@Composable
private fun ShopImagesCard(
    images: List<String>,
    onMore: () -> Unit,
    onImage: (Int) -> Unit,
) {
    SectionCard(0.dp, 12.5.dp, 12.5.dp) {
        shopImagesCardContent(onMore, images, onImage)
    }
}
