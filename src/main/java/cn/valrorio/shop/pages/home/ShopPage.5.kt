package cn.valrorio.shop.pages.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.models.Shop
import cn.valrorio.shop.R
import cn.valrorio.shop.pages.home.components.ShopBoard
import cn.valrorio.shop.pages.home.components.ShopBoardState
import cn.valrorio.shop.pages.home.components.ShopHeader
import cn.valrorio.shop.pages.home.components.ShopPosters
import cn.valrorio.shop.pages.home.components.ShopPostersState
import coil.compose.AsyncImage

// Header shell: lays out the shop header, board, posters, portrait image and score badge.
@Composable
private fun ShopPageHeaderShell(
    shop: Shop,
    corpName: String,
    curStocks: Int?,
    curSolds: Int?,
    soldCount: Int,
    score: Double,
    storePortrait: String,
    boardState: ShopBoardState,
    postersState: ShopPostersState,
    currentShopId: Long,
    refreshVersion: Int,
    postersRefreshSignal: Long,
    shopSelectorPressResetSignal: Long,
    onShowShops: () -> Unit,
    onStoreSettingClick: () -> Unit,
    onShopSetting: () -> Unit,
    onScore: () -> Unit,
    onNavigate: (String, Map<String, Any?>) -> Unit,
) {
    // 头像和评分徽章相对于整个头部 Box 定位
    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
        // The top padding comes before clip and background, so the white card starts 15dp down.
        // The portrait, placed at y=0, overlaps the card's top edge by that amount.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 15.dp) // 预留头像溢出的上方空间
                .clip(RoundedCornerShape(topStart = 15.dp, topEnd = 15.dp))
                .background(colorResource(R.color.color_FFFFFF))
                .padding(bottom = 0.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            //顶部店铺名+切换
            ShopHeader(
                shop = shop,
                corpName = corpName,
                todaySold = curStocks,
                yesterdaySold = curSolds,
                mediumSold = soldCount,
                selectorPressResetSignal = shopSelectorPressResetSignal,
                onShowShops = onShowShops,
                onSetupStore = { onStoreSettingClick() },
            )
            Spacer(Modifier.height(5.dp))
            // 看板
            ShopBoard(
                state = boardState,
                authedShopId = currentShopId,
                refreshVersion = refreshVersion,
                onNavigate = onNavigate
            )
            //轮播图（banner）
            ShopPosters(
                authedShopId = currentShopId,
                refreshSignal = postersRefreshSignal,
                state = postersState,
                onNavigate = onNavigate
            )
        }
        // A blank or whitespace-only portrait falls back to a fixed default image. The local
        // drawable shows only while loading or if that load fails.
        val img = storePortrait.ifBlank { "https://download.example/app/46aeda5af72f44ba818423c6cb54799a.png" }
        // The painter is resolved here in composable scope, and the same instance serves as both
        // placeholder and error image.
        val fallback = painterResource(R.drawable.portrait)
        AsyncImage(model = img,
            contentDescription = null,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(end = 20.dp)
                .size(55.dp)
                .border(2.dp, colorResource(R.color.color_F0F0F0), RoundedCornerShape(5.dp))
                .clip(RoundedCornerShape(5.dp))
                .background(colorResource(R.color.color_F0F0F0))
                .clickable { onShopSetting() },
            placeholder = fallback,
            error = fallback,
            contentScale = ContentScale.Crop
        )
        // The badge shares the portrait's TopEnd anchor and is shifted 60dp down. The 55dp
        // portrait starts at 0, so the badge begins 5dp below its bottom edge. The badge has no
        // end padding, so it sits flush right while the portrait is inset 20dp.
        ShopScoreBadge(
            score = score,
            onClick = onScore,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .offset(y = 60.dp)
        )
    }
}

@Composable
private fun ShopStateCard(
    modifier: Modifier = Modifier,
    title: String,
    description: String,
    actionText: String? = null,
    onAction: (() -> Unit)? = null,
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(Color.White, RoundedCornerShape(defaultCardRadius))
            .padding(defaultCardPadding),
        verticalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        Text(text = title, fontSize = 14.sp, fontWeight = FontWeight.Bold, color = Color.Black)
        Text(text = description, fontSize = 11.sp, color = Color(0xFF666666))
        // The action link appears only when it has non-blank text and a callback. Otherwise the
        // card shows just the title and description.
        if (!actionText.isNullOrBlank() && onAction != null) {
            Text(
                text = actionText,
                fontSize = 12.sp,
                color = colorResource(R.color.colorPrimary),
                modifier = Modifier.clickable { onAction() },
            )
        }
    }
}

private val defaultCardRadius = 10.dp
private val defaultCardPadding = 5.dp

/**
 * Three stacked segments (26dp white label, 30dp blue score, 30dp blue action) form one pill,
 * rounded only at the outer top and bottom, plus a 10dp gap below: 96dp tall, 65dp wide.
 */
@Composable
private fun ShopScoreBadge(
    score: Double,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Resolved once so the middle and bottom segments share one colour and read as a single blue
    // block.
    val bubbleBlue = colorResource(R.color.color_3460F6)
    Column(
        modifier = modifier
            .width(65.dp)
            .clickable { onClick() },
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Clip comes before background so the white fill follows the rounded top corners.
        Box(
            contentAlignment = Alignment.Center,
            modifier = Modifier
                .fillMaxWidth()
                .height(26.dp)
                .clip(RoundedCornerShape(topStart = 15.dp, topEnd = 15.dp))
                .background(Color.White)
        ) {
            Text(
                text = "综合评分",
                color = color_333333,
                fontSize = 10.sp
            )
        }

        Box(
            contentAlignment = Alignment.Center,
            modifier = Modifier
                .fillMaxWidth()
                .height(30.dp)
                .background(bubbleBlue)
        ) {
            // The raw Double is printed without rounding, so 98.5 shows as "98.5%" and 100.0 as
            // "100.0%".
            Text(
                text = "${score}%",
                color = Color.White,
                fontSize = 15.sp
            )
        }

        Box(
            contentAlignment = Alignment.Center,
            modifier = Modifier
                .fillMaxWidth()
                .height(30.dp)
                .clip(RoundedCornerShape(bottomStart = 15.dp, bottomEnd = 15.dp))
                .background(bubbleBlue)
        ) {
            Text(
                text = "去评分",
                color = Color.White,
                fontSize = 13.sp
            )
        }
        Spacer(Modifier.height(10.dp))
    }
}
