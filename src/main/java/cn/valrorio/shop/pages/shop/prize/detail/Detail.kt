package cn.valrorio.shop.pages.shop.prize.detail

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.ShareDrawer
import cn.valrorio.common.components.ShareDrawerConfig
import cn.valrorio.common.components.ShareDrawerController
import cn.valrorio.common.utils.Uni
import cn.valrorio.shop.R
import kotlinx.coroutines.launch

@Composable
fun ShopPrizeDetailPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // 页面状态
    val state = remember { PrizeDetailPageState() }
    // Jobs launched from this scope are cancelled when the page leaves composition.
    val coroutineScope = rememberCoroutineScope()
    
    // 分享抽屉控制器
    val shareDrawerController = remember { ShareDrawerController() }

    // 页面初始化
    LaunchedEffect(params) {
        // Keyed on params, so initialisation runs again when the map changes, and any run still in
        // progress is cancelled. If initPage returns false, the page shows a toast and closes.
        if (!state.initPage(params)) {
            // The toast is shown before onBack so the error message still appears as the page
            // leaves.
            Uni.showFailToast("页面参数错误")
            onBack()
        }
    }

    DisposableEffect(Unit) {
        onDispose {
        }
    }

    // A Box is used so the bottom bar and share drawer, declared after the Column, are drawn over
    // it. The 100dp spacer at the end of the scroll area leaves room so the last content can
    // scroll clear of the floating bar.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(color = colorResource(id = R.color.color_F0F0F0))
    ) {
        // 主内容区域
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(color = colorResource(id = R.color.color_F0F0F0)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // 导航栏
            NavBar(
                title = state.getNavTitle(),
                bgColor = colorResource(id = R.color.color_FFFFFF),
                titleColor = colorResource(id = R.color.color_333333),
                backColor = colorResource(id = R.color.color_333333),
                rightText = "设置",
                rightColor = colorResource(id = R.color.color_333333),
                rightFontSize = 16,
                onBackClick = { onBack() },
                onRightClick = {
                    // 跳转到设置页面
                    onNavigate(SETTING_ROUTE, mapOf("prizeId" to state.mPrizeId))
                }
            )

            // 滚动内容区域
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .background(color = colorResource(id = R.color.color_F0F0F0)),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // 奖品头部区域
                PrizeDetailHeader(state = state)

                // 基础信息区域
                PrizeDetailBaseInfo(
                    state = state,
                    onViewPrizeAddress = {
                        onNavigate(IDCARD_ROUTE, mapOf("prizeId" to state.mPrizeId))
                    }
                )

                // 根据奖品类型显示不同内容
                if (state.getDetail().prizeType != 3) {
                    // 抽奖记录区域
                    PrizeRecordContent(state = state)
                } else {
                    // 猜我喜欢内容
                    PrizeLikeContent(state = state)
                }

                // 底部占位
                Spacer(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(100.dp)
                        .background(color = colorResource(id = R.color.color_F0F0F0))
                )
            }
        }
        
        // 底部按钮（悬浮在页面底部）
        PrizeDetailBottomBar(
            detail = state.getDetail(),
            modifier = Modifier.align(Alignment.BottomCenter),
            onShareAward = {
                // 分享奖励操作
                coroutineScope.launch {
                    // A null share result means nothing is shown; the drawer opens only when share
                    // data is available.
                    state.getShareAward()?.let { share ->
                        shareDrawerController.show(
                            ShareDrawerConfig(
                                share = share,
                                orderId = "",
                                online = state.getDetail().online()
                            ) { weChat ->
                                // 分享完成后的回调，可以处理分享成功的逻辑
                            }
                        )
                    }
                }
            },
            onUseZone = {
                // 使用专區操作
                coroutineScope.launch {
                    // zone is read when the button is tapped, not when the bar was composed, so it
                    // reflects the latest detail.
                    val href = state.getDetail().zone
                    // A null or empty zone makes the tap do nothing.
                    if (!href.isNullOrEmpty()) {
                        // zone is used directly as the route, with no parameters.
                        onNavigate(href, emptyMap())
                    }
                }
            }
        )
        
        // 分享抽屉底部弹窗
        ShareDrawer(controller = shareDrawerController)
    }
}

// 页面路由常量
private const val IDCARD_ROUTE = "pages/payment/idcard/idcard"
private const val LIKE_LIST_ROUTE = "pages/shop/prize/like_list/like_list"
/**
 * The settings page receives the current prizeId.
 */
private const val SETTING_ROUTE = "pages/shop/prize/setting/setting"
private const val SMS_OMIT_ROUTE = "pages/payment/sms/omit"
