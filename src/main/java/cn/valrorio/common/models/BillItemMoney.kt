package cn.valrorio.common.models

// ========== 单个费用项 ==========
data class BillItemMoney(
    var name: String = "",
    var value: String = ""
)
