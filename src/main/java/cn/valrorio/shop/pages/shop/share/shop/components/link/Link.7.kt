package cn.valrorio.shop.pages.shop.share.shop.components.link

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material.Button
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import cn.valrorio.common.models.Shop
import kotlinx.coroutines.launch

@Composable
fun ShareShopLinkComponent(
    controller: ShareShopLinkController,
    state: ShareShopLinkState,
    shop: Shop,
    shareShopLinkWithIntroduceKey: String,
    shareShopLinkUrl: String,
    shopLinkFunction: suspend (Shop) -> ShareShopLink?
) {
    // Coroutines launched here are cancelled when this component leaves the composition, so a
    // pending reload, share or save stops with it.
    val scope = rememberCoroutineScope()

    // 注册控制器的刷新与分享回调
    DisposableEffect(controller) {
        // The effect is keyed only on controller, so these lambdas keep the shop and keys captured
        // when it was registered; a new shop without a new controller still uses the old one.
        controller.reload = {
            scope.launch { reloadShareShopLink(shop, state, shareShopLinkWithIntroduceKey) }
        }
        controller.toShare = {
            scope.launch {
                // The composition scope is passed on so work launched by the share is bound to
                // this component's lifetime.
                shareShopLinkWithIntroduce(it, state, scope, shareShopLinkWithIntroduceKey, shareShopLinkUrl, shop)
            }
        }
        onDispose {
            // Runs when the controller changes or this component leaves the composition, before
            // any new callbacks are registered on a new controller.
            shareShopLinkDisposer(controller)
        }
    }

    Column {
        // 店铺名称
        ColorInputField(
            value = state.shopTitle,
            onValueChange = {
                state.shopTitle = it.take(100)
            },
            label = { Text("店铺名称") }
        )

        // 一采介绍
        ColorInputField(
            value = state.introduce,
            onValueChange = {
                state.introduce = it.take(2000)
            },
            label = { Text("一采介绍") },
            maxLines = 5
        )

        // 海报列表
        ShareShopLinkPosterList(
            state = state,
            onSelect = {
                scope.launch {
                    shareShopLinkAfterSave(it, state, shareShopLinkWithIntroduceKey, shop)
                }
            }
        )

        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
            // 保存按钮
            Button(onClick = {
                scope.launch {
                    // shopLinkFunction suspends, so saving cannot run directly in the click
                    // callback.
                    runShopLinkFunction(state, shopLinkFunction, shop)
                }
            })
            { Text("保存", color = Color.Unspecified) }

            // 复制按钮
            Button(onClick = {
                copyIntroduce(state, true)
            })
            { ColorTextView(text = "复制") }
        }
    }
}
