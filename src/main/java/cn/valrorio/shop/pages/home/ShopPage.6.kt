package cn.valrorio.shop.pages.home

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.common.components.Icon
import cn.valrorio.common.components.PressPosition
import cn.valrorio.common.components.PressSide
import cn.valrorio.common.components.pressEffectClickable
import cn.valrorio.common.models.Shop
import cn.valrorio.common.services.displayService

@Composable
private fun ShopScoreBadge(
    score: Double,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The whole row (star, score and arrow) is a single click target, so a tap anywhere on it
    // calls onClick.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = modifier
            .height(32.dp)
            .pressEffectClickable(
                PressPosition.Right,
                setOf(PressSide.Left),
                15.dp,
                onClick = onClick
            )
    ) {
        Image(
            painter = painterResource(id = cn.valrorio.shop.R.drawable.ic_shop_score_star),
            contentDescription = "店铺评分",
            modifier = Modifier
                .align(Alignment.CenterVertically)
                .size(15.dp)
        )
        Spacer(modifier = Modifier.width(5.dp))

        // The label truncates the score but the colour tests the raw value: 60.5 shows "60分" in
        // black, while 60.0 shows "60分" in red.
        Text(
            (score.toInt().toString() + "分"),
            modifier = Modifier.align(Alignment.CenterVertically),
            color = if (score > 60) colorResource(id = cn.valrorio.shop.R.color.color_000000) else colorResource(
                id = cn.valrorio.shop.R.color.color_C40000
            ),
            fontSize = displayService.getFontSize(14f).sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1
        )
        Icon(
            text = "\ueac3",
            fontSize = 10f,
            color = colorResource(id = cn.valrorio.shop.R.color.color_333333),
            modifier = Modifier
                .padding(start = 2.dp)
                .align(Alignment.CenterVertically)
        )
    }
}

/**
 * When shop is null, market is not true, so the tabs and the activity button still render. The
 * early return hides the whole header row, including the activity button.
 */
@Composable
private fun ShopPanelHeader(
    shop: Shop?,
    selectedIndex: Int,
    onSelect: (Int) -> Unit,
    onPrizeClick: () -> Unit
) {
    // 进入商城时隐藏Tab
    if (shop?.market == true) return

    // SpaceBetween keeps the tabs at the left edge and the activity button at the right.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(id = cn.valrorio.shop.R.color.color_FFFFFF))
            .padding(bottom = 5.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.height(38.dp)
        ) {
            // Each tab passes its fixed index (0, 1, 2) to onSelect, so selectedIndex must use the
            // same numbering for the highlight to match.
            ShopTabItem("在售", 0, selectedIndex, onSelect)
            ShopTabItem("已售", 1, selectedIndex, onSelect)
            ShopTabItem("商家", 2, selectedIndex, onSelect)
        }
        ShopPrizeButton(
            "店铺活动",
            onPrizeClick
        )
    }
}
