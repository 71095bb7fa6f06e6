package cn.valrorio.book.pages.book.car.create

import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R
import cn.valrorio.common.components.Icon
import cn.valrorio.common.components.PressPosition
import cn.valrorio.common.components.Skeleton
import cn.valrorio.common.components.pressEffectClickable
import kotlinx.coroutines.delay

/**
 * 元件 1：创建车主发布页主体
 *
 * @param modifier   页面 Modifier
 * @param bookId     订单ID
 * @param onOpenTimePicker  点击时间选择器回调
 * @param onFetchDrivers    点击寻找司机按钮回调
 */
@Composable
fun CreateOwnersPostingPage(
    modifier: Modifier = Modifier,
    bookId: String? = null,
    onBackClick: () -> Unit = {},
    onOpenTimePicker: () -> Unit = {},
    onFetchDrivers: () -> Unit = {},
) {
    // This state lives only while the page stays in composition. If the page leaves and comes
    // back, it starts loading again from true.
    var isLoading by remember { mutableStateOf(true) }

    // Keyed on Unit, so this runs once each time the page enters composition. A change to bookId
    // does not replay it. The skeleton always shows for a fixed 1200 ms, whether or not any data
    // is ready.
    LaunchedEffect(Unit) {
        delay(1200)
        isLoading = false
    }

    if (isLoading) {
        CreateSkeletonPage(modifier = modifier, onBackClick = onBackClick)
    } else {
        CreateContent(
            modifier = modifier,
            bookId = bookId,
            onBackClick = onBackClick,
            onOpenTimePicker = onOpenTimePicker,
            onFetchDrivers = onFetchDrivers,
        )
    }
}

// ─────────────────────────────────────────────────────────────────────────────
// 骨架屏页面
// 列表区使用 20 条占位块。
// ─────────────────────────────────────────────────────────────────────────────

@Composable
private fun CreateSkeletonPage(
    modifier: Modifier = Modifier,
    onBackClick: () -> Unit = {},
) {
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // 标题区骨架
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(colorResource(R.color.color_FFFFFF))
                .statusBarsPadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The title placeholder and the Row are stacked in one Box. Because the Row fills the
            // full width, the title stays centred no matter how wide the back button is. The Row
            // comes later, so it is drawn on top and takes the back-button taps.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(44.dp),
                contentAlignment = Alignment.Center,
            ) {
                Skeleton(width = 170.dp, height = 18.dp, corner = 2.dp, durationMillis = 1200)

                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(44.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The back button stays live while loading, so the user can leave before the
                    // content appears.
                    Box(
                        modifier = Modifier
                            .size(44.dp, 44.dp)
                            .pressEffectClickable(PressPosition.Left, onClick = onBackClick),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon("\uEAB4", 20f, colorResource(R.color.color_333333), FontWeight.Bold)
                    }
                    // This spacer pushes the right-hand placeholder to the far end of the bar.
                    Spacer(modifier = Modifier.weight(1f))
                    Skeleton(
                        modifier = Modifier.padding(end = 10.dp),
                        width = 70.dp,
                        height = 18.dp,
                        corner = 2.dp,
                        durationMillis = 1200,
                    )
                }
            }
        }

        // 列表区骨架
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            SkeletonRow(count = 5, width = 58.dp, height = 10.dp)
            SkeletonRow(count = 3, width = 38.dp, height = 8.dp)
            SkeletonRow(count = 4, width = 54.dp, height = 8.dp)

            // There are always 20 blocks, whatever the real list length. The parent's weight(1f)
            // plus verticalScroll lets them scroll below the title bar instead of pushing it off
            // screen.
            repeat(20) {
                Skeleton(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 10.dp, top = 8.dp, end = 10.dp),
                    height = 41.dp,
                    corner = 0.dp,
                    durationMillis = 1200,
                )
            }

            // This keeps the last block from sitting flush against the bottom edge.
            Spacer(modifier = Modifier.height(20.dp))
        }
    }
}

@Composable
private fun SkeletonRow(count: Int, width: Dp, height: Dp) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 10.dp, top = 8.dp, end = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        repeat(count) {
            Skeleton(width = width, height = height, corner = 2.dp)
        }
        // This spacer takes up the leftover width, so the placeholders stay packed at the start.
        // If count is 0, only the 8 dp top padding remains.
        Spacer(modifier = Modifier.weight(1f))
    }
}
