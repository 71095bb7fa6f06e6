/*
 * Holds two status strings that fall back to fixed labels when omitted.
 */
package cn.valrorio.shop.pages.shop.car.details.components.agency

data class AgencyCitywideOrder(
    val status: String = "未申请",
    val applyStatus: String = "待处理",
)
