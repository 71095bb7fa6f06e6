package cn.valrorio.shop.services

import cn.valrorio.common.models.ShopCar

/**
 * 车辆列表查询结果。
 */
data class ShopCarListResult(
    /** 本次请求是否成功返回数据。 */
    val success: Boolean = false,
    /** 车辆列表。 */
    val list: List<ShopCar> = emptyList(),
    /** 筛选条件。 */
    val condition: ShopCarCondition = ShopCarCondition(),
    /** 库存总量。 */
    val stockCount: Int = 0,
    /** 是否已经是最后一页，false 时仍有下一页可供加载。 */
    val lastPage: Boolean = true
)
