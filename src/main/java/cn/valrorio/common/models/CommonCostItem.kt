package cn.valrorio.common.models

// 通用
data class CommonCostItem(
    var costId: Long = 0L,
    var costName: String = "",
    var costAmount: Double = 0.0,
    var costTime: String = "",
    var name: String = "",
    var ownerId: String = "",
    var owner: String = "",
    var itemId: Long = 0L,
    var allMoney: BillItemMoney = BillItemMoney(),
    var payStatus: String = "",
    var payer: BillItemPerson = BillItemPerson(),
    var payDate: String = "",
    var items: List<BillCostSubItem> = listOf(),
    var remarks: String = "",
    var type: String = "",
    var refund: Double = 0.0,
    var refundId: Long = 0L,
    var payUid: Long = 0L,
    var payType: Long = 0L,
    var person: PersonInfo = PersonInfo(),
    var imgList: List<String> = listOf(),
    var isOffChildItem: Boolean = true,
    var isSameGroup: Boolean = false,
    var isSameGroupModify: Boolean = false,
    var approval: BillApprovalInfo = BillApprovalInfo(),
    var lastApproval: String = "未申请",
    var createTime: String = "",
    var updated: BillUpdatedInfo = BillUpdatedInfo()
)
