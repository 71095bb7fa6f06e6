package cn.valrorio.shop.services

/**
 * 车辆列表的筛选条件集合。
 */
data class ShopCarCondition(
    /** 总数。 */
    val totals: Int = 0,
    /** 表示当前列表是否已经到达最后一页。 */
    val isLastPage: Boolean = true,
    /** 品牌候选。 */
    val brand: List<String> = emptyList(),
    /** 变速箱分类。 */
    val gearbox: List<String> = emptyList(),
    /** 表显里程分区。 */
    val vehicleMileage: List<String> = emptyList(),
    /** 价格区间。 */
    val priceRate: List<String> = emptyList(),
    /** 车身类型。 */
    val cartype: List<String> = emptyList(),
    /** 驱动方式集合。 */
    val driveMode: List<String> = emptyList(),
    /** 排量集合。 */
    val displacement: List<String> = emptyList(),
    /** 燃料类型。 */
    val fuel: List<String> = emptyList(),
    /** 外观颜色标签。 */
    val outColor: List<String> = emptyList(),
    /** 内饰颜色标签。 */
    val innerColor: List<String> = emptyList(),
    /** 环保排放标准。 */
    val environmentalStandard: List<String> = emptyList(),
    /** 座位数。 */
    val zuowei: List<String> = emptyList(),
    /** 车龄范围。 */
    val carAge: List<String> = emptyList(),
    /** 车库位置。 */
    val carport: List<String> = emptyList()
)
