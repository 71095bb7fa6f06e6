package cn.valrorio.shop.pages.shop.share.shop.components.poster

import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.shop.R

// Horizontal strip of poster thumbnails with a take-poster tile and per-item click handling.
@Composable
private fun PosterStrip(
    state: ShareShopPosterState,
    onPosterClick: (Int, Int) -> Unit,
    onPosterLongClick: (Int, Int) -> Unit,
    onTakePoster: () -> Unit
) {
    val scrollState = rememberScrollState()
    val density = LocalDensity.current
    val configuration = LocalConfiguration.current
    val screenWidthDp = configuration.screenWidthDp.toFloat()

    // Scroll so that the selected poster sits in the middle of the viewport
    LaunchedEffect(state.typeIndex, state.selectedIndex){
        val selectedIndex = state.selectedIndex
        // Clamp so a type index past the end cannot read outside the list. With no categories,
        // lastIndex is -1 and the loop below does nothing.
        val typeIndex = minOf(state.typeIndex, state.categories.lastIndex)
        var targetIndex = 0
        // Sum the sizes of the earlier categories to get a flat index in the same order the Row
        // lays tiles out.
        for(i in 0 until typeIndex){
            targetIndex += state.categories[i].list.size
        }
        targetIndex += selectedIndex
        // Each poster tile is 125dp wide (100dp plus 12.5dp margin on each side), so the flat
        // index times 125 gives its start. The 102.5 offset is added to that. With a 360dp screen
        // and index 3, the center is 477.5 and the offset is 477.5 - 125 = 352.5dp.
        val itemCenter = targetIndex * 125f + 102.5f
        val offset = itemCenter - (screenWidthDp - 110f) / 2f
        val targetPxRaw = with(density) { offset.dp.toPx() }.toInt()
        // Posters near the start give a negative offset, for example index 0 on a 360dp screen
        // gives -22.5dp.
        val targetPx = targetPxRaw.coerceAtLeast(0) // 左边界保护 丨 left-edge protection
        scrollState.animateScrollTo(targetPx, tween(300))
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(225.dp)
            .background(colorResource(R.color.color_F0F0F0))
            .horizontalScroll(scrollState)
            .padding(start = 15.dp, end = 15.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // ✅ 1. 当前的“生成海报”按钮 丨 1. generate-poster button

        Image(
            painter = painterResource(id = R.drawable.take_poster),
            contentDescription = null,
            modifier = Modifier
                .width(90.dp)
                .height(120.dp)
                .clip(RoundedCornerShape(5.dp)) // ✅ 添加圆角 丨 Add rounded corners
                .clickable(onClick = { onTakePoster() }),
            contentScale = ContentScale.Crop // ✅ 裁切填充 丨 Crop-fill
        )

        Spacer(modifier = Modifier.width(12.5.dp)) // 与旁边内容拉开间距 丨 Spacing from adjacent content

        // ✅ 2. 横向滚动海报列表 丨 2. Horizontally scrolling poster list
        if (state.categories.isEmpty() && state.loading) {
            Text(
                text = "加载中...",
                color = colorResource(id = R.color.color_8B8B8B),
                fontSize = getDisplayService().getFontSize(12f).sp,
            )
        }
        val margin = 12.5.dp
        var poseterIndex = 0
        for ((catIndex, cat) in state.categories.withIndex()) {
            for ((itemIndex, item) in cat.list.withIndex()) {
                // This cap counts posters across all categories. The break leaves only the inner
                // loop, but every later category breaks on its first item.
                if (poseterIndex >= state.posterBatchRenderCount) break
                poseterIndex += 1
                // This compares the raw typeIndex, not the clamped one used for scrolling.
                val isSelected = state.typeIndex == catIndex && state.selectedIndex == itemIndex

                // Keying by position ties the remembered interaction source to that tile across
                // recompositions.
                key(catIndex, itemIndex) {
                    val interactionSource = remember { MutableInteractionSource() }

                    // The 125dp width must stay in step with the 125f stride in the scroll
                    // calculation above.
                    Box(modifier = Modifier
                        .width(margin * 2 + 100.dp)
                        .height(225.dp)
                        .combinedClickable(
                            interactionSource = interactionSource,
                            indication = null,
                            onLongClick = { onPosterLongClick(catIndex, itemIndex) },
                            onClick = { onPosterClick(catIndex, itemIndex) }),
                        contentAlignment = Alignment.Center
                    ){
                        Column(
                            modifier = Modifier
                                .width(110.dp)
                                .height(225.dp),
                            verticalArrangement = Arrangement.Center,
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            val value = item.source.toShareShopPosterItem(cat.name)
                            ShareShopPosterItemComponent(
                                item = value,
                                qr = state.qr,
                                offsetX = 0f,
                                offsetY = item.index * 125f,
                            )
                        }
                        if(isSelected){
                            Box(
                                modifier = Modifier
                                    .size(120.dp, 205.dp)
                                    .border(
                                        width = 5.dp,
                                        color = Color(0xFF00C400),
                                        shape = RoundedCornerShape(5.dp) // ✅ 使用给定圆角且避免溢出
                                    )
                            )
                        }
                    }
                }

            }
        }

    }

}
