package cn.valrorio.shop.pages.shop.car.details

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.shop.R

// tab头的element展示
@Composable
private fun DetailsTabItem(text: String, selected: Boolean, onClick: () -> Unit) {
    // Children are bottom-aligned: 30dp text row, 4dp underline and 2dp spacer take 36dp, leaving
    // 8dp empty at the top of the 44dp cell. The whole 90x44dp cell is the click target.
    Column(
        modifier = Modifier
            .width(90.dp)
            .height(44.dp)
            .clickable(onClick = onClick),
        verticalArrangement = Arrangement.Bottom,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Row(
            modifier = Modifier.height(30.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The selected text uses the same red as the underline.
            Text(
                text = text,
                color = if (selected) Color(0xFFC40000) else colorResource(R.color.color_000000),
                fontSize = 17.sp,
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal
            )
        }
        // Underline indicator, visible only for the selected tab
        Box(
            modifier = Modifier
                .width(40.dp)
                .height(4.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(if (selected) Color(0xFFC40000) else Color.Transparent)
        )
        // Keeps the underline 2dp above the bottom edge of the cell.
        Spacer(modifier = Modifier.height(2.dp))
    }
}

@Composable
private fun LoadingState(loadingData: Boolean) {
    Box(modifier = Modifier.fillMaxWidth().fillMaxSize(), contentAlignment = Alignment.Center) {
        // When not loading, the full-size box still takes up the space but draws nothing.
        if (loadingData) {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(32.dp),
                    color = Color(0xFFC40000),
                    strokeWidth = 2.dp
                )
                Text(
                    text = "加载中...",
                    modifier = Modifier.padding(top = 10.dp),
                    color = colorResource(R.color.color_A9A9A9),
                    fontSize = 13.sp
                )
            }
        }
    }
}

// Keeps only the bill-related keys of the map
private fun Map<String, Any?>.filterBillFields(): Map<String, Any?> {
    val allowed = setOf(
        "sbId", "billId", "storeId", "saleStatus", "carSystem", "carType", "shopPrice", "hallShopPrice", "externalBiddingPrice",
        "hallPrice", "floorPrice", "priceType", "hallPriceType", "carImg"
    )
    // Keys must match exactly, including case. Allowed keys keep their values even when null, and
    // other keys are dropped, so an empty or unrelated map gives an empty map.
    return this.filterKeys { it in allowed }
}
