package cn.valrorio.book.pages.book.car.share.share

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.book.pages.book.car.share.share.ShareStoreItem
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.displayService
import coil.compose.AsyncImage

/**
 * Draws one row of the store list: the store picture, its name and role icon, the sync
 * toggle, the send action and a divider beneath it.
 */
@Composable
private fun ShareStoreRow(
    item: ShareStoreItem,
    panelBackground: Color,
    primaryText: Color,
    contentText: Color,
    secondaryText: Color,
    dividerColor: Color,
    arrowColor: Color,
    onSyncClick: () -> Unit,
    onClick: () -> Unit
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The 55dp height minus 5dp of vertical padding on each side leaves 45dp of content,
        // enough for the 39dp picture.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(55.dp)
                .background(panelBackground)
                .clickable(onClick = onClick)
                .padding(horizontal = 0.dp, vertical = 5.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the picture and name whatever width the toggle and send controls
            // leave, so those controls are never squeezed.
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                AsyncImage(
                    model = if (item.storePortrait.isBlank()) R.drawable.empty else item.storePortrait,
                    contentDescription = null,
                    modifier = Modifier
                        .padding(start = 15.dp)
                        .size(width = 39.dp, height = 39.dp)
                        .clip(RoundedCornerShape(5.dp))
                        .border(0.5f.dp, dividerColor, RoundedCornerShape(5.dp))
                        .background(dividerColor),
                    placeholder = painterResource(R.drawable.empty),
                    error = painterResource(R.drawable.empty),
                    fallback = painterResource(R.drawable.empty),
                    contentScale = ContentScale.Crop
                )
                Column(
                    modifier = Modifier
                        .padding(start = 10.dp)
                        .weight(1f),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.Start
                ) {
                    // A long store name is cut to one line with an ellipsis so it cannot push the
                    // row past its fixed height.
                    Text(
                        text = item.storeName,
                        color = primaryText,
                        fontSize = displayService.getFontSize(15f).sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                    Image(
                        painter = painterResource(shopRoleIconRes(item)),
                        contentDescription = null,
                        modifier = Modifier
                            .padding(top = 2.dp)
                            .size(width = 54.dp, height = 12.dp),
                        contentScale = ContentScale.Fit
                    )
                }
            }
            Row(
                modifier = Modifier.padding(start = 8.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // This clickable sits inside the row's own clickable, so a tap on the toggle runs
                // only onSyncClick and never the row's onClick.
                Column(
                    modifier = Modifier.clickable(onClick = onSyncClick),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // toggle2 is shown when item.sync is true and toggle1 when it is false. The
                    // picture only reflects the item, so the caller must update item.sync for it
                    // to change.
                    Image(
                        painter = painterResource(if (item.sync) R.drawable.toggle2 else R.drawable.toggle1),
                        contentDescription = null,
                        modifier = Modifier.size(width = 38.dp, height = 23.dp)
                    )
                    Text(
                        text = "新上车辆实时同步",
                        modifier = Modifier.padding(top = 5.dp),
                        color = secondaryText,
                        fontSize = displayService.getFontSize(10f).sp,
                        maxLines = 1
                    )
                }
                Row(
                    modifier = Modifier.padding(start = 15.dp, end = 15.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = "发送",
                        modifier = Modifier.padding(end = 5.dp),
                        color = contentText,
                        fontSize = displayService.getFontSize(12f).sp
                    )
                    Icon("\uEAC3", fontSize = 14f, color = arrowColor)
                }
            }
        }
        // The divider sits outside the clickable row, so it is not part of the tap area.
        HorizontalDivider(thickness = 0.5f.dp, color = dividerColor)
    }
}
