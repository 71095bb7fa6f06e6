package cn.valrorio.shop.pages.shop.car.details.components.info

/**
 * 定金状态
 */
data class InfoDiffPrice(
    val show: Boolean = false,
    val show2: Boolean = false,
    val price1: String = "0.00",
    val price2: String = ""
)
