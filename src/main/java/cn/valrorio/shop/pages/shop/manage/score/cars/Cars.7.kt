package cn.valrorio.shop.pages.shop.manage.score.cars

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.shop.pages.home.components.GifResourceImage
import cn.valrorio.shop.R

// This file holds part of the cars screen's score section: the row that shows a
// score tip for one car, and the empty-state block with its loading or prompt text.

@Composable
fun ScoreTipRow(item: ScoreCarItem, onClick: () -> Unit) {
    val score = item.score
    // Only an explicit true shows the tip, so a null flag hides it. The tip also needs a non-blank
    // reason or tip text. When it is hidden, the 15dp spacer keeps the gap below the car.
    val showTip = score.showTip == true && (score.reason.isNotBlank() || score.tip.isNotBlank())
    if (!showTip) {
        Spacer(Modifier.height(15.dp))
        return
    }// 评分提示

    // Clip comes before background and clickable, so both the fill and the ripple follow the
    // rounded corners.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 15.dp, top = 8.dp, end = 15.dp, bottom = 12.dp)
            .height(33.dp)
            .clip(RoundedCornerShape(5.dp))
            .background(colorResource(R.color.color_F0F0F0))
            .clickable { onClick() },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight 1f gives the reason all width left over after the tip text and trailing icon. A
        // long reason is ellipsized, and the tip and icon stay pinned to the right.
        Row(
            modifier = Modifier.weight(1f),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Image(
                painter = painterResource(R.drawable.fail_icon),
                contentDescription = null,
                modifier = Modifier
                    .padding(start = 15.dp)
                    .size(16.dp)
            )
            Text(
                text = score.reason,
                modifier = Modifier.padding(start = 8.dp),
                color = Color(0xFFC40000),
                fontSize = getDisplayService().getFontSize(13f).sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }// 原因

        Text(
            text = score.tip,
            color = colorResource(R.color.color_8B8B8B),
            fontSize = getDisplayService().getFontSize(13f).sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )// 点击提示

        Icon("\uEAC3", 14f, colorResource(R.color.color_8B8B8B), modifier = Modifier.padding(start = 4.dp, end = 8.dp))
    }
}

@Composable
private fun EmptyScoreCars(
    loading: Boolean,
    isMarket: Boolean,
    onClick: () -> Unit
) {
    // The fixed 340dp height keeps the block the same size in both states. The loading image
    // starts 80 + 100 = 180dp from the top, and the empty image starts at 120dp.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(340.dp)
            .padding(top = 80.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // While loading, no prompt is shown, so there is nothing to click.
        if (loading) {
            GifResourceImage(
                resId = R.drawable.loading2,
                modifier = Modifier
                    .padding(top = 100.dp)
                    .size(width = 90.dp, height = 60.dp),
                contentScale = ContentScale.Fit
            )// 加载图
        } else {
            Image(
                painter = painterResource(R.drawable.no_data),
                contentDescription = null,
                modifier = Modifier
                    .padding(top = 40.dp)
                    .size(125.dp),
                contentScale = ContentScale.Fit
            )
            // Only the prompt text takes the click, not the image above it.
            Text(
                text = if (isMarket) "点击添加市场店铺" else "请在账本(库存)里上架车辆",
                modifier = Modifier
                    .padding(top = 5.dp)
                    .clickable { onClick() },
                color = Color(0xFFC40000),
                fontSize = getDisplayService().getFontSize(14f).sp
            )
        }
    }
}
