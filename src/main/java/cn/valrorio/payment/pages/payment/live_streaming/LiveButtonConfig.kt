package cn.valrorio.payment.pages.payment.live_streaming

/**
 * 直播按钮配置
 * 控制是否显示「添加抖音」「购买抖音」「购买快手」按钮
 */
internal data class LiveButtonConfig(
    val dyAdd: Boolean = true,
    val dyBuy: Boolean = true,
    val ksBuy: Boolean = true,
)
