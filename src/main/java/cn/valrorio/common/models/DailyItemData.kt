package cn.valrorio.common.models

/**
 * 日常账单--账单明细
 */
data class DailyItemData (
    var billId: String = "", //账单id
    var itemName: String = "", //财务科目
    var moneyStr: String = "", //收支金额
    var saleStatus: String = "", //出售进展
    var bookkeeper: String = "", //记账员
    var date: String = "", //收支日期
    var createTime: String = "", //账单创建时间
    var createDate: String = "", //账单创建日期
    var updateTime: String = "", //账单更新时间
    var remarks: String = "", //备注
    var overview: String = "", //概述
    var refund: Int = 0,
    var refundId: Int = 0,//退款id
    var approval: ApprovalInfo = ApprovalInfo(), //关联审批
    var imgList: List<String> = listOf(), //单据附件图片列表
    var click: Boolean = false, //账单是否被点击
    var closed: Boolean = false, // 账单是否被展开
)
