package cn.valrorio.common.models

// ========== 收款人/付款人信息 ==========
data class BillItemPerson(
    var userId: String = "",
    var name: String = "",
    var portrait: String = ""
)
