package cn.valrorio.shop.pages.shop.car.details.components.info

/**
 * 信息车型详情页参数（默认值）
 */
data class InfoPageParams(
    val bill: InfoBill = InfoBill(),
    val shop: InfoShop = InfoShop(),
    // 拍卖页面标识，默认 false
    val isBids: Boolean = false,
    // 展示顶部按钮（默认 true）
    val showBannerActions: Boolean = true,
    // 展示顶部返回按钮（默认 false）
    val showBackButton: Boolean = false,
    // 是否展示已售标识（默认 true）
    val showSoldBadge: Boolean = true,
    // 是否展示跳转店铺（默认 true）
    val showStoreEntry: Boolean = true,
    // 底部微信按钮文案（默认 微信聊）
    val wxButtonText: String = "微信聊",
    // 底部电话按钮文案（默认 打电话）
    val phoneButtonText: String = "打电话"
)
