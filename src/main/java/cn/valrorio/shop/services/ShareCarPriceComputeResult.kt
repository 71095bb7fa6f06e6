package cn.valrorio.shop.services

/**
 * 价格计算结果
 */
data class ShareCarPriceComputeResult(
    val show: Boolean = false,
    val show2: Boolean = false,
    val price1: String = "",
    val price2: String = ""
)
