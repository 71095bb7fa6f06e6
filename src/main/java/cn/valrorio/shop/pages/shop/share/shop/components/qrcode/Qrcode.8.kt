package cn.valrorio.shop.pages.shop.share.shop.components.qrcode

import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.shop.R
import kotlinx.coroutines.CoroutineScope

@Composable
private fun ShareShopQrcodeContent(
    state: ShareShopQrcodeState,
    modifier: Modifier,
    onQrClick: (Int) -> Unit,
    onIntroduceChange: (String) -> Unit,
    onSetIntroduce: (Int) -> Unit,
    onModifyIntroduce: (Int) -> Unit,
    onSwitchIntroduce: () -> Unit,
    onCopyIntroduce: () -> Unit,
    onPrice: () -> Unit,
    onShop: () -> Unit,
) {
    val qrScroll = rememberScrollState()
    val density = LocalDensity.current
    // Scrolls the QR row so the selected card comes into view.
    val block: suspend CoroutineScope.() -> Unit = remember(state, qrScroll, density) {
        {
            // Index 0 scrolls fully left and any other index scrolls to 270dp, converted to whole
            // pixels (at density 3 that is 810px). The scroll stops at the row's maximum, so a
            // short row simply ends there.
            val px = with(density) { (if(state.qrIndex == 0) 0.dp else 270.dp).toPx() }.toInt()
            qrScroll.animateScrollTo(px, tween(300))
        }
    }
    // Keyed only on qrIndex, so a new block from other state changes does not restart the scroll.
    // It also runs on first composition, so a saved index of 1 scrolls there at once.
    LaunchedEffect(
        state.qrIndex,
        block = block,
    )
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(color = colorResource(R.color.color_FFFFFF))
            .verticalScroll(rememberScrollState()),
        horizontalAlignment = androidx.compose.ui.Alignment.CenterHorizontally,
    ) {

        Row(
            modifier = Modifier.fillMaxWidth().horizontalScroll(qrScroll).padding(horizontal = 30.dp),
            horizontalArrangement = Arrangement.spacedBy(15.dp)
        ) {

            // Card positions 0 and 1 must match the index passed to onQrClick and compared with
            // qrIndex, or selection and scrolling point at the wrong card.
            QrcodeCard(
                url = state.url,
                logo = "",
                selected = 0 == state.qrIndex,
                isStore = false,
                onClick = remember(onQrClick) { { onQrClick(0) } }
            )

            // Both cards share the same url. Only this one shows a logo, and it is empty when
            // there is no current shop.
            QrcodeCard(
                url = state.url,
                logo = state.currentShop?.storePortrait ?: "",
                selected = 1 == state.qrIndex,
                isStore = true,
                onClick = remember(onQrClick) { { onQrClick(1) } }
            )
        }

        // < ---- 打开预览，点击切换标价 ---->
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 15.dp, vertical = 15.dp),
            horizontalArrangement = Arrangement.spacedBy(15.dp, Alignment.End)
        ) {

            // Market shops get no price toggle, only the preview button.
            if(!isMarketShop(state.currentShop)) {
                QrcodeActionButton(text = "点击切换标价", onClick = onPrice)
            }

            QrcodeActionButton(text = "预览店铺", onClick = onShop)
        }
        // < ---- 打开预览，点击切换标价 ---->

        QrcodeIntroduceField(
            value = state.introduce,
            onValueChange = onIntroduceChange,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 15.dp)
        )

        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 15.dp, vertical = 15.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {

            // Slot 0 is the opening text and slot 1 the closing text. The same slot goes to the
            // tap and long-press handlers.
            QrcodeActionGroup(
                title = "自定义首文",
                modifier = Modifier.weight(1f),
                subtitle = "长按编辑",
                onClick = remember(onSetIntroduce) { { onSetIntroduce(0) } },
                onLongClick = remember(onModifyIntroduce) { { onModifyIntroduce(0) }}
            )

            QrcodeActionGroup(
                title = "自定义尾文",
                modifier = Modifier.weight(1f),
                subtitle = "长按编辑",
                onClick = remember(onSetIntroduce) { { onSetIntroduce(1) } },
                onLongClick = remember(onModifyIntroduce) { { onModifyIntroduce(1) } }
            )

            QrcodeActionGroup(
                title = "更换文案",
                modifier = Modifier.weight(1f),
                onClick = onSwitchIntroduce,
            )

            QrcodeActionGroup(
                title = "复制文案",
                modifier = Modifier.weight(1f),
                onClick = onCopyIntroduce
            )

        }
        Spacer(modifier = androidx.compose.ui.Modifier.height(100.dp))

    }
}
