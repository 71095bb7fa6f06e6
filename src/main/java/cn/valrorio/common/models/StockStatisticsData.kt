package cn.valrorio.common.models

/**
 * 库存统计数据
 */
data class StockStatisticsData(
    var allMoney: String = "0",      // 总货值
    var perCost: String = "0",     // 单台成本
    var surplusCost: String = "0", // 剩余成本
    var surplusSale: String = "0", // 剩余售价
    var hecheCost: String = "0",
    var noHecheCost: String = "0",
    var cars: Int = 0,             // 库存车
    var myCars: Int = 0,           // 自己的车
    var per: String = "0",
    var allApproval: Int = 0,      // 审核中
    var allApprovalText: String = "0",
    var totalData: StockStatisticsTotalData = StockStatisticsTotalData() // 合计展示
)
