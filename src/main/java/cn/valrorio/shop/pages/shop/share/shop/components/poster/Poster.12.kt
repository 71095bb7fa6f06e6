package cn.valrorio.shop.pages.shop.share.shop.components.poster

import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.shop.R

/**
 * Horizontally scrolling row of category tabs. The highlighted tab and the value passed to onType
 * are both positions in categories.
 */
@Composable
private fun PosterTypes(
    categories: List<ShareShopPosterViewCategory>,
    selectedTypeIndex: Int,
    onType: (Int) -> Unit,
) {
    val typeScrollState = rememberScrollState()
    val density = LocalDensity.current
    // Scrolls the tab row towards the selected type, assuming about 60dp per tab.
    LaunchedEffect(selectedTypeIndex) {
        // Runs again only when selectedTypeIndex changes. For example, index 3 targets 180dp,
        // which is 360px at density 2.0. animateScrollTo clamps the target to the row's scrollable
        // range.
        typeScrollState.animateScrollTo(with(density) { (selectedTypeIndex * 60).dp.toPx() }.toInt(), animationSpec = tween(durationMillis = 300))
    }
    // The 45dp height includes the 15dp bottom padding, so about 30dp is left for the tabs.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(45.dp)
            .horizontalScroll(typeScrollState)
            .padding(start = 5.dp, end = 15.dp, bottom = 15.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Clipping comes before clickable and background, so both the ripple and the red fill
        // follow the rounded corners. The outer 2dp padding lies outside the tap area.
        categories.forEachIndexed { index, category ->
            Text(
                category.name,
                modifier = Modifier
                    .padding(horizontal = 2.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .clickable { onType(index) }
                    .background(if (index == selectedTypeIndex) colorResource(R.color.color_C40000) else Color.Transparent)
                    .padding(horizontal = 8.dp, vertical = 5.dp),
                color = if (index == selectedTypeIndex) Color.White else colorResource(R.color.color_8B8B8B),
                fontSize = getDisplayService().getFontSize(12f).sp,
                maxLines = 1,
                style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false)),
            )
        }
    }
}

/**
 * Right-aligned actions. The shop preview button is always shown, and the price toggle only when
 * showMarketActions is set.
 */
@Composable
private fun PosterTopActions(
    showMarketActions: Boolean,
    onPrice: () -> Unit,
    onShop: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(end = 15.dp),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.Top,
    ) {
        if (showMarketActions) {
            PosterActionButton(text = "点击切换标价", modifier = Modifier.padding(end = 10.dp), onClick = onPrice)
        }
        PosterActionButton(text = "预览店铺", onClick = onShop)
    }
}
