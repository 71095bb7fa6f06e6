package cn.valrorio.payment.pages.payment.vip

/**
 * Defaults describe the entry offer shown before any item has been loaded.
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
