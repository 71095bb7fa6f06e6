package cn.valrorio.shop.pages.shop.manage.score.cars

/**
 * 车源筛选条件，各列表为对应筛选项的可选值
 */
data class ScoreCondition(
    val totals: Int = 0,//总条数
    val isLastPage: Boolean = true,//是否最后一页
    val brand: List<String> = emptyList(),//可选品牌列表
    val gearbox: List<String> = listOf("不限", "手动", "自动"),//变速箱
    val vehicleMileage: List<String> = listOf(
        "不限",
        "1万公里以内", "1-5万公里", "5-10万公里",
        "10-20万公里", "20-40万公里", "40万公里以上"
    ),//行驶里程
    val priceRate: List<String> = listOf(
        "不限", "4万以内", "4-6万", "6-9万", "9-20万",
        "20-31万", "31-42万", "42万以上"
    ),//价格区间
    val cartype: List<String> = listOf(
        "两厢轿车", "三厢轿车", "SUV", "MPV", "跑车",
        "面包车/客车", "皮卡", "卡车货车"
    ),//车辆类型
    val driveMode: List<String> = listOf("前驱", "后驱", "四驱"),//驱动方式
    val displacement: List<String> = emptyList(),//发动机排量
    val fuel: List<String> = emptyList(),//燃料种类
    val outColor: List<String> = emptyList(),//外观颜色
    val innerColor: List<String> = emptyList(),//内饰颜色
    val environmentalStandard: List<String> = emptyList(),//环保标准
    val zuowei: List<String> = emptyList(),//座位数
    val carAge: List<String> = emptyList(),//车龄
    val carport: List<String> = emptyList() //车库
)
