package cn.valrorio.shop.pages.shop.stores.stores.components.business

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.shop.R

/**
 * Counts below 10 show a random value from 20 to 60, picked anew on every call, so the text can
 * change between recompositions.
 */
private fun formatStoreBusinessCustomers(customers: Int): String = when {
    customers < 10 -> "服务客户数：${(20..60).random()}"
    // Above 10,000 the count is shown in units of 10,000 with one decimal, e.g. 25,000 gives
    // "2.5万"; exactly 10,000 falls to the plain branch. The decimal separator follows the default
    // locale.
    customers > 10_000 -> "服务客户数：${String.format("%.1f", customers / 10_000f)}万"
    else -> "服务客户数：$customers"
}

private val ContactPhoneHeights = listOf(60.dp, 45.dp, 41.dp)

@Composable
private fun BusinessContactRow(item: BusinessContactModel, onWx: () -> Unit, onCall: () -> Unit) {
    // A Box lets the day-off badge stack over the contact row; the bottom padding spaces
    // consecutive rows.
    Box(modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp)) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(64.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(colorResource(R.color.color_F0F0F0)),
            verticalAlignment = Alignment.CenterVertically
        ) {
            ContactPortrait(item)
            // Weight takes the leftover width, pushing the buttons to the end and letting the
            // nickname ellipsize.
            Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                Text(
                    text = item.nickname,
                    color = colorResource(R.color.color_000000),
                    fontSize = getDisplayService().getFontSize(14f).sp,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                Text(
                    text = formatStoreBusinessCustomers(item.customers),
                    modifier = Modifier.padding(top = 2.dp),
                    color = colorResource(R.color.color_A9A9A9),
                    fontSize = getDisplayService().getFontSize(11f).sp
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The call button is always shown; the WeChat button only when wx is not blank.
                if (item.wx.isNotBlank()) {
                    CircleIconButton(R.drawable.shop_wx, onWx)
                }
                CircleIconButton(R.drawable.shop_call, onCall)
            }
        }
        // Day-off badge drawn over the contact row
        if (item.isBusinessOff) {
            // Matches the row's 64.dp height so the badge is centred over it.
            Row(
                modifier = Modifier.fillMaxWidth().height(64.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Image(
                    painter = painterResource(R.drawable.shop_dayoff),
                    contentDescription = null,
                    modifier = Modifier.size(35.dp)
                )
            }
        }
    }
}
