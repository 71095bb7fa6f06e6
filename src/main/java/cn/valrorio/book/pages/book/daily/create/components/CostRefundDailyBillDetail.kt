package cn.valrorio.book.pages.book.daily.create.components

/** 费用退款详情 */
data class CostRefundDailyBillDetail(
    val billId: Long = 0,
    val ownerId: Long = 0,
    val owner: String = "",
    val saleStatus: String = "支出",
    val itemId: Long = 0,
    val itemName: String = "",
    val money: String = "",
    val bookkeeper: String = "",
    val bookkeeperId: Long = 0,
    val bookkeeperInfo: CostRefundDailyPersonRef = CostRefundDailyPersonRef(),
    val date: String = "",
    val payType: String = "其他",
    val payTypeId: Long = 0,
    val remarks: String = "",
    val imgList: List<String> = emptyList(),
    val refund: Int = 0,
    val refundId: Long = 0,
    val approval: CostRefundDailyApprovalInfo = CostRefundDailyApprovalInfo(),
    val voucher: CostRefundDailyVoucherInfo = CostRefundDailyVoucherInfo(),
    val lastApproval: String = "未申请",
    val closed: Boolean = false,
    val createDate: String = "",
    val updated: CostRefundUpdatedInfo? = null,
)
