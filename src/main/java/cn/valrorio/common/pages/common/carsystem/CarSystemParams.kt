package cn.valrorio.common.pages.common.carsystem

import cn.valrorio.common.models.BillDetail

/**
 * 车型系统页面参数
 */
data class CarSystemParams(
    val carType: String = "私家车",
    val billType: String = "二手车",
    val level: Int = 3,
    val selectAll: Boolean = true,
    val event: String = "",
    val any: Boolean = false,
    val selectCartype: Boolean = false,
    val layer: Int = 1,
    val carBrandId: String = "",
    val carSeriesId: String = "",
    val carId: String = "",
    // 品牌/车系/车型列表
    val pinpaiList: Set<String>? = null,
    val chexiList: Set<String>? = null,
    val chexingList: Set<String>? = null,
    // 开单页交来的账单（选中的车型写入其中）和选完后的回调
    val bill: BillDetail? = null,
    val onSelected: (() -> Unit)? = null,
)
