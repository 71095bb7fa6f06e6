package cn.valrorio.common.services

/**
 * 店铺初始化选择结果
 */
data class InitShopSelectionResult(
    val currentShopId: Long = 0,
    val currentShopIndex: Int = 0
)
