package cn.valrorio.shop.pages.shop.car.details

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.Icon
import cn.valrorio.common.components.PressPosition
import cn.valrorio.common.components.pressEffectClickable
import cn.valrorio.shop.R

/**
 * currentTabIndex 0 selects the preview tab and 1 the settings tab. Any other value leaves both
 * unselected.
 */
@Composable
private fun DetailsTopBar(
    currentTabIndex: Int,
    onBack: () -> Unit,
    onTabClick: (Int) -> Unit,
    onShare: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(44.dp)
            .padding(end = 5.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Width 95dp matches the right side (90dp share row plus 5dp end padding), so the weighted
        // tab row is centred on the full bar width. Only 45dp of it is the back target.
        Row(
            modifier = Modifier
                .width(95.dp)
                .height(44.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier
                    .width(45.dp)
                    .height(44.dp)
                    .pressEffectClickable(pressPosition = PressPosition.Left, radius = 5.dp, onClick = onBack),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    iconFont = "\ueab4",
                    color = colorResource(id = R.color.color_000000),
                    fontSize = 17f,
                    fontWeight = FontWeight.Bold
                )
            }
        }
        // Takes whatever width is left. On a 360dp-wide bar that is 360 - 95 - 90 - 5 = 170dp for
        // both tabs.
        Row(
            modifier = Modifier
                .weight(1f)
                .height(44.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // remember keyed on onTabClick keeps the same lambda across recompositions and
            // rebuilds it only when the callback changes.
            DetailsTabItem(
                title = "预览车辆",
                selected = currentTabIndex == 0,
                onClick = remember(onTabClick) { { onTabClick(0) } }
            )
            DetailsTabItem(
                title = "设置车辆",
                selected = currentTabIndex == 1,
                onClick = remember(onTabClick) { { onTabClick(1) } }
            )
        }
        Row(
            modifier = Modifier
                .width(90.dp)
                .height(44.dp)
                .clickable(onClick = onShare),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // No content description, because the text beside it in the same clickable row names
            // the action.
            Image(
                painter = painterResource(id = R.drawable.share2),
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                contentScale = ContentScale.Fit
            )
            Text(
                text = "分享车辆",
                modifier = Modifier.padding(start = 5.dp),
                color = colorResource(id = R.color.color_000000),
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
