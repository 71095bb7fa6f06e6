package cn.valrorio.shop.pages.shop.share.shop.components.link

import cn.valrorio.common.models.Shop
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

object ShareShopLinkComponent {

    suspend fun share(
        state: ShareShopLinkState,
        scope: CoroutineScope,
        shareUrl: String,
        shareTitle: String,
        shop: Shop,
        channel: Int
    ) {

        // A whitespace-only title stops here, before any request.
        if (state.shopTitle.trim().isEmpty()) {
            Uni.showToast("未填写店铺标题")
            return
        }
        //打开加载loading
        Uni.showLoading("请稍候...")
        // finally hides the loading even when the request throws; the exception still propagates
        // to the caller.
        val data = try {
            requestShareToken(shareUrl, shareTitle, state, shop)
        } finally {
            //关闭加载loading
            Uni.hideLoading()
        }
        if (data == null) {
            Uni.showFailToast("分享失败")
            return
        }

        //复制链接以外的渠道先复制简介
        if (channel != 4) {
            copyIntroduce(state, true)
        }

        //抖音分享且申请未通过
        if (channel == 5 && data.dyCheck) {
            // The intro has already been copied here, because channel 5 is not 4.
            Uni.showModal(
                content = "您的专属抖音链接正在申请中，抖音官方审核一般是在工作日期间48小时内可以审核好，请耐心等待或稍后重试。",
                showCancel = false,
                confirmText = "确定",
            )
            return
        }

        //获取到的token, 分享并获得是否分享成功
        val shareSuccess = when (channel) {
            -1 -> {
                shareWechat(state, data, false, true)
            }
            0 -> {
                shareWechat(state, data, false, false)
            }
            1 -> {
                shareWechat(state, data, true, false)
            }
            2 -> {
                shareBySystemPanel(state, data, "请在系统分享面板选择企业微信")
            }
            4 -> {
                copyShareLink(data.href)
            }
            5 -> {
                shareByDouyin(state, data)
            }
            6 -> {
                shareByKuaishou(state, data)
            }
            else -> {
                // Any other channel, including 3, opens the system panel with no hint.
                shareBySystemPanel(state, data, "")
            }
        }
        // Reporting and scoring run whatever the share result, and share returns without waiting
        // for them.
        scope.launch { reportUserShare() }
        scope.launch { setShopScore(state, shop) }
        if (shareSuccess && channel != 4) {
            // No coin for copy-link or a failed share.
            scope.launch { addShareCoin() }
        }
    }

}
