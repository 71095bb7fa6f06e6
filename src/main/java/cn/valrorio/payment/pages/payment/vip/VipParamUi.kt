package cn.valrorio.payment.pages.payment.vip

/**
 * Defaults stand until a loaded level is picked; the page draws the bar only once the server gave levels.
 */
internal data class VipParamUi(
    val vid: String = "NO.000000000010",
    val title: String = "V1版",
    val price: String = "599",
    val type: String = "",
    val endTime: String = "",
    val canBuy: Boolean = true,
    val buttonText: String = "立即升级 V1版",
    val ntr: String = "",
)
