package cn.valrorio.shop.pages.home.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.ReturnShakeBox
import cn.valrorio.common.services.displayService
import cn.valrorio.shop.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// 返回顶部
@Composable
private fun ToTopButton(scope: CoroutineScope, state: LazyListState,
               animatedVisibilityScope: AnimatedVisibilityScope) {
    val painter = painterResource(R.drawable.totop)
    val modifier = Modifier
        .size(45.dp)
        .clip(RoundedCornerShape(45.dp))
    // Remembered so the same interaction source survives recomposition. Passing indication = null
    // below removes the press ripple from the round button.
    val interactionSource = remember { MutableInteractionSource() }

    Image(
        painter = painter,
        contentDescription = null,
        modifier = modifier.clickable(interactionSource = interactionSource, indication = null) {
            scrollToTop(scope,state)
        }
    )
}

/**
 * The scroll runs in the caller's scope, so it stops if that scope is cancelled. The returned Job
 * is ignored, and repeated taps each start their own animation to index 0.
 */
private fun scrollToTop(scope:CoroutineScope, state:LazyListState) = scope.launch { state.animateScrollToItem(0) }

// 车辆条目抖动
@Composable
fun ShakeCarItem(trigger: Long, active: Boolean, onShakeEnd: () -> Unit, content: @Composable () -> Unit) {
    ReturnShakeBox(trigger = trigger, active = active, onShakeEnd = onShakeEnd, content = content)
}

@Composable
private fun EmptyShopCars(
    status: String,
    loading: Boolean,
    isMarket: Boolean,
    onSync: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(260.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // While loading, the GIF replaces the placeholder image and label, so onSync cannot be
        // tapped.
        if (loading) {
            GifResourceImage(
                R.drawable.loading2,
                modifier = Modifier
                    .padding(top = 100.dp)
                    .size(width = 90.dp, height = 60.dp),
                contentScale = ContentScale.Fit
            )
        } else {
            Image(
                painter = painterResource(R.drawable.default_img),
                contentDescription = null,
                modifier = Modifier.size(80.dp),
                contentScale = ContentScale.Fit
            )
            // Only the exact status "库存" gets the stock prompts. Any other value, including an
            // empty string, falls through to the sold-empty label.
            val emptyLabel = if (status == "库存") {
                if (isMarket) "点击添加市场店铺" else "请在账本(库存)里上架车辆"
            } else {
                "暂无已售"
            }
            // The whole label is clickable and calls onSync for every label, including the
            // sold-empty one.
            Text(
                emptyLabel,
                modifier = Modifier
                    .padding(top = 5.dp)
                    .clickable { onSync() },
                color = Color(0xFFC40000),
                fontSize = displayService.getFontSize(14f).sp
            )
        }
    }
}
