package cn.valrorio.shop.pages.shop.stores.stores.components.business

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.Icon
import cn.valrorio.common.models.Shop
import cn.valrorio.common.services.displayService
import cn.valrorio.shop.R

// Lays out a store's name and corporate badge, its business licence link,
// business hours and address.
@Composable
private fun BusinessInfo(
    shop: Shop,
    onLicense: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 10.dp, bottom = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Title row: store name (left) + corp auth tag (right)
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight with fill = false lets a long name shrink and end in an ellipsis so the badge
            // stays visible. A short name keeps its own width, so the badge sits right after it
            // rather than at the far edge.
            Text(
                text = shop.storeName,
                modifier = Modifier.weight(1f, fill = false),
                color = colorResource(R.color.color_000000),
                fontSize = displayService.getFontSize(19f).sp,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1
            )
            // A non-blank corpName shows the authenticated badge. An empty or whitespace-only name
            // shows the unauthenticated one, using the same test as the corp row below.
            Image(
                painter = painterResource(id = if (shop.corpName.isNotBlank()) R.drawable.shop_corp_auth else R.drawable.shop_corp_noauth),
                contentDescription = null,
                modifier = Modifier.padding(start = 8.dp).size(width = 40.dp, height=16.dp),
                contentScale = ContentScale.Fit
            )
        }
        // Info lines (corp / license / hours / address)
        if (shop.corpName.isNotBlank()) {
            // When corpName is blank, the whole row is left out, including the licence link, so
            // there is then no way to call onLicense.
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // This part takes all width the link does not need, so a long corp name is cut off
                // instead of pushing the licence link off screen.
                Row(
                    modifier = Modifier.weight(1f),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Image(
                        painter = painterResource(id = R.drawable.qi),
                        contentDescription = null,
                        modifier = Modifier.size(14.dp)
                    )
                    Text(
                        text = shop.corpName,
                        modifier = Modifier.padding(start = 6.dp).weight(1f),
                        color = colorResource(R.color.color_606060),
                        fontSize = displayService.getFontSize(12f).sp,
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false,
                        maxLines = 1
                    )
                }
                // Only the label and arrow respond to taps, not the corp name.
                Row(
                    modifier = Modifier.clickable(onClick = onLicense),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = "营业执照",
                        color = colorResource(R.color.color_333333),
                        fontSize = displayService.getFontSize(12f).sp,
                    )
                    Icon(
                        codePoint ="\uEAC3",
                            fontSize =10.0f,
                            color = colorResource(R.color.color_333333),
                            modifier = Modifier.padding(start = 3.dp),
                    )
                }
            }
        }
        // Shown even when businessTime is empty, leaving just the label.
        InfoLine(
            R.drawable.shop_time,
            text = "营业时间：${shop.businessTime}",
            paddingTop = 10.dp
        )
        // A blank address drops the line entirely, unlike business hours.
        if (shop.storeLocation.address.isNotBlank()) {
            InfoLine(
                R.drawable.shop_pos,
                text = "经营地址：${shop.storeLocation.address}",
                paddingTop = 8.dp,
                maxLines = Int.MAX_VALUE,
                singleLine = true
            )
        }
    }
}
