/*
 * Mutable profit configuration: a display flag, reward amounts kept as strings, Int participation
 * flags and ProfitDetail entries, empty by default.
 */
package cn.valrorio.common.models

data class ProfitSetting(
    var showProfit: Boolean = false, //显示利润
    var staffProfitPer: String = "", //业务员奖励
    var staffProfitPer2: String = "", //上牌员奖励
    var staffProfitJoin: Int = 0, //跟单员是否参与分配
    var staffProfitJoin2: Int = 0, //销售员是否参与分配
    var profitDetails: List<ProfitDetail> = emptyList(), //利润分配设置
    var salePersonProfit: String = "",
    var getcarPersonProfit: String = "",
    var profitType: Int = 0 //利润类型
)
