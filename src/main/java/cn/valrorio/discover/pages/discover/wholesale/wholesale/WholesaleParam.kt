package cn.valrorio.discover.pages.discover.wholesale.wholesale

/**
 * Immutable filter state for a wholesale query; every field has a default, so WholesaleParam() is
 * the unfiltered first page, and changing one filter means copy() with that field. Empty lists
 * mean no restriction on that dimension.
 */
internal data class WholesaleParam(
    val userId: Long = 0L,//用户编号
    val location: String = "全国",//位置
    val search: String = "",//搜索
    val brand: List<WholesaleBrandItem> = emptyList(),//品牌选择
    val cartype: List<String> = emptyList(),//车型定位(SUV、MPV)
    val priceRate: String = "不限",//价格区间(05-09)
    val gearbox: String = "全部",//变速箱(手自一体)
    val outColor: List<String> = emptyList(),//外观颜色
    val innerColor: List<String> = emptyList(),//内饰颜色
    val carAge: String = "全部",//车龄
    val displacement: String = "不限",//排量(1.6-2.0)
    val fuel: List<String> = emptyList(),//燃油形式(汽油、纯电动)
    val environmentalStandard: List<String> = emptyList(),//环保标准(国五、国四)
    val vehicleMileage: String = "不限",//行驶里程
    val driveMode: List<String> = emptyList(),//驱动方式(全时四驱、两驱车)
    val zuowei: List<String> = emptyList(),//座位数量(5座、7座)

    val pageIndex: Int = 1,//页数
    val pageSize: Int = 10,//数量
    val type: String = "车源",
    val carport: String = "全部",//车位
    val sort: String = "最新上架",//排序
    val markets: List<String> = emptyList()//市场id
)
