package cn.valrorio.shop.pages.shop.stores.stores.components.item

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import cn.valrorio.common.models.ShopCar
import cn.valrorio.shop.R

// ================================================================================
// 主组件：卡片整体结构
// ================================================================================
/**
 * 车辆列表项卡片组件
 *
 * 包含：图片区域 + 车辆信息 + 保证金标识
 *
 * @param params 参数Map
 * @param onBack 返回回调
 * @param onNavigate 导航回调
 */
@Composable
fun ShopStoresComponentsItemPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // Fields may come wrapped under "data" or sit directly in params. When "data" is not a map,
    // params itself is read.
    val item = remember(params) { params["data"].asMap() ?: params }
    // A missing or unconvertible "item" falls back to a default ShopCar, so the card still
    // renders.
    val car = remember(params) { item["item"].toShopCarOrNull() ?: ShopCar() }
    val status = remember(params) { item["status"].asString("库存") }
    // Out-of-range values are clamped, e.g. 7 becomes 3 and -1 becomes 0.
    val fuzzyPriceType = remember(params) { item["fuzzyPriceType"].asInt().coerceIn(0, 3) }
    // Comes from the remembered item, so it only changes when params change.
    val navigationPressed = item["navigationPressed"].asBoolean()
    val onItemClick = remember(params) {
        // Anything other than a zero-argument function, including an absent key, gives null.
        item["onItemClick"] as? (() -> Unit)
    }

    // 协程作用域，用于在非 Composable 的点击回调中启动挂起函数
    val coroutineScope = rememberCoroutineScope()

    // The same source is passed to clickable, so isPressed follows this Row's touches. With
    // indication = null, the background swap is the only press feedback.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    val navigateFlag = remember { mutableStateOf(false) }

    // 卡片整体容器
    Box(
        modifier = Modifier
            .fillMaxWidth()
            // 卡片背景色
            .background(colorResource(R.color.color_FFFFFF))
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                // 背景色：按压或 navigationPressed 时为按压色，默认白色
                .background(
                    if (isPressed || navigationPressed) {
                        colorResource(R.color.color_pressed)
                    } else {
                        colorResource(R.color.color_FFFFFF)
                    }
                )
                .clickable(
                    interactionSource = interactionSource,
                    indication = null
                ) { handleClick(onItemClick, coroutineScope, navigateFlag) }

                // 上下内边距 15dp
                .padding(
                    top = 15.dp,
                    bottom = 15.dp
                ),
            verticalAlignment = Alignment.CenterVertically
        ) {
            CarImageBox(car, status)

            // 车辆信息区域
            CarContent(
                car,
                status,
                fuzzyPriceType,
                Modifier.weight(1f)
            )
        }

        // ========================================
        // 底部分割线
        // ========================================
        HorizontalDivider(
            modifier = Modifier.align(Alignment.BottomStart),
            thickness = 0.5.dp,
            color = colorResource(R.color.color_F0F0F0)
        )

        // ========================================
        // 保证金标识
        // ========================================
        if (car.showDepositLabel()) {
            // Drawn after the Row and divider, so the deposit badge overlays the card content at a
            // fixed offset from the card's top-left corner.
            Image(
                painter = painterResource(id = car.depositImageRes()),
                contentDescription = null,
                modifier = Modifier
                    .offset(x = 188.75.dp, y = 27.5.dp)
                    .size(72.5.dp)
            )
        }
    }
}

/**
 * OSS processing queries. The second grabs a JPG frame at 1000 ms (t_1000), at original size
 * (w_0,h_0), in fast mode.
 */
private const val OSS_THUMB_STYLE = "x-oss-process=style/suoluetu"
private const val VIDEO_SNAPSHOT_STYLE = "x-oss-process=video/snapshot,t_1000,f_jpg,w_0,h_0,m_fast"

private fun navigateFlagValue(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setNavigateFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
