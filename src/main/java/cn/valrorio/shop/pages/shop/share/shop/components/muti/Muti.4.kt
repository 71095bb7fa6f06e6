package cn.valrorio.shop.pages.shop.share.shop.components.muti

import cn.valrorio.common.models.Shop
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 触发分享主流程：校验表单、申请分享凭证、按渠道分发，再执行上报、评分与分享奖励 */
suspend fun share(
    state: ShareShopMutiState,
    scope: CoroutineScope,
    title: String,
    desc: String,
    shop: Shop,
    flag: Int,
) {
  if (state.shopTitle.trim().isEmpty()) {
    Uni.showToast("未填写店铺标题")
    return
  }
  if (state.carList.isEmpty()) {
    Uni.showToast("请选择分享车辆")
    return
  }
  val carIds = buildCarIds(state)
  // carList can be non-empty yet give no ids, so this is checked separately.
  if (carIds.isEmpty()) {
    Uni.showToast("请选择分享车辆")
    return
  }
  Uni.showLoading("请稍候...")
  val payload = try {
    requestShareToken(title, desc, state, shop, carIds)
  } finally {
    // Runs even if the request throws, so the loading indicator never stays up.
    Uni.hideLoading()
  }
  if (payload == null) {
    Uni.showFailToast("分享失败")
    return
  }
  if (flag != 4) copyIntroduce(state, true)
  // A pending Douyin link stops here: no share, report, score or reward, though the intro was
  // already copied.
  if (flag == 5 && payload.dyCheck) {
    Uni.showModal(
      content = "您的专属抖音链接正在申请中，抖音官方审核一般是在工作日期间48小时内可以审核好，请耐心等待或稍后重试。",
      showCancel = false,
      confirmText = "确定",
    )
    return
  }
  val ok = when (flag) {
    -1 -> shareWechat(state, payload, displayModal = false, show = true)
    0 -> shareWechat(state, payload, displayModal = false, show = false)
    1 -> shareWechat(state, payload, displayModal = true, show = false)
    2 -> shareBySystemPanel(state, payload, tip = "请在系统分享面板选择企业微信")
    4 -> copyShareLink(payload.href)
    5 -> shareByDouyin(state, payload)
    6 -> shareByKuaishou(state, payload)
    else -> shareBySystemPanel(state, payload, tip = "")
  }
  // Report and score run whether or not the share succeeded.
  scope.launch { reportUserShare() }
  scope.launch { setShopScore(state, shop) }
  // 复制链接不计入分享奖励
  if (ok && flag != 4) scope.launch { addShareCoin() }
}
